/*
 * One object serves as both the cell editor and the cell renderer for a table column of
 * three-state booleans. true maps to check-box state 1, false to 0, and null or any non-Boolean to
 * 2. Two separate check boxes are used: d_editor is the component owned by DefaultCellEditor, and
 * d_renderer paints the other cells, so painting does not overwrite the box being edited. For each
 * cell, a default renderer or text-field editor builds a sample component for the same cell. Its
 * background and foreground are copied onto the check box, so selection colours match the rest of
 * the table.
 */
package melvotra.gui.value;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import melvotra.gui.guiMultiStateCheckBox;

public class MultiStateBooleanTableCell extends DefaultCellEditor implements TableCellRenderer {
	private static final long serialVersionUID = 1L;
	private static final Border NO_FOCUS_BORDER= new EmptyBorder(1, 1, 1, 1);
    private final guiMultiStateCheckBox d_editor;
    /**
     * Painting-only box, reconfigured for each cell it draws.
     */
    private final guiMultiStateCheckBox d_renderer = new guiMultiStateCheckBox();
	private final DefaultTableCellRenderer d_defaultRend = new DefaultTableCellRenderer();
	/**
	 * Used only to obtain a sample component whose colours are copied for the editing cell.
	 */
	private final DefaultCellEditor d_defaultEditor = new DefaultCellEditor(new JTextField());
	
	public MultiStateBooleanTableCell() {
		super(new guiMultiStateCheckBox());
		d_editor= (guiMultiStateCheckBox) getComponent();
		d_editor.setHorizontalAlignment(SwingConstants.CENTER);
		d_editor.setBorderPainted(true);
		d_renderer.setHorizontalAlignment(SwingConstants.CENTER);
		d_renderer.setBorderPainted(true);
	}
	
	@Override
	public Object getCellEditorValue() {
        // Check box states: 0 = false, 1 = true, 2 = undetermined
        Boolean b;
        // Any state other than 0 or 1, including 2, yields null.
        switch (d_editor.getState()) {
        case 0:
            b= false;
            break;
        case 1:
            b= true;
            break;
        case 2:
            b= null;
            break;
        default:
            b= null;
        }
        return b;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		Component sampleComp= d_defaultEditor.getTableCellEditorComponent(table, value, isSelected, row, column);
		// The editor is always configured as selected and focused, so while editing it shows the
		// table's focus border.
		return getComponent(d_editor, sampleComp, table, value, row, column, true, true);
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
		Component sampleComp= d_defaultRend.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
		return getComponent(d_renderer, sampleComp, table, value, row, col, isSelected, hasFocus);
	}
	
	/**
	 * Configures the check box from the cell value, taking colours from the default component.
	 */
	private Component getComponent(guiMultiStateCheckBox component, Component defaultComp, JTable table, Object value, int row, int column, boolean isSelected, boolean hasFocus) {
		// A null value is not a Boolean, so it shows as undetermined.
		if (value instanceof Boolean bool)
			component.setState(bool? 1 : 0);
		else
			component.setState(2);
		component.setModified(false);
		Border border;
		Color bgColor= defaultComp.getBackground();
		Color fgColor= defaultComp.getForeground();
		if (hasFocus) {
			border= UIManager.getBorder("Table.focusCellHighlightBorder");
		}
		else {
			border= NO_FOCUS_BORDER;
		}
		component.setContentAreaFilled(false);
		component.setBorder(border);
		component.setBackground(bgColor);
		component.setForeground(fgColor);
		// Clears the label so only the centred box shows.
		component.setText("");
		return component;
	}
}
