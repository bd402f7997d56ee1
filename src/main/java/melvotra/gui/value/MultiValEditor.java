package melvotra.gui.value;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import melvotra.Intl;
import melvotra.gui.GridBagHelper;
import melvotra.gui.Mediator;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiPanel;

/**
 * A value editor with one of several different sub-editors in {@link Entry}, and allows the user to pick
 * which sub-editor to view. Each sub-editor can present values in any form needed.
 */
public class MultiValEditor<T> extends AValEditor<T> {
  private static final long serialVersionUID = -3861213307843638199L;

  /** i18n - Special key used for empty sub-editor when the selected value has mixed types. */
  private static final String TYPE_MIXED = Intl.intl("<mixed>");

  /** CardLayout that shows the proper sub-editor. */
  private final CardLayout d_cards;
  /** Combo box for selecting sub-editor. */
  private final guiComboBox<Object> d_cbType;
  /** Panel for selected sub-editor. */
  private final guiPanel d_editorPanel;
  /** Sub-editors. */
  private final Map<Object, Entry<T, ? extends T>> d_entries;

  private final boolean d_inlinePref;
  /**
   * Re-entry guard shared by the value listener, the combo activation listener and loadValue. A
   * holder that fails tryAcquire skips its work, so changes made while the lock is held are not
   * echoed back into this editor.
   */
  private final Semaphore d_comboSelLock = new Semaphore(1);
  private final PropertyChangeListener d_valChangedListener;
  private Object d_lastOpt;

  /**
   * Creates a {@link MultiValEditor} with a predefined set of sub-editors. The combo box will not be shown unless
   * there is more than one entry.
   *
   * @param type
   *          Class for editor value(s)
   * @param editors
   *          Sub-editors
   */
  @SafeVarargs
  public MultiValEditor(Class<T> type, Entry<T, ? extends T>... editors) {
    this(type, Arrays.asList(editors), false);
  }

