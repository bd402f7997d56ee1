/*
 * Shows a modal list of objects with a check box per row, lets the user filter and tick them, and
 * returns the ticked objects. The dialog keeps the full list in d_availObjs and hands a filtered
 * copy to ObjTableModel, which holds the selected and semi-selected sets. Every change of the
 * search text, the "only selected" box or the full list goes through updateTable, which rebuilds
 * the model and then calls handleTableChanged to refresh the labels and the header check box. The
 * header check box and handleTableChanged share a one-permit semaphore so that neither retriggers
 * the other. Sets use identity or equals() according to a constructor flag.
 */
package melvotra.gui.value;

import static melvotra.Intl.intl;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import melvotra.gui.GridBagHelper;
import melvotra.gui.HTMLBtn;
import melvotra.gui.HTMLLabel;
import melvotra.gui.IListenerStripper;
import melvotra.gui.LinkStatus;
import melvotra.gui.SearchField;
import melvotra.gui.framework.ObjSource;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiUtil;
import melvotra.gui.table.guiTable;
import melvotra.util.Filters;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Predicates;
import melvotra.util.theUtil;

public class BooleanListDlg<T> extends guiDialog {
   /**
    * Bit flags for the options argument, combined with |; for example OPT_SHOW_GROUPS |
    * OPT_ALLOW_ANY gives 5.
    */
   static public final int OPT_SHOW_GROUPS = 1;
   static public final int OPT_SHOW_GROUPS_BY_DEFAULT = 2;
   static public final int OPT_ALLOW_ANY = 4;
   static public final int OPT_REQUIRE_NONEMPTY = 8;

   private static final long serialVersionUID = 1L;
   private final ObjSource.IFormat<T> d_format;
   private final int d_options;   
   private final SearchField<T> d_filter;

   private final guiRadioButton d_anyBtn;
   private final guiRadioButton d_chooseBtn;
   private final guiTable d_table;
   private final CheckboxTableCellRenderer d_enabledHeaderRenderer;
   private final MultiStateBooleanTableCell d_enabledCell;
   private final JButton d_clearSelBtn;
   private final guiLabel d_countLbl;   
   /**
    * One-permit guard shared by the header check box listener and handleTableChanged; whichever
    * holds it makes the other skip its header work.
    */
   private final Semaphore d_lock;
   private final guiCheckBox d_showOnlySelected;
   private final guiCheckBox d_showPathBox;
   private final HTMLBtn d_showingCountLbl;
   /**
    * Chooses identity or equals()-based sets for every set the dialog and its model build, so
    * membership tests agree everywhere.
    */
   private final IHashModel d_hashModel;
   
   /**
    * Full list of candidates; the table model only ever holds the subset that passes the current
    * filters.
    */
   private List<T> d_availObjs = Collections.<T> emptyList();

   public BooleanListDlg(Window parent, String title, String tableHeader, String label, int options,
      boolean showSelDef, ObjSource.IFormat<T> formatObj, boolean identityHashes)
   {
      this(parent, title, tableHeader, label, options, showSelDef, null, formatObj, identityHashes);
   }

