package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.UIManager;

/** Lays out a container in rows with a {@link GridBagLayout}.
 * <p>A row is given as a list of items: a {@link Component} or a String (shown as a label) starts a
 * new cell; the items after it set that cell's constraints: a Double its horizontal weight, a double[]
 * both weights, an Integer its grid width (0 = rest of the row), an int[] grid width and height,
 * an {@link Anchor} its anchor (and, unless a
 * {@link Fill} is given too, no fill), a {@link Fill} its fill.</p>
 * <p>By default the last cell of a row spans the rest of the row, and when no horizontal weight is
 * given, the last cell that is not a label or button takes the extra width. Buttons keep their size;
 * other cells fill the space their weights give them. Cells align left.</p>
 */
public class GridBagHelper
{
	public enum Anchor {
		RIGHT(GridBagConstraints.EAST), TOP(GridBagConstraints.NORTH), CENTER(GridBagConstraints.CENTER);

		final int value;

		Anchor(int value) {
			this.value = value;
		}
	}

	public enum Fill {
		HORIZONTAL(GridBagConstraints.HORIZONTAL);

		final int value;

		Fill(int value) {
			this.value = value;
		}
	}

	public static final int DEF_HGAP = 6;
	public static final int DEF_VGAP = 4;
	public static final int INDENT = 18;

	private static class Cell {
		final Component comp;
		Double wx, wy;
		Integer gw, gh;
		Anchor anchor;
		Fill fill;

		Cell(Component comp) {
			this.comp = comp;
		}
	}

	private final Container d_container;
	private final boolean d_pad;
	private final int d_hgap, d_vgap;
	private final List<Cell> d_cells = new ArrayList<>();
	private int d_row = 0;
	private int d_indent = 0;
	private boolean d_hasVerticalWeight = false;
	private Component d_filler;

	public GridBagHelper(Container c) {
		this(c, true);
	}

	/**
	 * @param pad true to keep half a gap around the outer cells too, false for gaps only between cells
	 */
	public GridBagHelper(Container c, boolean pad) {
		this(c, pad, DEF_HGAP, DEF_VGAP);
	}

	public GridBagHelper(Container c, boolean pad, int hgap, int vgap) {
		d_container = c;
		d_pad = pad;
		d_hgap = hgap;
		d_vgap = vgap;
		c.setLayout(new GridBagLayout());
	}

	/** Adds cells to the current row (see the class comment for the items). */
	public void add(Object... items) {
		for(Object item : items) {
			Cell cur = d_cells.isEmpty() ? null : d_cells.get(d_cells.size() - 1);
			if(item == null || item instanceof String) {
				d_cells.add(new Cell(new guiLabel(item == null ? "" : (String)item)));
			}
			else if(item instanceof Component) {
				d_cells.add(new Cell((Component)item));
			}
			else if(cur == null) {
				throw new IllegalArgumentException("Constraint before any cell: " + item);
			}
			else if(item instanceof Double) {
				cur.wx = (Double)item;
			}
			else if(item instanceof Integer) {
				cur.gw = (Integer)item;
			}
			else if(item instanceof double[]) {
				double[] w = (double[])item;
				cur.wx = w[0];
				cur.wy = w[1];
			}
			else if(item instanceof int[]) {
				int[] g = (int[])item;
				cur.gw = g[0];
				cur.gh = g[1];
			}
			else if(item instanceof Anchor) {
				cur.anchor = (Anchor)item;
			}
			else if(item instanceof Fill) {
				cur.fill = (Fill)item;
			}
			else {
				throw new IllegalArgumentException("Unknown row item: " + item);
			}
		}
	}

	/** Adds cells (see the class comment) and ends the row. */
	public void addRow(Object... items) {
		add(items);
		nextRow();
	}

	/** Adds a component that fills the whole row. */
	public void addFilledRow(Component c) {
		addRow(c, 0, 1.0, Fill.HORIZONTAL);
	}

	/** Adds a bold, underlined title across the whole row. */
	public void addTitle(String title) {
		guiLabel lbl = new guiLabel(title);
		lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
		lbl.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createMatteBorder(0, 0, 1, 0, UIManager.getColor("Separator.foreground")),
			BorderFactory.createEmptyBorder(0, 0, 2, 0)));
		addFilledRow(lbl);
	}

	/** Indents the following rows. */
	public void indent() {
		d_indent += INDENT;
	}

	public void unindent() {
		d_indent = Math.max(0, d_indent - INDENT);
	}

	/** Lays out the cells added to the current row and starts a new row. */
	public void nextRow() {
		if(d_cells.isEmpty()) {
			return;
		}
		int weighted = -1;
		if(d_cells.stream().allMatch(c -> c.wx == null)) {
			weighted = d_cells.size() - 1;
			for(int i = d_cells.size() - 1; i >= 0; i--) {
				Component comp = d_cells.get(i).comp;
				if(!(comp instanceof JLabel || comp instanceof AbstractButton)) {
					weighted = i;
					break;
				}
			}
		}
		int col = 0;
		int rows = 1;
		for(int i = 0; i < d_cells.size(); i++) {
			Cell cell = d_cells.get(i);
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridx = col;
			gbc.gridy = d_row;
			gbc.gridwidth = cell.gw != null ? cell.gw : (i == d_cells.size() - 1 ? GridBagConstraints.REMAINDER : 1);
			gbc.gridheight = cell.gh != null ? cell.gh : 1;
			gbc.weightx = cell.wx != null ? cell.wx : (i == weighted ? 1.0 : 0.0);
			gbc.weighty = cell.wy != null ? cell.wy : 0.0;
			gbc.anchor = cell.anchor != null ? cell.anchor.value : GridBagConstraints.WEST;
			gbc.fill = cell.fill != null ? cell.fill.value
				: cell.anchor != null || cell.comp instanceof AbstractButton ? GridBagConstraints.NONE
				: defaultFill(gbc.weightx, gbc.weighty);
			gbc.insets = insets(col);
			d_container.add(cell.comp, gbc);
			d_hasVerticalWeight |= gbc.weighty > 0;
			col += Math.max(gbc.gridwidth, 1);
			rows = Math.max(rows, gbc.gridheight);
		}
		d_cells.clear();
		d_row += rows;
	}

	/** Ends the last row; when no row takes extra height, the rows are kept at the top. */
	public void finalizeRows() {
		nextRow();
		if(d_filler != null) {
			d_container.remove(d_filler);
			d_filler = null;
		}
		if(!d_hasVerticalWeight) {
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.gridy = d_row;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.weighty = 1.0;
			d_filler = Box.createGlue();
			d_container.add(d_filler, gbc);
		}
	}

	private static int defaultFill(double wx, double wy) {
		if(wx > 0) {
			return wy > 0 ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
		}
		return wy > 0 ? GridBagConstraints.VERTICAL : GridBagConstraints.NONE;
	}

	private Insets insets(int col) {
		if(d_pad) {
			return new Insets(d_vgap / 2, d_hgap / 2 + (col == 0 ? d_indent : 0), d_vgap - d_vgap / 2, d_hgap - d_hgap / 2);
		}
		return new Insets(d_row > 0 ? d_vgap : 0, col == 0 ? d_indent : d_hgap, 0, 0);
	}
}