  /**
   * Creates a {@link MultiValEditor} with a predefined set of sub-editors.
   *
   * @param type
   *          Class for editor value(s)
   * @param editors
   *          Sub-editors
   * @param inline
   *          True if the combo box should be shown on its own row above the editor panel, false if the combo box and
   *          the editor panel share one row
   */
  public MultiValEditor(Class<T> type, Collection<Entry<T, ? extends T>> editors, boolean inline) {
    super(type);
    assert editors.stream().allMatch(entry -> entry.editor == null || entry.editor.isLive());
    d_entries = new LinkedHashMap<>(editors.size());
    for (Entry<T, ? extends T> editor : editors) {
      d_entries.put(editor.key, editor);
    }
    d_inlinePref = inline;

    // Create the combo box and the sub-editor cards.
    List<Object> keys = new ArrayList<>(d_entries.keySet());
    // The combo keys were copied before this point, so the mixed entry is never listed in the
    // combo box. It exists only as a card, and only when there are two or more sub-editors.
    if (editors.size() > 1) {
      @SuppressWarnings("unchecked")
      Entry<T, T> emptyEntry = new Entry<>(TYPE_MIXED, Intl.intl("Selection is mixed."),
          (IValEditor<T>)new EmptyEditor<>(type), obj -> obj == null, () -> true, obj -> obj);
      d_entries.put(emptyEntry.key, emptyEntry);
    }
    d_cbType = new guiComboBox<>(keys);
    d_cards = new ResizeableCardLayout();
    d_editorPanel = new guiPanel(d_cards);
    // Cards are named by key.toString(), and showCard looks them up by the same string, so every
    // key needs a distinct string form.
    d_entries.values().forEach(p -> {
      JComponent comp = p.editor.getComponent();
      String str = p.key.toString();
      d_editorPanel.add(comp, str);
    });

    // Proxy sub-editor value change events. Change reported value to this editor's change event.
    d_valChangedListener = e -> {
      // This fails while loadValue or updateListeners hold the lock. The sub-editor's own change
      // caused by setValue is then not forwarded as a change of this editor.
      if (d_comboSelLock.tryAcquire()) {
        updateValue();
        d_comboSelLock.release();
      }
    };

    // Show each entry's tooltip in the combo box list.
    d_cbType.setRenderer(new DefaultListCellRenderer() {
      private static final long serialVersionUID = 3269152420596074021L;

      @Override
      public Component getListCellRendererComponent(
          JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        Entry<?, ?> entry = d_entries.get(value);
        String tt = entry != null? entry.tooltip : null;
        setToolTipText(tt);
        return comp;
      }
    });
    d_cbType.addActionListener(e -> { // Update the editor panel when the combo box changes
      Object sel = d_cbType.getSelectedItem();
      // A cleared selection (index -1) stands for the mixed state, which has no combo item, so it
      // maps to the mixed card.
      if (sel == null) sel = TYPE_MIXED;
      showCard(sel);
    });
    ActionListener vetoableActivateListener = e -> {
      // If the lock is held, the selection was changed by code (selectOption), not by the user, so
      // no activation runs.
      if (!d_comboSelLock.tryAcquire()) return;
      Object sel = d_cbType.getSelectedItem();
      Entry<T, ? extends T> entry = d_entries.get(sel);
      assert (entry != null);

      // Push value changes to selected sub-editor; pull back changes on success.
      // Note: This is vetoable as we cannot fire value changes in actionPerformed events.
      SwingUtilities.invokeLater(() -> {
        if (d_comboSelLock.tryAcquire()) {
          // The lock is taken again here because the runnable runs after the outer listener
          // released it.
          T newValue = entry.converter.apply(getValue());
          ((IValEditor<T>)entry.editor).setValue(newValue);
          if (entry.init.getAsBoolean()) {
            updateValue();
            updateListeners(sel);
          }
          else {
            // A veto restores the previous option. The resulting action events find the lock held,
            // so they only switch the card back.
            selectOption(d_lastOpt);
          }
          d_comboSelLock.release();
        }
      });
      // The lock is released at once; the deferred block must acquire it again on its own.
      d_comboSelLock.release();
    };
    // This must be a key in d_entries because updateListeners detaches from it first. An empty
    // editor collection fails here with NoSuchElementException.
    d_lastOpt = editors.size() > 1? TYPE_MIXED : editors.iterator().next().key;
    d_cbType.addActionListener(vetoableActivateListener);

    // Finalize all components.
    GridBagHelper gb = new GridBagHelper(this, false);
    add(gb);
    gb.finalizeRows();
    // Picks the first sub-editor that accepts the initial value and attaches the value listener to
    // it.
    loadValue(getValue());
  }

  @Override
  public boolean isLive() {
    return true;
  }

  @Override
  public String formatNonLiveValue() {
    return "";
  }

  /**
   * Adds the combo box (if more than one entry) and the active editor panel to the parent layout.
   * <p>
   * {@inheritDoc}
   */
  @Override
  public void add(GridBagHelper gb) {
    // With several editors, d_entries also holds the mixed entry, so one editor gives exactly 1
    // here.
    if (d_entries.size() > 1) {
      addTwoComps(gb, true);
    }
    else {
      gb.addRow(d_editorPanel, 1, 1.0);
    }
  }

  /**
   * Adds the combo box and the editor panel to the layout, either on one row or, if inline is preferred, on separate
   * rows divided by a separator.
   *
   * @param gb
   *          Grid bag
   * @param fill
   *          True to fill the horizontal space with the editor panel
   */
  public void addTwoComps(GridBagHelper gb, boolean fill) {
    if (!d_inlinePref) {
      if (fill) {
        gb.addRow(d_cbType, GridBagHelper.Anchor.TOP, GridBagHelper.Fill.HORIZONTAL, d_editorPanel,
            GridBagHelper.Fill.HORIZONTAL);
      }
      else {
        gb.addRow(d_cbType, GridBagHelper.Anchor.TOP, GridBagHelper.Fill.HORIZONTAL, d_editorPanel);
      }
    }
    else {
      gb.addRow(d_cbType);
      gb.addFilledRow(new JSeparator());
      gb.addRow(d_editorPanel, 1.0, new int[]{2, 1});
    }
  }