   public BooleanListDlg(Window parent, String title, String tableHeader, String label, int options,
      boolean showSelDef, TableCellRenderer baseCellRenderer, ObjSource.IFormat<T> formatObj, boolean identityHashes)
   {
      super(parent, title, guiDialog.OK | guiDialog.CANCEL);
      
      final int userWidthWhenShowStepsOnly = 200;
      
      d_options = options;
      d_format = formatObj;
      d_hashModel = identityHashes ? new IdentityHashModel() : new HashModel();

      final ObjTableModel<T> tm = new ObjTableModel<>(d_hashModel);
      
      d_table = new guiTable(tm, ListSelectionModel.SINGLE_SELECTION);
      d_table.setRowSelectionAllowed(true);
      d_table.setColumnSelectionAllowed(false);
      d_table.setShowVerticalLines(false);

      // The search field receives the full candidate stream, the display text of each object, and
      // a test for whether an object is currently listed in the table.
      d_filter = new SearchField<>(
         () -> d_availObjs.stream(), (obj) -> formatObj(obj), (obj) -> getModel().contains(obj));

      d_anyBtn = new guiRadioButton(intl("Any"));
      d_chooseBtn = new guiRadioButton(intl("Choose"));

      d_showOnlySelected = new guiCheckBox(intl("Display only selected rows"));
      d_showOnlySelected.setToolTipText(intl("If checked, only selected rows are displayed in the list. " +
         "Uncheck to display all available rows."));

      d_showingCountLbl = new HTMLBtn("");
      // Clicking the "Displaying n/m" label drops both the search text and the "only selected"
      // restriction, so every row is listed again.
      d_showingCountLbl.addActionListener(e -> {
         d_filter.clear();
         d_showOnlySelected.setSelected(false);
         updateTable();
         // no filter ==> clear displaying + trigger table change
      });
      
      
      d_clearSelBtn = new JButton(intl("Clear"));
      d_clearSelBtn.setToolTipText(intl("Clears the entire selection, including hidden rows."));
      // Empties the whole selection, including rows hidden by the filters; setSelObjs fires row
      // updates, which reach handleTableChanged through the model listener.
      d_clearSelBtn.addActionListener((e) -> { 
         getModel().setSelObjs(Collections.emptySet());
      });
      
      if (showSelDef) {
         d_showOnlySelected.setSelected(true);
      }
      // When checked with a non-empty search, clearing the search is expected to notify the
      // observer below, which runs updateTable; otherwise updateTable runs directly, so the table
      // is rebuilt once.
      d_showOnlySelected.addActionListener((e) -> {
         if (d_showOnlySelected.isSelected() && !d_filter.isEmpty()) {
            // may issue a filter change event
            d_filter.clear();
         } else {
            updateTable();
         }
      });
      // A SHOW_ALL_MATCHES event also unchecks "only selected", since the two would otherwise
      // contradict each other.
      d_filter.addObserver((fld, evt) -> {
         if (evt == SearchField.SHOW_ALL_MATCHES) {
            d_showOnlySelected.setSelected(false);
         }
         updateTable();
      }, false);
      
      d_showPathBox = new guiCheckBox(intl("Show group labels"), 
         (d_options & OPT_SHOW_GROUPS_BY_DEFAULT) != 0);
      d_showPathBox.setToolTipText(intl("If checked, group labels are shown with the names of the objects."));      

      
      d_lock = new Semaphore(1);
      d_countLbl = new guiLabel("test");
      d_countLbl.setFont(d_countLbl.getFont().deriveFont(Font.BOLD));

      final guiButtonGroup btnGroup = new guiButtonGroup(d_anyBtn, d_chooseBtn);
      // Without OPT_ALLOW_ANY the radio buttons are hidden and "Choose" is forced on, so
      // getSelectedObjs always reports the ticked rows.
      if ((d_options & OPT_ALLOW_ANY) == 0) {
         d_anyBtn.setVisible(false);
         d_chooseBtn.setVisible(false);
         d_chooseBtn.setSelected(true);
      } else {
         d_anyBtn.setVisible(true);
         d_chooseBtn.setVisible(true);
         d_chooseBtn.setSelected(false);
      }

      d_enabledHeaderRenderer = new CheckboxTableCellRenderer();
      d_enabledCell = new MultiStateBooleanTableCell();
      final TableColumn enabledCol = d_table.getColumnModel().getColumn(0);
      // The header value starts unchecked; handleTableChanged later sets it to match whether every
      // listed row is ticked.
      enabledCol.setHeaderValue(false);
      enabledCol.setHeaderRenderer(d_enabledHeaderRenderer);
      enabledCol.setCellRenderer(d_enabledCell);
      enabledCol.setCellEditor(d_enabledCell);

      final TableColumn objCol = d_table.getColumnModel().getColumn(1);
      objCol.setHeaderValue(tableHeader);

      // A left click on the object column toggles the row's check box.
      final MouseAdapter selColList = new MouseAdapter() {
         @Override
         public void mouseClicked(MouseEvent e)
         {
            if (SwingUtilities.isLeftMouseButton(e)) {
               int col = d_table.columnAtPoint(e.getPoint());
               if (col == 1) {
                  int row = d_table.rowAtPoint(e.getPoint());
                  Boolean val = (Boolean) d_table.getValueAt(row, 0);
                  // A null value marks a semi-selected row, so a click moves null to true, true to
                  // false and false to true.
                  val = (val != null) ? !val : true;
                  d_table.setValueAt(val, row, 0);
               }
            }
         }
      };
      d_table.addMouseListener(selColList);
      
      // The default renderer replaces the cell text with formatObj, so the text follows the "Show
      // group labels" box.
      final TableCellRenderer objCellRend = baseCellRenderer != null ? baseCellRenderer : //
         new DefaultTableCellRenderer()
         {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
               boolean hasFocus, int row, int column)
            {
               Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
                  column);
               setText(formatObj((T) value));
               return comp;
            }
         };
      objCol.setCellRenderer(objCellRend);

      d_enabledHeaderRenderer.addActionListener((e) -> {
         // Failing to get the permit means handleTableChanged is setting the header state itself,
         // so this is not a user click and nothing must change.
         if (!d_lock.tryAcquire()) {
            // indicates that table update triggered header (ugh)
            return;
         }
         
         // Model listeners are removed while the selection is rewritten so setSelObjs does not
         // call back into handleTableChanged mid-update; they are restored afterwards.
         final IListenerStripper listeners = stripModelListeners(d_table);

         // Starts from the full selection, so ticking or unticking the header only adds or removes
         // the listed rows and leaves hidden selected rows alone.
         Set<T> allSel = d_hashModel.newLinkedSet(getModel().getSelObjs()); //linked
         final List<T> shownObjs = getModel().getAvailObjs();
         if (d_enabledHeaderRenderer.isSelected()) {
            allSel.addAll(shownObjs);
         } else {
            allSel.removeAll(shownObjs);
         }
         getModel().setSelObjs(allSel);
         
         // The permit is released before handleTableChanged runs, so that call can update the
         // header and repaint the table, which missed the events fired while the listeners were
         // removed.
         d_lock.release();
         listeners.restore();
         handleTableChanged();
      });
      d_table.getModel().addTableModelListener((e) -> {
         handleTableChanged();
      });

      d_showPathBox.addItemListener((e) -> {
         // With no search text only the displayed text changes, so a repaint suffices; otherwise
         // the search was given formatObj, whose text depends on this box, so the matching rows
         // must be recomputed.
         if (d_filter.isEmpty()) {
            d_table.repaint();
         } else {
            updateTable();
         }
      });

      LinkStatus.link(d_chooseBtn, new Component[] { d_table, d_countLbl, d_showPathBox,
         d_showOnlySelected, d_filter, d_showingCountLbl });

      // Switching between Any and Choose reruns handleTableChanged so the Clear button's enabled
      // state follows the mode.
      final ItemListener btnListener = (ItemEvent e) -> {
         if (e.getStateChange() == ItemEvent.SELECTED) {
            handleTableChanged();
         }
      };
      btnGroup.stream().forEach((btn) -> {
         btn.addItemListener(btnListener);
      });

      //
      // Final setup
      //
      final JScrollPane sp = new JScrollPane(d_table);
      // A wider scroll area is used when group labels are shown from the start, as the formatted
      // names are then longer.
      if (d_showPathBox.isSelected()) {
         sp.setPreferredSize(new Dimension(300, 150));
      } else {
         sp.setPreferredSize(new Dimension(200, 120));
      }

      final GridBagHelper gb = new GridBagHelper(getDialogPane());
      
      if (label != null) {
         final HTMLLabel lbl = new HTMLLabel(label, userWidthWhenShowStepsOnly);
         // A minimum and preferred width of 1 lets the wrapped label shrink with the dialog
         // instead of fixing its width.
         lbl.setMinimumSize(new Dimension(1, lbl.getPreferredSize().height));
         lbl.setPreferredWidth(1);
         lbl.setWrapEnabled(true);
         lbl.setOpenLinksAsWebpages(false);
         gb.addFilledRow(lbl);
      }

      if ((d_options & OPT_ALLOW_ANY) == OPT_ALLOW_ANY) {
         gb.addRow(d_anyBtn);
         gb.addRow(d_chooseBtn);
         gb.indent();
      }

      gb.addFilledRow(d_filter);
      gb.addRow(sp, new double[] { 1.0, 1.0 });
      
      final guiPanel gbpnl = new guiPanel();
      final GridBagHelper gbcount = new GridBagHelper(gbpnl);
      gbcount.addRow(d_countLbl, d_clearSelBtn);
      gb.addRow(gbpnl, GridBagHelper.Anchor.CENTER, GridBagConstraints.NONE);
      gb.addFilledRow(d_showingCountLbl);      
      gb.addRow(d_showOnlySelected);
      if ((d_options & OPT_SHOW_GROUPS) != 0) {
         gb.addRow(d_showPathBox);
      }
      
      enabledCol.sizeWidthToFit();
      setResizable(true);
   }

   private String formatObj(T obj)
   {
      return d_format.apply(obj, isShowPath());
   }

   /**
    * Refreshes the selected-row count, shown for all selected objects including hidden ones, and
    * the "Displaying n/m" link; the header check box is only updated when the permit is free.
    */
   private void handleTableChanged()
   {
      final int count = getModel().getEnabledCount();
      final String text = (count == 1) 
         ?  intl("1 row selected")
         :  String.format(intl("%d rows selected"), count);
      d_countLbl.setText(text);

      // The link appears only when filtering hides rows; for example 3 listed out of 10 gives
      // "Displaying 3/10 rows".
      if (getModel().getAvailObjs().size() < d_availObjs.size()) {
         d_showingCountLbl.setText(String.format(intl("Displaying %1$d/%2$d rows"), getModel().getAvailObjs()
            .size(), d_availObjs.size()));
         d_showingCountLbl.setVisible(true);
         d_showingCountLbl.setToolTipText(intl("Click to display all rows"));
      } else {
         d_showingCountLbl.setVisible(false);
      }
      
      // Clear is enabled only in Choose mode and only if something is selected.
      d_clearSelBtn.setEnabled(d_chooseBtn.isSelected() && !getModel().getSelObjs().isEmpty());

      // When the header listener holds the permit it handles the header itself, so this part is
      // skipped.
      if (!d_lock.tryAcquire()) {
         return;
      }
      
      final boolean allEnabled = getModel().areAllEnabled();
      d_enabledHeaderRenderer.setSelected(allEnabled);
      d_table.getTableHeader().repaint();
      d_table.repaint();
      
      d_lock.release();
   }

   protected boolean isShowPath()
   {
      return d_showPathBox.isSelected();
   }
   
   /**
    * Takes every listener off the table model and returns a handle whose restore() puts them back.
    */
   private IListenerStripper stripModelListeners(JTable table)
   {
      final ObjTableModel<T> model = getModel();
      
      return guiUtil.stripListeners(
         model::addTableModelListener,
         model::getTableModelListeners,
         model::removeTableModelListener
      );
   }

   /**
    * Replaces the full candidate list and rebuilds the table, keeping the current selection.
    */
   public void setAvailObjs(List<T> availObjs)
   {
      d_availObjs = availObjs;
      updateTable();
   }

   public void setObjectSelectionState(Set<T> selObjs)
   {
      setObjectSelectionState(selObjs, Collections.emptySet());
   }
   
   /**
    * A null selObjs leaves both radio buttons unselected, so getSelectedObjs then returns null; an
    * empty set selects Any when that option is allowed, otherwise Choose.
    */
   public void setObjectSelectionState(Set<T> selObjs, Set<T> semiSelObjs)
   {
      updateTable(selObjs, semiSelObjs);

      final boolean anyAllowed = (d_options & OPT_ALLOW_ANY) != 0;
      if (selObjs == null) {
         d_anyBtn.setSelected(false);
         d_chooseBtn.setSelected(false);
      } else {
         if (selObjs.isEmpty() && anyAllowed) {
            d_anyBtn.setSelected(true);
         } else {
            d_chooseBtn.setSelected(true);
         }
      }
   }

   /**
    * Rebuilds the table from the model's own selection, so filtering never changes what is
    * selected.
    */
   private void updateTable()
   {
      final Set<T> selObjs = getModel().getSelObjs();
      final Set<T> semiSelObjs = getModel().getSemiSelObjs();
      updateTable(selObjs, semiSelObjs);
   }
   
   private void updateTable(Set<T> selObjs, Set<T> semiSelObjs)
   {
      // With "only selected" checked, the rows kept are those selected or semi-selected; for
      // example candidates a, b, c with b selected give just b, then the search filter is applied
      // on top.
      Predicate<T> filter = d_showOnlySelected.isSelected() && selObjs != null
         ? Filters.accept(selObjs).or(Filters.accept(semiSelObjs)) 
         : Predicates.alwaysTrue();
      filter = Predicates.and(filter, d_filter.getFilter());

      final Collection<T> availObjs = theUtil.filter(d_availObjs, filter);

      final ObjTableModel<T> model = getModel();

      // A null selection is passed to the model as an empty set; the model copies what it
      // receives.
      model.setAvailObjs(new ArrayList<>(availObjs), 
         selObjs != null ? selObjs : Collections.<T> emptySet(),
         semiSelObjs != null ? semiSelObjs : Collections.<T>emptySet());
      
      handleTableChanged();
      d_filter.update();
   }
   
   /**
    * Returns an empty set in Any mode, the selected objects of the given class in Choose mode, and
    * null when neither button is selected.
    */
   public <T2> Set<T2> getSelectedObjs(Class<T2> clazz)
   {
      if (d_anyBtn.isSelected()) {
         return Collections.EMPTY_SET;
      } else if (d_chooseBtn.isSelected()) {
         return getSelected(d_hashModel, getModel().getSelObjs(), clazz);
      } else {
         return null;
      }
   }

   public <T2> Set<T2> getSemiSelectedObjs(Class<T2> clazz)
   {
      if (d_anyBtn.isSelected()) {
         return Collections.EMPTY_SET;
      } else if (d_chooseBtn.isSelected()) {
         return getSelected(d_hashModel, getModel().getSemiSelObjs(), clazz);
      } else {
         return null;
      }
   }

   /**
    * Keeps nulls and instances of clazz, dropping other objects, and collects them in a linked set
    * so the selection order is preserved.
    */
   static private<T2> Set<T2> getSelected(IHashModel hashModel, Set<?> base, Class<T2> clazz)
   {
      return base.stream()
         .filter(o -> o == null || clazz.isInstance(o))
         .map(o -> (T2) o)
         .collect(Collectors.toCollection(() -> hashModel.newLinkedSet()));     
   }
   
   @Override
   public boolean validateData(boolean showWarn, boolean allowModify)
   {
      if (!super.validateData(showWarn, allowModify)) {
         return false;
      }
      // The rule checks the full selection, hidden rows included.
      if ((d_options & OPT_REQUIRE_NONEMPTY) != 0 && getModel().getSelObjs().isEmpty()) {
         if (showWarn) {
            JOptionPane.showMessageDialog(this, intl("At least one object must be selected."),
               intl("Invalid Selection"), JOptionPane.ERROR_MESSAGE);
         }
         return false;
      }
      
      // Only runs when warnings are shown, Choose is active and the filters hide some rows; then
      // it asks about selected objects that are not listed.
      if (showWarn && d_chooseBtn.isSelected() && getModel().getAvailObjs().size() != d_availObjs.size()) {
         final Set<T> listedObjs = d_hashModel.newSet(getModel().getAvailObjs());
         if (getModel().getSelObjs().stream().anyMatch((o) -> !listedObjs.contains(o))) {
            int option = JOptionPane.showConfirmDialog(this,
               intl("Some selected rows are not displayed in the list. Do you want to continue anyway?\n" +
                  "Click No to cancel and see the entire selection for review."),
               intl("Hidden Selected Rows"), JOptionPane.YES_NO_CANCEL_OPTION);
            // No cancels the close and, if allowed, lists exactly the selected rows for review;
            // Yes accepts; Cancel or closing the prompt also cancels the close.
            if (option == JOptionPane.NO_OPTION) {
               if (allowModify) {
                  d_filter.clear();
                  d_showOnlySelected.setSelected(true);
                  updateTable();
               }
               return false;
            } else if (option != JOptionPane.YES_OPTION) {
               return false;
            }
         }
      }
      return true;
   }

   @SuppressWarnings("unchecked")
   private ObjTableModel<T> getModel()
   {
      return (ObjTableModel<T>) d_table.getModel();
   }
   
   /**
    * Two-column model: column 0 is the tick state of each listed object, column 1 the object
    * itself.
    */
   private static class ObjTableModel<T> extends AbstractTableModel {
      private static final long serialVersionUID = 1L;
      private final IHashModel d_hashModel;
      
      /**
       * Listed rows in display order; d_availObjsSet holds the same objects for fast contains().
       */
      private List<T> d_availObjs;
      private Set<T> d_availObjsSet;
      /**
       * Selected and semi-selected objects, which may include objects not listed; setSelObjs and
       * setSemiSelObjs keep the two disjoint.
       */
      private Set<T> d_selObjs;
      private Set<T> d_semiSelObjs;

      public ObjTableModel(IHashModel hashModel)
      {
         this(hashModel, Collections.emptyList(), Collections.emptySet(), Collections.emptySet());
      }      
      
      public ObjTableModel(IHashModel hashModel, List<T> availObjs, Collection<T> initSelObjs, 
         Collection<T> semiSelObjs)
      {
         d_hashModel = hashModel;
         d_availObjs = availObjs;
         // Copies are built with the dialog's hash model so lookups use the same identity or
         // equals() rule.
         d_availObjsSet = d_hashModel.newSet(availObjs);
         d_selObjs = d_hashModel.newLinkedSet(initSelObjs); //linked
         d_semiSelObjs = d_hashModel.newLinkedSet(semiSelObjs);
      }
      
      @Override
      public Class<?> getColumnClass(int columnIndex)
      {
         switch (columnIndex) {
            case 0:
               return Boolean.class;
            case 1:
               return Object.class;
            default:
               return super.getColumnClass(columnIndex);
         }
      }
      
      public boolean contains(T obj)
      {
         return d_availObjsSet.contains(obj);
      }

      /**
       * Table is fired completely.
       */
      public void setAvailObjs(List<T> objs, Collection<T> selObjs, Collection<T> semiSelObjs)
      {
         // The whole table is refreshed; the selection sets are copied unless the caller passes
         // the model's own set instance.
         d_availObjs = objs;
         d_availObjsSet = d_hashModel.newSet(objs);
         
         if (selObjs != d_selObjs) {
            d_selObjs = d_hashModel.newLinkedSet(selObjs);
         }
         if (semiSelObjs != d_semiSelObjs) {
             d_semiSelObjs = d_hashModel.newLinkedSet(semiSelObjs);
         }
         fireTableDataChanged();
      }
      
      /**
       * The returned views are read-only; callers copy them before changing anything.
       */
      public List<T> getAvailObjs()
      {
         return Collections.unmodifiableList(d_availObjs);
      }

      public Set<T> getSelObjs()
      {
         return Collections.unmodifiableSet(d_selObjs);
      }
      
      public Set<T> getSemiSelObjs()
      {
         return Collections.unmodifiableSet(d_semiSelObjs);
      }

      /**
       * New selected objects are removed from the semi-selected set, so an object is never in
       * both.
       */
      public void setSelObjs(Collection<T> selObjs)
      {
         d_selObjs = d_hashModel.newLinkedSet(selObjs);
         // Copies the semi-selected set before removing from it, so the model never edits a set it
         // shares.
         d_semiSelObjs = d_hashModel.newLinkedSet(d_semiSelObjs); //linked
         d_semiSelObjs.removeAll(d_selObjs);
         
         // An empty list is skipped because the row range would be 0 to -1.
         if (!d_availObjs.isEmpty()) {
            fireTableRowsUpdated(0, d_availObjs.size() - 1);
         }
      }
      
      /**
       * Mirror of setSelObjs: the semi-selected set wins and its objects leave the selection.
       */
      public void setSemiSelObjs(Collection<T> semiSelObjs)
      {
         d_semiSelObjs = d_hashModel.newLinkedSet(semiSelObjs);
         d_selObjs = d_hashModel.newLinkedSet(d_selObjs); //linked
         d_selObjs.removeAll(d_semiSelObjs);
         
         if (!d_availObjs.isEmpty()) {
            fireTableRowsUpdated(0, d_availObjs.size() - 1);
         }         
      }
      
      @Override
      public boolean isCellEditable(int row, int column)
      {
         return column == 0;
      }
      
      @Override
      public int getRowCount()
      {
         return d_availObjs.size();
      }

      @Override
      public int getColumnCount()
      {
         return 2;
      }

      @Override
      public Object getValueAt(int rowIndex, int columnIndex)
      {
         Object o;
         switch (columnIndex) {
            case 0:
               // null marks a semi-selected row
               o = d_selObjs.contains(d_availObjs.get(rowIndex)) ? 
                  Boolean.TRUE : 
                  d_semiSelObjs.contains(d_availObjs.get(rowIndex)) ? //
                     null : 
                     Boolean.FALSE;
               break;
            case 1:
               o = d_availObjs.get(rowIndex);
               break;

            default:
               o = null;
               break;
         }
         return o;
      }
      
      @Override
      public void setValueAt(Object aValue, int rowIndex, int columnIndex)
      {
         switch (columnIndex) {
            case 0:
               final Boolean bval = (Boolean) aValue;
               // Ticking selects the row and drops any semi state; unticking or null clears both,
               // so editing can never produce the semi state.
               if (bval != null && bval) {
                  d_selObjs.add(d_availObjs.get(rowIndex));
                  d_semiSelObjs.remove(d_availObjs.get(rowIndex));
               } else {
                  d_selObjs.remove(d_availObjs.get(rowIndex));
                  d_semiSelObjs.remove(d_availObjs.get(rowIndex));
               }
               fireTableCellUpdated(rowIndex, columnIndex);
               break;
            default:
               assert false;
               break;
         }
      }
      
      public boolean areAllEnabled() 
      {
         // An empty list gives false, so the header box is unchecked when no row is listed.
         return !d_availObjs.isEmpty() && d_availObjs.stream().allMatch((o) -> d_selObjs.contains(o));
      }
      
      public int getEnabledCount()
      {
         // Counts every selected object, listed or not.
         return d_selObjs.size();
      }
   }
   
   /**
    * Factory for the dialog's sets; a null initial collection gives an empty set.
    */
   private interface IHashModel {
      default <T> Set<T> newSet() {
         return newSet(null);
      }
      <T> Set<T> newSet(Collection<T> init);
      default <T> Set<T> newLinkedSet() {
         return newLinkedSet(null);
      }
      <T> Set<T> newLinkedSet(Collection<T> init);
   }
   
   /**
    * Sets compare elements by reference, so equal but distinct objects count as different rows.
    */
   private static class IdentityHashModel implements IHashModel {
      @Override
      public <T> Set<T> newSet(Collection<T> init)
      {
         return init != null ? new IdentityHashSet(init) : new IdentityHashSet();
      }
      @Override
      public <T> Set<T> newLinkedSet(Collection<T> init)
      {
         return init != null ? new LinkedIdentityHashSet(init) : new LinkedIdentityHashSet();
      }
   }
   
   /**
    * Sets compare elements with equals() and hashCode().
    */
   private static class HashModel implements IHashModel {
      @Override
      public <T> Set<T> newSet(Collection<T> init)
      {
         return init != null ? new HashSet(init) : new HashSet();
      }
      @Override
      public <T> Set<T> newLinkedSet(Collection<T> init)
      {
         return init != null ? new LinkedHashSet(init) : new LinkedHashSet();
      }
   }   
}
