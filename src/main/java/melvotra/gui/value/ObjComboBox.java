package melvotra.gui.value;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import melvotra.gui.GridBagHelper;
import melvotra.gui.Mediator;
import melvotra.gui.framework.ObjSource;
import melvotra.gui.guiComboBox;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;

/**
 * A combo box that shows the actual objects rather than a string representation (provided they are cast-able into
 * the class of the object source). It also observes model events to automatically update the objects in the combo
 * box. Objects are removed when deleted from the model.
 * 
 * @param <T> Class
 */
public class ObjComboBox<T> extends guiComboBox<T> implements IEventObserver, IValEditor<T> {

  private static final long serialVersionUID = 1L;
  /**
   * Lets update skip work while the lock is held; it is exposed through getUpdateLock.
   */
  private Semaphore d_updateLock;
  private ObjSource<T> d_source;
  private int d_indexOfNull = -1;
  private boolean d_showBreadcrumbs = false;
  private T d_prevSelItem;
  
  /**
   * Creates the combo box.
   * 
   * @param md Mediator
   * @param source Object source
   * @param decorator Handles drawing objects
   */
  public ObjComboBox(final Mediator md, final ObjSource<T> source, final IDecorator<T> decorator) {
    
    super();
    d_updateLock = new Semaphore(1);
    d_source = source;
    
    // Register as an event observer later, on the event thread.
    SwingUtilities.invokeLater(() -> md.getEvents().addObserver(ObjComboBox.this));
    
    setRenderer(new DefaultListCellRenderer() {
      private static final long serialVersionUID = 1L;
      @Override
      public Component getListCellRendererComponent(JList<?> list, Object value, 
          int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        
        // Values that are not of the source type render as blank text.
        if ((value != null) && !d_source.type().isInstance(value)) {
          assert false : String.format("Unexpected object in %s: %s", ObjComboBox.this.getClass().getSimpleName(),
              value.getClass().getSimpleName());
          setText("");
          return this;
        }
        
        // null is passed to the source formatter unchanged, so the null entry gets its own label.
        Function<T, String> format = v -> d_source.format().apply(v == null? null : d_source.type().cast(v), d_showBreadcrumbs);
        
        if (decorator == null) {
          setText(format.apply((T)value));
        }
        else if (!decorator.decorate(this, ObjComboBox.this, list, format, (T)value, index, isSelected, cellHasFocus)) {
          setText("");
        }
        
        return this;
      }
    });
    updateEntries();
    // Baseline for change detection, taken after the initial entries are loaded.
    d_prevSelItem = getSelectedItem();
  }

  @Override
  protected void fireItemStateChanged(ItemEvent e) {
    super.fireItemStateChanged(e);
    // Deselection events are ignored; only the newly selected item counts.
    if (e.getStateChange() == ItemEvent.SELECTED) {
      T newItem = getSelectedItem();
      // The comparison is by identity, so an equal but distinct object still fires a "value"
      // change.
      if (newItem != d_prevSelItem) {
        T prevItem = d_prevSelItem;
        d_prevSelItem = newItem;
        firePropertyChange("value", prevItem, newItem);
      }
    }
  }

  /**
   * Toggles whether to show full breadcrumb names for composite objects.
   * 
   * @param enabled True to show breadcrumbs
   */
  public void setBreadcrumbsEnabled(boolean enabled) {
    if (enabled == d_showBreadcrumbs) return;
    d_showBreadcrumbs = enabled;
    repaint();
  }
  
  /**
   * Returns whether to show full breadcrumb names for composite objects.
   * 
   * @return True if breadcrumb names are shown
   */
  public boolean isBreadcrumbsEnabled() {
    return d_showBreadcrumbs;
  }
  
  public Semaphore getUpdateLock() {
    return d_updateLock;
  }
  
  public void setSource(ObjSource<T> source) {
    if (d_source.equals(source)) return;
    d_source = source;
    updateEntries();
  }

  /**
   * Returns the object source for this combo box.
   * 
   * @return Object source
   */
  public ObjSource<T> getSource() {
    return d_source;
  }
  
  /**
   * Returns the objects provided by the object source.
   * 
   * @return Allowable items
   */
  @SuppressWarnings("unchecked")
  protected final List<T> getItems() {
    return d_source.getObjs().get().map(obj -> (T)obj).collect(Collectors.toList());
  }

  private void updateEntries() {
    T selItem = getSelectedItem();
    List<T> items = getItems();

    // Remember the position of a null item, if any; some lists reject indexOf(null).
    try { d_indexOfNull = items.indexOf(null); }
    catch (NullPointerException e) { d_indexOfNull = -1; }
    
    setItems(items);
    // The previous selection is kept if it is still in the list. Otherwise the first item is
    // selected; an empty list gets no new selection.
    if (items.contains(selItem)) {
      setSelectedItem(selItem);
    }
    else if (!items.isEmpty()) {
      setSelectedIndex(0);
    }
  }

  @Override
  public void update(Events events) {
    // Refresh is skipped while another holder has the update lock.
    if (!d_updateLock.tryAcquire()) return;
    try {
      IEventRecord<?> evt = events.getEvents(d_source.type());
      // Adds and removes rebuild the list. Changes alone only repaint, because labels may differ
      // but the items are the same.
      if (!evt.getAddedObjs().isEmpty() || !evt.getRemovedObjs().isEmpty()) {
        updateEntries();
      }
      else if (evt.hasChangedObjs()) {
        repaint();
      }
    }
    finally {
      d_updateLock.release();
    }
  }

  @Override
  public int getSelectedIndex() {
    int index = super.getSelectedIndex();
    // Swing reports -1 when null is the selected item, so the null item's remembered position is
    // returned instead.
    if (d_indexOfNull != -1 && index == -1) return d_indexOfNull;
    return index;
  }
  
  @Override
  public boolean isLive() {
    return true;
  }

  @Override
  public Class<T> getType() {
    return d_source.type();
  }

  @Override
  public T getValue() {
    return getSelectedItem();
  }

  @Override
  public void setValue(T value) {
    setSelectedItem(value);
  }

  @Override
  public JComponent getComponent() {
    return this;
  }

  @Override
  public void add(GridBagHelper gb) {
    gb.add(this);
  }

  @Override
  public <DomainT extends Mediator> T commit(DomainT domain) {
    return getValue();
  }

  @Override
  public String formatNonLiveValue() {
    return "";
  }
  
  /**
   * Draws objects for {@link ObjComboBox}.
   * 
   * @param <T> The object class
   */
  public interface IDecorator<T> {
    /**
     * Formats an object prior to rendering it.
     * 
     * @param l Label renderer
     * @param d The combo box being rendered
     * @param list Rendered list
     * @param text Provides a default string representation of the object
     * @param value Value to display
     * @param index Cell index
     * @param isSelected Whether the list object is selected
     * @param cellHasFocus Whether the list object has focus
     * @return True if the label text is set appropriately
     */
    public boolean decorate(JLabel l, ObjComboBox<T> d, JList<?> list, Function<? super T,String> text, T value, 
        int index, boolean isSelected, boolean cellHasFocus);
  }
}
