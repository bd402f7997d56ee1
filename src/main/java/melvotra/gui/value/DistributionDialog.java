/*
 * Shows a dialog for editing how a whole is split across objects, with each share shown as a
 * percentage. Incoming fractions are scaled by 100 into ObjTableModel rows of percent and object,
 * and only the percent column can be edited. A single row sorter applies both the non-zero
 * checkbox and the search field; the inner model also uses it to map rows between model and view.
 * The Clear and Distribute buttons apply bulk changes through a popup of row scopes. validateData
 * requires every value to be between 0 and 100 and the total to be 100 within 1e-6, and
 * getDistributionData turns the non-zero rows back into fractions.
 */
package melvotra.gui.value;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import melvotra.Intl;
import melvotra.gui.GridBagHelper;
import melvotra.gui.HTMLBtn;
import melvotra.gui.SearchField;
import melvotra.gui.Validateable;
import melvotra.gui.framework.ObjSource;
import melvotra.gui.guiAction;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.table.leanGuiTable;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public class DistributionDialog<T> extends guiDialog implements Validateable {

  private static final long serialVersionUID = 1L;
  private final leanGuiTable d_table;
  private final ObjSource<T> d_objSource;
  private final SearchField<T> d_searchFld;
  private final guiCheckBox d_showOnlyNonZero;
  private final guiCheckBox d_showPathBox;
  private final HTMLBtn d_showingCountLbl;
  private final guiLabel d_statusMsg;
  /**
   * The search predicate and the inner model read this sorter to convert between model and view
   * rows. It is assigned after the search field's lambdas are created, but those lambdas only read
   * it when they are called.
   */
  private TableRowSorter<TableModel> d_nonZeroRowSorter;


  public DistributionDialog(Window parent, String desc, List<Pair<Double, T>> modelData, ObjSource<T> objSource, boolean showOnlySelDef) {
    super(parent, desc, guiDialog.OK | guiDialog.CANCEL);
    d_objSource = objSource;

    d_showOnlyNonZero = new guiCheckBox(Intl.intl("Display only non-zero rows"), showOnlySelDef);
    d_showOnlyNonZero.setToolTipText(Intl.intl("If checked, only rows with non-zero distributions are displayed. Uncheck to display all available rows."));
    d_showPathBox = new guiCheckBox(Intl.intl("Show group labels"), false);
    d_showPathBox.setToolTipText(Intl.intl("If checked, group labels are shown with the names of the objects."));

    //the dialog edits distributions as percentages rather than fractions
    List<Pair<Double, T>> convertedData = new ArrayList<>();
    // A fraction of 0.25 becomes 25.0; getDistributionData divides by 100 on the way out. The
    // model keeps this list and changes it in place.
    convertedData = modelData.stream().map(pear -> new Pair<Double, T>(pear.v1*100.0, pear.v2)).collect(Collectors.toList());

    //dialogue data is tracked in the row sorted model
    ObjTableModel tm = new ObjTableModel(convertedData);
    d_table = new leanGuiTable(tm, ListSelectionModel.SINGLE_SELECTION);
    d_table.setRowSelectionAllowed(true);
    d_table.setColumnSelectionAllowed(true);
    d_table.getColumnModel().getColumn(0).setHeaderValue(Intl.intl("%"));

    // Showing group labels changes only the rendered text, so every row is updated to repaint the
    // object column.
    d_showPathBox.addItemListener(e-> getModel().fireTableRowsUpdated(0, getModel().getRowCount() - 1));

    final JButton evenDistBtn = new JButton(Intl.intl("Distribute Evenly..."));
    evenDistBtn.addActionListener(e-> distributeEvenly(evenDistBtn));

    JButton clearBtn = new JButton(Intl.intl("Clear..."));
    clearBtn.addActionListener(e-> clearDistribution(clearBtn));

    d_searchFld = new SearchField<>(
        () -> tm.getAllModelObjects().stream(),
        obj-> format(obj),
        obj-> {
          // This predicate is true only when the object has a model row that the current filter
          // does not hide; convertRowIndexToView returns -1 for hidden rows.
          ObjTableModel model = (ObjTableModel) d_table.getModel();
          int index = model.indexOf(obj);
          return index != -1 && (d_nonZeroRowSorter.convertRowIndexToView(index) != -1);
        });
    d_searchFld.addObserver((o, evt) -> {
      // When all matches are requested, the non-zero filter is turned off so that matching rows
      // with a 0 share also appear.
      if(evt.equals(SearchField.SHOW_ALL_MATCHES)) {
        d_showOnlyNonZero.setSelected(false);
      }
      updateRowFilter();
      updateTableHyperlink();
    }, false);

    d_nonZeroRowSorter = new TableRowSorter<>(tm);
    // The object column is sorted by its formatted text, so the order follows the names shown,
    // including group labels when those are on.
    d_nonZeroRowSorter.setComparator(1, (a,b)-> format((T)a).compareTo(format((T)b)));
    d_table.setRowSorter(null);
    d_table.setRowSorter(d_nonZeroRowSorter);

    d_showOnlyNonZero.addActionListener(e-> {updateRowFilter(); updateTableHyperlink(); });

    d_showingCountLbl = new HTMLBtn("");
    d_showingCountLbl.setToolTipText(Intl.intl("Click to display all."));
    d_showingCountLbl.addActionListener(e-> {
      // The search is cleared only when a filter is active. The non-zero box is then unchecked, so
      // clicking the label shows every row.
      if(d_showOnlyNonZero.isSelected() || !d_searchFld.isEmpty())
        d_searchFld.clear();
      d_showOnlyNonZero.setSelected(false);
      updateRowFilter();
      updateTableHyperlink();
    });

    TableColumn objCol = d_table.getColumnModel().getColumn(1);
    objCol.setHeaderValue(desc);
    objCol.setCellRenderer(new DefaultTableCellRenderer() {
      private static final long serialVersionUID = 1L;

      @Override
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Only values of the source's type are restyled. The font is derived only when the style
        // from getFontStyle differs from the current one.
        if (d_objSource.type().isInstance(value)) {
          T obj = (T) value;
          int fontStyle = d_objSource.getFontStyle().applyAsInt(obj);
          Font font = getFont();
          if (font.getStyle() != fontStyle)
            comp.setFont(font.deriveFont(fontStyle));
          setText(format(obj));
        }
        return comp;
      }

    });

    d_statusMsg = new guiLabel("");
    d_statusMsg.setForeground(Color.BLACK);
    d_statusMsg.setFont(d_statusMsg.getFont().deriveFont(Font.BOLD));

    // The total is refreshed on every model event, including each per-cell event fired after a
    // bulk change.
    d_table.getModel().addTableModelListener(e-> updateTableStatusMessage());

    JScrollPane sp = new JScrollPane(d_table);
    sp.setPreferredSize(new Dimension(150, 120));
    GridBagHelper gb = new GridBagHelper(getDialogPane());
    gb.addFilledRow(d_searchFld);
    gb.addRow(sp, new double[] {1, 1}, 0);
    gb.addFilledRow(d_statusMsg);
    gb.addRow(clearBtn, evenDistBtn);
    gb.addFilledRow(d_showingCountLbl);
    gb.addRow(d_showOnlyNonZero, 0);
    gb.addRow(d_showPathBox, 0);


    updateTableHyperlink();
    updateTableStatusMessage();

    setResizable(true);

    // The filter is applied after layout, and the count label is refreshed again because filtering
    // can change the number of visible rows.
    updateRowFilter();
    updateTableHyperlink();
  }

  private void updateTableStatusMessage() {
    double percent = getModel().getSum();
    // For example, rows of 30, 30 and 40 show "Total distribution: 100.0%".
    d_statusMsg.setText(String.format(Intl.intl("Total distribution: %.1f%%"), percent));
  }


  private void updateRowFilter() {
    RowFilter<TableModel, Integer> rf= new RowFilter<TableModel, Integer>() {
      @Override
      public boolean include(javax.swing.RowFilter.Entry<? extends TableModel, ? extends Integer> entry) {
        // With neither filter active, every row passes without checking its value.
        if(!d_showOnlyNonZero.isSelected() && d_searchFld.isEmpty())
          return true;

        boolean show = true;
        // A row is hidden by the non-zero filter only when its percent is exactly 0, so a tiny
        // value such as 0.01 stays visible.
        if(d_showOnlyNonZero.isSelected() && entry.getValue(0) instanceof Double val && val == 0)
          show = false;
        if(!d_searchFld.isEmpty()) {
          // The set of search matches is rebuilt for every row tested, and the row is kept only if
          // its object is in that set.
          Collection<T> objs = theUtil.filter(getModel().getAllModelObjects(), d_searchFld.getFilter());
          if(!objs.contains(entry.getValue(1))) {
            show = false;
          }
        }
        return show;
      }
    };

    d_nonZeroRowSorter.setRowFilter(rf);
    d_searchFld.update();
  }

  private ObjTableModel getModel() {
    return (ObjTableModel) d_table.getModel();
  }
  @Override
  public boolean validateData(boolean showWarn, boolean allowModify) {
    if(!super.validateData(showWarn, allowModify)) return false;
    // The base dialog is validated first, and the range and total rules run only if it passes.
    return getModel().validateDistData(this, showWarn, allowModify);
  }

  private List<T> getSelectedItems() {
    int[] selRows = d_table.getSelectedRows();
    final List<T> items = new ArrayList<>(selRows.length);
    for(int selRow : selRows) {
      // Selected rows are view indices, so they are converted through the sorter before the object
      // in column 1 is read.
      items.add((T) getModel().getValueAt(d_nonZeroRowSorter.convertRowIndexToModel(selRow), 1));
    }
    return items;
  }

  private List<T> getViewItems() {
    final List<T> items = new ArrayList<>(d_table.getRowCount());
    for(int i = 0; i < d_table.getRowCount(); i++) {
      // Each visible row is converted to its model index in view order, which gives the objects
      // currently shown.
      items.add((T) getModel().getValueAt(d_nonZeroRowSorter.convertRowIndexToModel(i), 1));
    }
    return items;
  }

  /**
   * Builds a list of row scopes: the extra actions, then "selected" if any rows are selected, then
   * "displayed" if the filter hides rows, and always "all". With more than one choice, a popup
   * opens below component c. Otherwise the only action, which is then "all", runs at once with a
   * null event.
   */
  private void getActionItems(Component c, List<Action> additionalActions,
      String selName, String visName, String allName, Consumer<Collection<T>> consumer) {
    List<Action> actions = new ArrayList<>();
    actions.addAll(additionalActions);
    if(d_table.getSelectedRowCount() > 0)
      actions.add(new guiAction(selName, e->{
        consumer.accept(getSelectedItems());
      }));
    if(d_table.getRowSorter().getViewRowCount() < d_table.getRowSorter().getModelRowCount())
      actions.add(new guiAction(visName, e-> {
        consumer.accept(getViewItems());
      }));
    actions.add(new guiAction(allName, e->{
      consumer.accept(getModel().getAllModelObjects());
    }));
    if(actions.size() > 1) {
      JPopupMenu menu = new JPopupMenu();
      for(Action action : actions)
        menu.add(action);
      menu.show(c, 0, c.getHeight());
    } else {
      actions.get(0).actionPerformed(null);
    }
  }

  private void distributeEvenly(Component c) {
    List<Action> additionalActions = new ArrayList<>();
    final double sum = getModel().getSum();

    // An amount of 100 sets each item to 100/n and zeroes every other row. Any other amount adds
    // amount/n to each item and leaves other rows unchanged. For example, 40 spread over 2
    // selected rows adds 20 to each.
    final BiConsumer<Collection<T>, Double> distRemaining = (items, remainingAmount)->{
      if(items.isEmpty())
        return;
      ArrayList<Integer> changedIndices = new ArrayList<Integer>();
      ArrayList<Integer> clearedIndices = new ArrayList<Integer>();
      final boolean isFullDist = theUtil.eq(remainingAmount, 100.0, 1e-6);
      final double dist = remainingAmount / items.size();
      if(isFullDist) {
        changedIndices = getModel().setDistributionsForEachObject(items, dist);
      } else {
        changedIndices = getModel().addDistributionsForEachObject(items, dist);
      }
      Collection<T> sub = new ArrayList<T>(getModel().getAllModelObjects());
      // removeAll returns true only when some rows are not among the items, so no rows are zeroed
      // when the items already cover the whole table.
      if (sub.removeAll(items) && isFullDist)
        clearedIndices = getModel().setDistributionsForEachObject(sub, 0.0);
      // The model's bulk setters fire no events, so each changed percent cell is announced here.
      changedIndices.forEach(i->getModel().fireTableCellUpdated(i, 0));
      clearedIndices.forEach(i->getModel().fireTableCellUpdated(i, 0));
    };

    final double remaining = 100.0 - sum;
    // Choices for the remaining share are offered only when the total is above 0 and below 100.
    // For example, a total of 60 offers to distribute the remaining 40.0%.
    if(theUtil.lt(sum, 100.0, 1e-6) && sum > 0.0) { //if rows with sum > 0 try to Add up to 100. If more than 100 do the distEvenly action (100 to all)
      if(d_table.getSelectedRowCount() > 0)
        additionalActions.add(new guiAction(String.format(Intl.intl("Distribute remaining %.1f%% to selected rows"), remaining),e->{
          distRemaining.accept(getSelectedItems(), remaining);
        }));

      if(d_table.getRowSorter().getViewRowCount() < d_table.getRowSorter().getModelRowCount())
        additionalActions.add(new guiAction(String.format(Intl.intl("Distribute remaining %.1f%% to displayed rows"), remaining),e->{
          distRemaining.accept(getViewItems(), remaining);
        }));
    }
    // The scope chosen from the popup receives the full 100%, which replaces the existing shares
    // as described for distRemaining.
    getActionItems(c, additionalActions, Intl.intl("Distribute 100.0% to selected rows"), Intl.intl("Distribute 100.0% to displayed rows"), Intl.intl("Distribute 100.0% to all rows"),
        items->distRemaining.accept(items, 100.0));
  }

  private void clearDistribution(Component c) {
    getActionItems(c, Collections.emptyList(), Intl.intl("Clear selected rows"), Intl.intl("Clear displayed rows"), Intl.intl("Clear all rows"),
        items->{
    if(items.isEmpty()) return;
    // The chosen rows are set to 0, and events are fired only for the rows returned by the model.
    ArrayList<Integer> clearedItems = getModel().setDistributionsForEachObject(items, 0.0);
      clearedItems.forEach(i->getModel().fireTableCellUpdated(i, 0));
    });

  }

  private String format(T mobj) {
    // The object's text depends on the group-label checkbox, so toggling that box changes both the
    // display and the search matches.
    return d_objSource.format().apply(mobj, d_showPathBox.isSelected());
  }

  /**
   * Get the edited data values as immutable map of objects to {@link Double} of percent distribution for each
   * object where an entry has been made.
   * @return map of objects to the edited distribution values.
   */
  public Map<T, Double> getDistributionData() {
    return getModel().getDistributionData();
  }

  private void updateTableHyperlink() {
    if (!d_showOnlyNonZero.isSelected() && d_searchFld.isEmpty()) {
      d_showingCountLbl.setVisible(false);
      return;
    }

    // d_table.getRowCount counts the rows left after filtering, and the model counts every row.
    // For example, this shows "Displaying 3/10 rows".
    d_showingCountLbl.setText(String.format(Intl.intl("Displaying %1$d/%2$d rows"), d_table.getRowCount(), d_table.getModel().getRowCount()));
    d_showingCountLbl.setVisible(true);
  }

  /**
   * Column 0 holds the percent, which can be edited, and column 1 holds the object. Each row is a
   * Pair that setValueAt replaces whole.
   */
  protected class ObjTableModel extends AbstractTableModel {

    private static final long serialVersionUID = 1L;
    private final List<Pair<Double, T>> d_modelData;
    private final Map<T, Integer> d_objIndexes;


    public ObjTableModel() {
      this(Collections.emptyList());
    }

    public ObjTableModel(List<Pair<Double, T>> data) {
      d_modelData = data;
      d_objIndexes = new LinkedIdentityHashMap<>();
      int index = 0;
      for(Pair<Double, T> entry : data) {
        // Stores each object's row position for indexOf. If an object appears twice, the later row
        // wins.
        d_objIndexes.put(entry.v2, index++);
      }
      fireTableDataChanged();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
      switch (columnIndex) {
        case 0:
          return Double.class;
        case 1:
          return Object.class;
        default:
          return super.getColumnClass(columnIndex);
      }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
      return column == 0;
    }

    @Override
    public int getRowCount() {
      return d_modelData.size();
    }

    @Override
    public int getColumnCount() {
      return 2;
    }

    private Map<T, Double> getDistributionData() {
      Map<T, Double> data = new HashMap<>();
      Iterator<Pair<Double, T>> iter = d_modelData.iterator();
      while(iter.hasNext()) {
        Pair<Double, T> item = iter.next();
        // Rows at 0 are left out, and the rest are turned back into fractions; for example, 25.0
        // becomes 0.25.
        if(item.v1 == 0.0)  continue;
        data.put(item.v2, item.v1/100.0);
      }
      return Collections.unmodifiableMap(data);
    }

    protected Collection<T> getAllModelObjects() {
      return d_modelData.stream().map(p -> p.v2).collect(Collectors.toList());
    }

    protected boolean validateDistData(Component parent, boolean showWarn, boolean allowModify) {
      Iterator<Pair<Double, T>> iter = d_modelData.iterator();
      while(iter.hasNext()) {
        double val = iter.next().v1;
        // The range check runs before the total, so one value out of range is reported on its own,
        // even when the total is 100.
        if(val < 0 || val > 100) {
          if (showWarn)
            guiDialog.showInvalidEntryMessage(parent, Intl.intl("Each percentage must be >= 0 and <= 100."));
          return false;
        }
      }
      double totalPercent = getSum();
      if(!theUtil.eq(totalPercent, 100, 1e-6)) {
        if (showWarn)
          guiDialog.showInvalidEntryMessage(parent, Intl.intl("The total distribution must add to 100%."));
        return false;
      }
      return true;
    }

    private boolean isTableFiltered(int rowIndex) {
      return d_nonZeroRowSorter.getViewRowCount() != d_nonZeroRowSorter.getModelRowCount() && rowIndex < d_nonZeroRowSorter.getViewRowCount();
    }

    public int indexOf(T item) {
      return d_objIndexes.getOrDefault(item, -1);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      if(columnIndex == 0) {
        return d_modelData.get(rowIndex).v1;
      }
      return d_modelData.get(rowIndex).v2;
    }



    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
      ArrayList<Integer> viewUpdated = new ArrayList<>();
      // Only the percent column is written. A null value, as from a cleared cell, is stored as 0.
      if (columnIndex == 0 && (aValue instanceof Double || aValue == null)) {
        double dVal = (aValue == null) ? 0 : (Double) aValue;
        Double dist = d_modelData.get(rowIndex).v1;

        T obj = d_modelData.get(rowIndex).v2;
        // If the value is unchanged, the method returns without firing an event.
        if (dist.equals(dVal)) return;
        d_modelData.set(rowIndex, new Pair<>(dVal, obj));

        viewUpdated.add(rowIndex);
      }
      viewUpdated.forEach(i->this.fireTableCellUpdated(i, columnIndex));
    }

    protected double getSum() {
      double sum = 0.0;
      for (Pair<Double, T> par: d_modelData ) {
        sum += par.v1;
      }
      return sum;
    }

    /**Set the distribution percentage value for the Objects to newDist value. Does not fire change events.
     * Returns a list of the Integers corresponding to the view rows that require update.
     * @return a list of Integers of the view rows needing update.
     */
    protected ArrayList<Integer>  setDistributionsForEachObject(Collection<T> objs, Double newDist) {
      return modDistributionForEachObject(objs, newDist, false);
    }

    /**Add newDist value to the percent distribution of the Objects. Does not fire change events.
     * Returns a list of the Integers corresponding to the view rows that require update.
     * @return a list of Integers of the view rows needing update.
     */
    protected ArrayList<Integer> addDistributionsForEachObject(Collection<T> objs, Double newDist) {
      return modDistributionForEachObject(objs, newDist, true);
    }

    /*Modifies the percent distribution of the collection of objects based on add condition. Adds or sets the newDist value.*/
    private ArrayList<Integer> modDistributionForEachObject(Collection<T> objs, Double newDist, boolean add) {
      // An open editor is cancelled so that its old text is not written back over the bulk change.
      if(d_table.isEditing()) {// Cancel any editing
        d_table.getCellEditor().cancelCellEditing();
      }

      ArrayList<Integer> viewUpdated = new ArrayList<>();
      d_modelData.forEach((pair)->{
        if(objs.contains(pair.v2)) {
          int ix = d_modelData.indexOf(pair);
          d_modelData.set(ix, new Pair<>(add ? pair.v1 + newDist : newDist, pair.v2));
          int viewIx = d_nonZeroRowSorter.convertRowIndexToView(ix);
          // Only rows the current filter shows are returned, as model indices. Hidden rows, whose
          // view index is -1, still change but are not reported.
          if (viewIx >= 0 && viewIx < d_nonZeroRowSorter.getViewRowCount()) viewUpdated.add(ix);
        }
      });
      return viewUpdated;
    }
  }
}