  @Override
  public void setValue(T value) {
    super.setValue(value);
  }

  @Override
  protected T saveValue(Mediator mediator) {
    Object sel = d_cbType.getSelectedItem();
    Entry<T, ? extends T> entry = d_entries.get(sel);
    // In the mixed state the selection is null, no entry matches, and the saved value is null.
    if (entry == null) return null;
    return entry.editor.getValue();
  }

  /**
   * Loads the first option that accepts the provided new value. If none accept the value, keeps the last used option.
   * If the chosen option is the mixed option, clears the combo box selection and shows the empty card in the editor
   * panel.
   */
  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  protected void loadValue(T value) {
    // Skipped while a selection change or listener swap is in progress, so loading cannot recurse.
    if (!d_comboSelLock.tryAcquire()) return;
    // If no entry accepts the value, the previously used option is kept.
    Object newOpt = d_lastOpt;
    for (Map.Entry<Object, Entry<T, ? extends T>> mentry : d_entries.entrySet()) {
      Entry<T, ? extends T> entry = mentry.getValue();
      IValEditor<? extends T> editor = mentry.getValue().editor;
      // null passes the type check, and each entry's own filter decides on it. The mixed entry is
      // iterated last, so it only wins when no real entry accepts null.
      if ((value == null || editor.getType().isInstance(value)) &&
          ((Predicate) entry.filter).test(editor.getType().cast(value))) {
        newOpt = mentry.getKey();
        break;
      }
    }
    selectOption(newOpt);
    if (newOpt.equals(TYPE_MIXED)) {
      // The empty card is shown directly rather than through the combo box action listener.
      showCard(TYPE_MIXED);
    }
    // Runs while the lock is held, so the value pushed into the new sub-editor is not reported
    // back.
    updateListeners(newOpt);
    d_comboSelLock.release();
  }

  private void selectOption(Object opt) {
    // The mixed key is not a combo item, so selecting it means clearing the selection.
    if (opt.equals(TYPE_MIXED)) d_cbType.setSelectedIndex(-1);
    else d_cbType.setSelectedItem(opt);
  }

  private void updateListeners(Object newOpt) {
    // Only the active sub-editor stays attached, so edits in hidden cards never change this
    // editor's value.
    d_entries.get(d_lastOpt).editor.removeValueListener(d_valChangedListener);
    Entry<T,? extends T> entry = d_entries.get(newOpt);
    ((IValEditor<T>)entry.editor).setValue(entry.converter.apply(getValue()));
    entry.editor.addValueListener(d_valChangedListener);
    d_lastOpt = newOpt;
  }

  private void showCard(Object sel) {
    d_cards.show(d_editorPanel, sel.toString());
    Entry<?,?> entry = d_entries.get(sel);
    String tt = entry != null? entry.tooltip : null;
    d_cbType.setToolTipText(tt);
    Window window = SwingUtilities.windowForComponent(d_cbType);
    // Only dialogs and other non-Frame windows are repacked to fit the new card, and only after
    // the switch is processed. Frames keep their size.
    if (window != null && !(window instanceof Frame)) {
      EventQueue.invokeLater(() -> window.pack());
    }
  }

  @Override
  public void setEnabled(boolean enable) {
    super.setEnabled(enable);
    d_cbType.setEnabled(enable);
    d_editorPanel.setEnabled(enable);
  }

  /**
   * Returns the combo box of editor types.
   *
   * @return Combo box
   */
  public guiComboBox<Object> getComboBox() {
    return d_cbType;
  }

  /**
   * Returns the panel holding the active editor.
   *
   * @return Panel
   */
  public guiPanel getEditor() {
    return d_editorPanel;
  }

