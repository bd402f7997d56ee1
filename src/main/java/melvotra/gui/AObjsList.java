package melvotra.gui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.stream.IntStream;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;

import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;
import melvotra.util.theUtil;

public abstract class AObjsList<T> extends JList<T> implements ContextMenuModel, IEventObserver {
	private static final long serialVersionUID = 1L;
	
	public interface ICallback<T> {
		/**
		 * Finalize all objects in list, performing operations like sort as needed
		 */
		public Collection<? extends T> finalizeObjs(Collection<? extends T> objs, boolean sort);
		/**Get the event stream this list observes.*/
		public Events getEvents();
		/**Returns if a group of event refs should cause a selection update.*/
		public boolean isSelectionEvent(IEventRecord<?> refs);
		/**Returns if a group of event refs should cause decoration update.*/
		public boolean isDecorationEvent(IEventRecord<?> refs);
		/**Perform any additional renderer decoration.*/
		public void decorateCells(DefaultListCellRenderer renderer, JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus);
		/**Set the list of selected objects.*/
		public void setSelection(AObjsList<T> origList, Collection<? extends T> objs);
		/**Returns if the object is selected.*/
		public boolean isSelected(T obj);
		/**Get the context menu that should be used for this list.*/
		public JPopupMenu getContextMenu(MouseEvent evt);
	}
		
	/**Callback object*/
	private final ICallback<T> d_callback;
	private final DefaultListModel<T> d_objectsListModel;
	private final boolean d_linkSelection;
	private final boolean d_autoSort;
	/**
	 * Single permit used as a non-blocking reentrancy guard. Pushing selection to the callback can
	 * raise events that come back through update(), and syncing from the callback fires this
	 * list's own selection listener; holding the permit stops both loops.
	 */
	private final Semaphore d_sema;
	
	public AObjsList(ICallback<T> callback, boolean linkSelection, boolean autoSort, Collection<? extends T> objs) {
		d_linkSelection = linkSelection;
		d_autoSort = autoSort;
		d_callback = callback;
		d_sema = new Semaphore(1);
		
		d_objectsListModel = new DefaultListModel<>();
		setModel(d_objectsListModel);
		setObjects(objs);
		
		DefaultListCellRenderer renderer = new ObjectRenderer();
		setCellRenderer(renderer);
		
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				int selectedIx = AObjsList.this.locationToIndex(e.getPoint());
				// locationToIndex returns the nearest cell even below the last row, so the bounds
				// check decides whether a cell was actually hit. A click in empty space clears the
				// selection.
				if(selectedIx != -1 && AObjsList.this.getCellBounds(selectedIx, selectedIx).contains(e.getPoint())) {
					if (SwingUtilities.isRightMouseButton(e)) {
						// Right-clicking an already selected item keeps a multi-selection intact
						// for the context menu.
						if (AObjsList.this.getSelectedValuesList().isEmpty() || !AObjsList.this.getSelectedValuesList().contains(d_objectsListModel.get(selectedIx))) {
							// if there is no selection or clicking on non-selected item, set clicked item to be selected
							AObjsList.this.setSelectedIndex(selectedIx);
						}
					}
				} else {
					AObjsList.this.clearSelection();
				}
			}
		});
		
		if(d_linkSelection) {
			//register this as an observer of the callback's events
			d_callback.getEvents().addObserver(this);
			//Push this list's selection to the callback once adjusting has finished.
			ListSelectionListener updateSelAction = e -> {
				if (e.getValueIsAdjusting()) return;
				// While setObjects or update holds the permit, selection changes come from
				// syncing, so they are not pushed back to the callback.
				if (!lock()) return;
				List<T> selectedObjs = getSelectedValuesList();
				d_callback.setSelection(this, selectedObjs);
				unlock();
			};
			addListSelectionListener(updateSelAction);
			addMouseListener(new ContextMenuListener(this));
		}
	}
	
	public boolean isSelectionLinked() {
		return d_linkSelection;
	}
	
	public void selectAll() {
		if(d_linkSelection) {
			// A linked list gets its selection back from the callback's events rather than setting
			// it directly.
			List<T> all = IntStream.range(0, getModel().getSize()).mapToObj(getModel()::getElementAt).toList();
			d_callback.setSelection(this, all);
		} else {
			setSelectionInterval(0, getModel().getSize()-1);
		}
	}
	
	/**
	 * Update this list's selection to match the selection state of the callback links.
	 */
	private void syncSelectionFromModel() {
		if(!d_linkSelection) {
			return;
		}
		clearSelection();
		List<Integer> selection = new ArrayList<Integer>();
		for(int m = 0; m < d_objectsListModel.getSize(); m++) {
			T obj = d_objectsListModel.get(m);
			if(d_callback.isSelected(obj)) {
				selection.add(m);
			}
		}
		setSelectedIndices(theUtil.toIntArray(selection));
		//scroll to selection so user can see it
		if(!isSelectionEmpty()) {
			// The union of the first and last selected cells is scrolled into view.
			scrollRectToVisible(getCellBounds(getMinSelectionIndex(), getMaxSelectionIndex()));
		}
	}
	
	/**
	 * Set the objects shown in this list.
	 */
	public void setObjects(Collection<? extends T> objs) {
		// Takes the permit without blocking. If the caller already holds it, this runs unguarded
		// and releases only a permit it took itself.
		boolean locked = d_sema.tryAcquire();
		Collection<? extends T> finalizedObjs = d_callback.finalizeObjs(objs, d_autoSort);
		d_objectsListModel.removeAllElements();
		d_objectsListModel.addAll(finalizedObjs);
		syncSelectionFromModel();
		if (locked) unlock();
	}
	
	public boolean isObserver() {
		return d_callback.getEvents().isObserver(this);
	}
	
	public void removeObserver() {
		d_callback.getEvents().removeObserver(this);
	}
	
	/**Return true if lock was acquired.*/
	private boolean lock() {
		return d_sema.tryAcquire();
	}
	
	private void unlock() {
		d_sema.release();
	}
	
	@Override
	public JPopupMenu getContextMenu(MouseEvent evt) {
		// A disabled list gives no context menu.
		if(!isEnabled()) {
			return null;
		}
		return d_callback.getContextMenu(evt);
	}

	@Override
	public void update(Events events) {
		// Events raised while this list is pushing its own selection are ignored, since the list
		// already matches.
		if (!lock()) {
			return;
		}
		//remove removed objects from list
		for (Object obj : events.getEvents(Object.class).getRemovedObjs()) {
			d_objectsListModel.removeElement(obj);
		}
		IEventRecord<Object> rec = events.getEvents(Object.class);
		//Indicate that selection should be updated
		if (d_callback.isSelectionEvent(rec) || rec.hasRemovedObjs() || rec.hasAddedObjs()) {
			syncSelectionFromModel();
		}
		//indicate that the label decorations need to be updated
		if (rec.containsChange(Events.EVT_GENERAL) || d_callback.isDecorationEvent(rec)) {
			repaint();
		}
		unlock();
	}
	
	/**
	 * Component to display objects in the object list in the GUI
	 *
	 */
	public class ObjectRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = -4728473626474637628L;

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// Default text and colours are set first so the callback's decoration overrides them.
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			d_callback.decorateCells(this, list, value, index, isSelected, cellHasFocus);
			return this;
		}
	}
}
