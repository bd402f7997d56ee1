package melvotra.gui;

import java.awt.Dimension;
import java.awt.Window;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

import melvotra.util.Warning;
import melvotra.util.WarningReport;

/** A dialog showing a message above the table of a {@link WarningReport}. Text in the table is shown as
 * HTML (warnings escape their text).
 *
 * @param <W> warning type
 */
public class WarningDlg<W extends Warning> extends guiDialog
{
	private static final long serialVersionUID = 1L;

	/** How bad the reported problems are; chooses the icon. */
	public enum Severity {
		WARNING("OptionPane.warningIcon"),
		ERROR("OptionPane.errorIcon");

		private final String d_iconKey;

		private Severity(String iconKey) {
			d_iconKey = iconKey;
		}
	}

	/** An error report with an OK button. */
	public WarningDlg(Window owner, String title, String msg, WarningReport<W> report) {
		this(owner, title, msg, report, guiDialog.OK, Severity.ERROR);
	}

	/**
	 * @param buttons standard buttons (see {@link guiDialog})
	 */
	public WarningDlg(Window owner, String title, String msg, WarningReport<W> report, int buttons, Severity severity) {
		super(owner, title, buttons);
		setResizable(true);
		final List<W> warnings = report.getSortedWarnings();
		final String[] columns = report.getColumnNames();
		final JTable table = new JTable(new AbstractTableModel() {
			private static final long serialVersionUID = 1L;

			@Override
			public int getRowCount() {
				return warnings.size();
			}

			@Override
			public int getColumnCount() {
				return columns.length;
			}

			@Override
			public String getColumnName(int column) {
				return columns[column];
			}

			@Override
			public Object getValueAt(int row, int column) {
				final Object info = report.getInfo(warnings.get(row), column);
				return info instanceof String s ? "<html>" + s + "</html>" : info;
			}
		});
		table.setFillsViewportHeight(true);
		final JScrollPane scroll = new JScrollPane(table);
		scroll.setPreferredSize(new Dimension(520, Math.min(300, 40 + warnings.size() * table.getRowHeight())));

		final guiPanel pane = getDialogPane();
		pane.setLayout(new MigLayout("insets 0, gap 12, fill", "[][grow]", "[][grow]"));
		final Icon icon = UIManager.getIcon(severity.d_iconKey);
		pane.add(new JLabel(icon), "aligny top");
		pane.add(new JLabel("<html>" + msg + "</html>"), "growx, wrap");
		pane.add(scroll, "span, grow");
	}
}