  /**
   * A single sub-editor in a {@link MultiValEditor} to input the value of the MultiValEditor's type.
   *
   * @param <T>
   *          Class for the MultiValEditor's value
   * @param <T2>
   *          Class for this editor's value, a subset of the MultiValEditor's possible values
   */
  public static class Entry<T, T2 extends T> {
    /** Key used to show this editor in the combo box. */
    public final Object key;
    /** Tooltip for the combo box entry. */
    public final String tooltip;
    /** Sub-editor. */
    public final IValEditor<T2> editor;
    /** Tests if the editor accepts this MultiValEditor's value. */
    public final Predicate<T2> filter;
    /** Converts the MultiValEditor's value to this editor's value. */
    public final Function<T, T2> converter;
    /** Called when this entry is selected in the combo box; returning false reverts the selection. */
    public final BooleanSupplier init;

    /**
     * Creates a new sub-editor combo box entry.
     *
     * @param key
     *          Combo box entry key
     * @param tooltip
     *          Combo box entry tooltip
     * @param editor
     *          Sub-editor
     * @param filter
     *          Tests whether the sub-editor accepts a value
     * @param init
     *          Called when the entry is selected; returning false reverts to the previous entry
     * @param converter
     *          Converts a MultiValEditor value to the required sub-editor type
     */
    public Entry(Object key, String tooltip, IValEditor<T2> editor, Predicate<T2> filter, BooleanSupplier init,
        Function<T, T2> converter) {
      this.key = key;
      this.tooltip = tooltip;
      this.editor = editor;
      this.filter = filter;
      this.converter = converter;
      this.init = init;
    }

    /**
     * Creates a new sub-editor combo box entry for a constant value that will be filtered by equality test using
     * {@link Objects#equals(Object, Object)} and always accepted when selected.
     *
     * @param key
     *          Combo box entry key
     * @param tooltip
     *          Combo box entry tooltip
     * @param type
     *          Class for the editor value
     * @param value
     *          Constant value of the editor
     */
    public Entry(Object key, String tooltip, Class<T2> type, T2 value) {
      this(key, tooltip, new ConstValEditor<>(type, value), v -> Objects.equals(v, value), () -> true, tags -> value);
    }
  }

  /**
   * Empty editor that only stores an opaque value.
   *
   * @param <T>
   *          Value class type
   */
  public static class EmptyEditor<T> extends guiPanel implements IValEditor<T> {
    private static final long serialVersionUID = -1836083094581335712L;

    private final Class<T> d_type;
    private T d_val;

    /**
     * Creates an empty data editor.
     *
     * @param type
     *          Class for value
     */
    public EmptyEditor(Class<T> type) {
      d_type = type;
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
    public <DomainT extends Mediator> T commit(DomainT domain) {
      setModified(false);
      return getValue();
    }

    /**
     * {@inheritDoc}
     * <p>
     * Does not add anything.
     */
    @Override
    public void add(GridBagHelper gb) {}

    @Override
    public Class<T> getType() {
      return d_type;
    }

    @Override
    public JComponent getComponent() {
      return this;
    }

    @Override
    public T getValue() {
      return d_val;
    }

    @Override
    public void setValue(T value) {
      d_val = value;
    }
  }

  /**
   * Layout manager for showing the preferred size of the presently-displayed card.
   */
  private static class ResizeableCardLayout extends CardLayout {
    private static final long serialVersionUID = 229534264878055140L;

    @Override
    public Dimension preferredLayoutSize(Container parent) {
      Component current = findCurrentComponent(parent);
      // CardLayout keeps only the shown card visible, so the first visible child is the current
      // card. The preferred size then follows that card instead of the largest one.
      if (current != null) {
        Insets insets = parent.getInsets();
        Dimension pref = current.getPreferredSize();
        pref.width += insets.left + insets.right;
        pref.height += insets.top + insets.bottom;
        return pref;
      }
      return super.preferredLayoutSize(parent);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
      // Minimum equals preferred, so the panel is never squeezed below the current card's size.
      return preferredLayoutSize(parent);
    }

    public Component findCurrentComponent(Container parent) {
      for (Component comp : parent.getComponents()) {
        if (comp.isVisible()) { return comp; }
      }
      return null;
    }
  }
}
