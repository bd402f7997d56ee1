package melvotra.gui.value;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/** A column header showing a check box. Clicking the header toggles the box and notifies
 * the action listeners (e.g. to check or uncheck all rows).
 */
public class CheckboxTableCellRenderer extends JCheckBox implements TableCellRenderer
{
	private static final long serialVersionUID = 1L;
	private JTableHeader d_header;

	public CheckboxTableCellRenderer() {
		setHorizontalAlignment(SwingConstants.CENTER);
		setBorderPainted(true);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
		int row, int column) {
		if(table != null && table.getTableHeader() != null && table.getTableHeader() != d_header) {
			d_header = table.getTableHeader();
			d_header.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					final JTableHeader header = (JTableHeader)e.getSource();
					final int col = header.columnAtPoint(e.getPoint());
					if(col < 0) {
						return;
					}
					final TableColumn tc = header.getColumnModel().getColumn(col);
					if(tc.getHeaderRenderer() == CheckboxTableCellRenderer.this && header.getTable().isEnabled()) {
						setSelected(!isSelected());
						fireActionPerformed(new ActionEvent(CheckboxTableCellRenderer.this, ActionEvent.ACTION_PERFORMED, getActionCommand()));
						header.repaint();
					}
				}
			});
			setFont(d_header.getFont());
			setBackground(d_header.getBackground());
			setForeground(d_header.getForeground());
		}
		setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		return this;
	}
}
