package melvotra.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Collects warnings of one type for showing them as a table: each column shows one info key of the
 * warnings (see {@link Warning#getWarningInfo(int)}); rows are ordered by the sort column, then by the others.
 *
 * @param <W> warning type
 */
public class WarningReport<W extends Warning> {
	private final Class<W> d_type;
	private final int[] d_infoKeys;
	private final String[] d_columnNames;
	private final int d_sortColumn;
	private final List<W> d_warnings = new ArrayList<>();

	/**
	 * @param type warning type
	 * @param infoKeys info key shown in each column
	 * @param columnNames title of each column
	 * @param sortColumn the column rows are ordered by
	 */
	public WarningReport(Class<W> type, int[] infoKeys, String[] columnNames, int sortColumn) {
		assert infoKeys.length == columnNames.length;
		d_type = type;
		d_infoKeys = infoKeys;
		d_columnNames = columnNames;
		d_sortColumn = sortColumn;
	}

	public void addWarning(W warning) {
		d_warnings.add(d_type.cast(warning));
	}

	/** @return the warnings, in the order they were added */
	public List<W> getWarnings() {
		return d_warnings;
	}

	public String[] getColumnNames() {
		return d_columnNames;
	}

	/** @return the info of the warning shown in the column */
	@SuppressWarnings("rawtypes")
	public Comparable getInfo(W warning, int column) {
		return warning.getWarningInfo(d_infoKeys[column]);
	}

	/** @return the warnings ordered by the sort column, then by the other columns from the left */
	public List<W> getSortedWarnings() {
		List<W> sorted = new ArrayList<>(d_warnings);
		sorted.sort(comparingColumn(d_sortColumn).thenComparing((w1, w2) -> {
			for(int col = 0; col < d_infoKeys.length; col++) {
				int c = comparingColumn(col).compare(w1, w2);
				if(c != 0)
					return c;
			}
			return 0;
		}));
		return sorted;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private Comparator<W> comparingColumn(int column) {
		Comparator<Comparable> byInfo = Comparator.nullsFirst(Comparator.naturalOrder());
		return (w1, w2) -> byInfo.compare(getInfo(w1, column), getInfo(w2, column));
	}
}
