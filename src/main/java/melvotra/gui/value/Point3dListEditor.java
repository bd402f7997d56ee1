/*
 * Edits a list of 3D points as a three-column table of lengths, one row per point, where a row
 * with any blank cell stands for a null entry. loadValue fills the table from a list, and
 * saveValue rebuilds the list by reading each cell back in the native unit, while the column
 * renderers and editors show values in the display unit. A table-model listener marks the cached
 * value stale, and getValue rebuilds it only when it is stale. One semaphore is shared by both
 * directions, so getValue does not rebuild from a half-filled table while loadValue is writing
 * rows.
 */
package melvotra.gui.value;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import melvotra.Intl;
import melvotra.gui.GridBagHelper;
import melvotra.gui.Mediator;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.guiUtil;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.gui.table.guiTableUtil;
import melvotra.units.UnitDouble;

/**
 * Editor for a list of 3D points or null values.
 */
public class Point3dListEditor extends AValEditor<List<Point3d>> {
  private static final long serialVersionUID = 1L;
  private final guiTable d_table;
  private final Semaphore d_valLock;
  private final Unit d_nativeLenUnit;
  private boolean d_valueDirty = true;

  /**
   * Creates the table editor. At save, point values will be converted to the provided native unit.
   * 
   * @param displayLenUnit Unit to display
   * @param nativeLenUnit  Unit to export
   * @param emptyRowLbl    Label that describes the purpose for empty rows in the editor
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public Point3dListEditor(Unit displayLenUnit, Unit nativeLenUnit, String emptyRowLbl) {
    // The raw cast is needed because List.class cannot be typed as Class<List<Point3d>>.
    super((Class) List.class);
    d_nativeLenUnit = nativeLenUnit;
    d_valLock = new Semaphore(1);

    // Create the table.
    String[] headers = {Intl.intl("X"),Intl.intl("Y"),Intl.intl("Z")};
    guiTableEditor ed = new guiTableEditor(
      guiTableUtil.fixedColumnTable(headers, new Class[]{UnitDouble.class, UnitDouble.class, UnitDouble.class}), guiTableEditor.ALL_NO_SORT | guiTableEditor.REMOVE_ALL
    );
    d_table = ed.getTable();
    // Null cells must be accepted so that blank rows can stay in the table and come out as null
    // points.
    d_table.setNullValuesAllowed(true);
    
    for (int m = 0; m < 3; m++) {
      d_table.getColumnModel().getColumn(m).setCellRenderer(new guiTable.UnitDoubleRenderer(displayLenUnit));
      d_table.getColumnModel().getColumn(m).setCellEditor(new guiTable.UnitDoubleEditor(displayLenUnit));
      d_table.getColumnModel().getColumn(m).setPreferredWidth(75);
    }

    // Update the table's layout.
    d_table.setPreferredScrollableViewportSize(
      new Dimension(d_table.getPreferredSize().width, Math.max(300, d_table.getPreferredSize().height))
    );
    // Any model change, including the rows written by loadValue, marks the value stale so that the
    // next getValue rebuilds it.
    d_table.getModel().addTableModelListener(e -> { d_valueDirty = true; });

    // Overridden paste action: Ask if user wants to keep empty rows on paste.
    d_table.setPasteAction(new guiTable.PasteAction() {
      @Override
      protected void tryPaste(guiTable t) {
        super.tryPaste(t);
        // The prompt appears only when the paste left at least one row with a blank cell.
        if (!getEmptyRows(t).findAny().isPresent()) return;
        int opt = JOptionPane.showConfirmDialog(
          guiUtil.getWindow(t),
          "<html>" + Intl.intl("Do you want to keep empty rows in the table? Empty rows will generate a<br>random location for the occupant."),
          Intl.intl("Keep Empty Rows?"), JOptionPane.YES_NO_OPTION
        );
        // Choosing Yes keeps the blank rows, which saveValue then turns into null points.
        if (opt == JOptionPane.YES_OPTION) return;
        
        // Delete empty rows
        guiDefaultTableModel model = (guiDefaultTableModel)t.getModel();
        List<Integer> emptyRows = getEmptyRows(t).mapToObj(i -> (Integer)i).collect(Collectors.toList());
        // Rows are removed from the highest index down so that each removal does not shift rows
        // still waiting to be removed; for empty rows 2 and 5, row 5 goes first and then row 2.
        for (int m = emptyRows.size() - 1; m >= 0; m--) {
          model.removeRow(emptyRows.get(m));
        }
      }
      private IntStream getEmptyRows(guiTable t) {
        guiDefaultTableModel m = (guiDefaultTableModel)t.getModel();
        int nRows = m.getRowCount();
        return IntStream.range(0, nRows).filter(row -> {
          // A row counts as empty when any one of its three cells is null, not only when all three
          // are.
          return IntStream.range(0, 3).anyMatch(col -> m.getValueAt(row, col) == null);
        });
      }
    });
    
    // Add the label describing empty rows.
    MultiLineLabel infoLbl = new MultiLineLabel(emptyRowLbl);
    infoLbl.setForeground(Color.BLUE);

    // Layout: Create the table and label in a sub-panel.
    GridBagHelper gb =  new GridBagHelper(this);
    gb.addRow(ed, new double[]{1,1}, new int[]{1,1});
    gb.addFilledRow(infoLbl);
  }
  
  @Override
  public boolean isLive() {
    return true;
  }

  @Override
  public String formatNonLiveValue() {
    return "";
  }

  @Override
  public void add(GridBagHelper gb) {
    gb.addRow(this, 1.0);
  }

  @Override
  public boolean validateData(boolean showWarn, boolean allowModify) {
    return super.validateData(showWarn, allowModify);
  }
  
  @Override
  public List<Point3d> getValue() {
    // tryAcquire fails while loadValue holds the lock, so during a load the stored value is
    // returned as it is instead of being rebuilt.
    if (d_valueDirty && d_valLock.tryAcquire()) {
      updateValue();
      d_valueDirty = false;
      d_valLock.release();
    }
    return super.getValue();
  }
  
  @Override
  protected void loadValue(List<Point3d> value) {
    // The load is skipped entirely when the lock is already held, such as while getValue is
    // rebuilding the value.
    if (!d_valLock.tryAcquire()) return;
    try {
      d_table.clearRows();
      guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();
      // The model is sized to the list so that each point lands in the row with the same index; a
      // null list throws a NullPointerException here.
      model.setNumRows(value.size());
      
      Unit u = d_nativeLenUnit;
      int row = 0;
      for (Point3d p : value) {
        if (p == null) {
          model.setValueAt(null, row, 0);
          model.setValueAt(null, row, 1);
          model.setValueAt(null, row, 2);
        }
        else {
          model.setValueAt(new UnitDouble(p.x, u), row, 0);
          model.setValueAt(new UnitDouble(p.y, u), row, 1);
          model.setValueAt(new UnitDouble(p.z, u), row, 2);
        }
        ++row;
      }
      
      // The given list is stored directly and the modified flag is cleared, so a freshly loaded
      // table is not reported as edited.
      super.setValue(value);
      setModified(false);
    }
    finally {
      d_valLock.release();
    }
  }

  @Override
  protected List<Point3d> saveValue(Mediator mediator) {
    guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();
    int rows = model.getRowCount();
    
    Unit u = d_nativeLenUnit;
    ArrayList<Point3d> result = new ArrayList<>();
    for (int m = 0; m < rows; m++) {
      UnitDouble x = (UnitDouble)model.getValueAt(m, 0);
      UnitDouble y = (UnitDouble)model.getValueAt(m, 1);
      UnitDouble z = (UnitDouble)model.getValueAt(m, 2);
      // A row missing any coordinate yields a null point, which matches the empty-row test used by
      // the paste prompt.
      if (x == null || y == null || z == null) {
        result.add(null);
      }
      else {
        // Each coordinate is converted to the native unit; for example, 1500 entered in
        // millimetres with metres as the native unit is stored as 1.5.
        result.add(new Point3d(x.get(u), y.get(u), z.get(u)));
      }
    }
    
    result.trimToSize();
    return result;
  }
}
