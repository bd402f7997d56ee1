package melvotra.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Observer;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * Panel that hooks up to editing components added to it, directly or nested in plain containers,
 * and forwards their change events to d_comm, so observers added with addObserver hear about any
 * edit inside.
 */
public class guiPanel
	extends JPanel
	implements Modifiable, Validateable, ContainerListener
{

	private static final long serialVersionUID = 21544331146347556L;
	protected final Comm d_comm = new Comm();
	private WaitCursorMgr d_waitCursorMgr;
	/**
	 * Starts as the shared empty map and becomes an IdentityHashMap on the first non-zero option,
	 * so components are keyed by identity and not by equals(). It goes back to the empty map when
	 * the last entry is removed.
	 */
	private Map<Component, Integer> d_validateOpts = Collections.emptyMap();
	/**
	 * Same lazy pattern as d_validateOpts, but with a HashMap keyed by group name.
	 */
	private Map<Object, ComponentGroup2<? extends Component>> d_groups = Collections.emptyMap();

	public guiPanel() {
		this(new BorderLayout());
	}

	public guiPanel(LayoutManager layout) {
		super(layout);
	}

	@Override
	public void addNotify() {
		super.addNotify();
		// The manager exists only once the panel sits under a RootPaneContainer. Before addNotify,
		// or without such an ancestor, getWaitCursorMgr returns null and the wait cursor methods
		// do nothing.
		Container parent = SwingUtilities.getAncestorOfClass(RootPaneContainer.class, this);
		if(parent != null) {
			d_waitCursorMgr = new WaitCursorMgr(parent);
		}
	}

	@Override
	protected void addImpl(Component comp, Object constraints, int index) {
		super.addImpl(comp, constraints, index);
		// Every Container.add overload ends up in addImpl, so all of them register the new child.
		register(comp);
	}

	/**
	 * The first matching branch wins, so specific types must stay ahead of the Container branch
	 * (JTable, JComboBox and guiPanel are Containers too). A nested guiPanel is observed through
	 * its own Comm rather than walked. Returns true only if c, and every descendant of a plain
	 * container, got a listener.
	 */
	protected boolean register(Component c) {
		assert c != this;
		if(c instanceof guiFormattedFld) {
			((guiFormattedFld)c).addValueChangeListener(d_comm);
			return true;
		}
		else if(c instanceof JTable) {
			((JTable)c).getModel().addTableModelListener(d_comm);
			return true;
		}
		else if(c instanceof JTextField) {
			((JTextField)c).getDocument().addDocumentListener(d_comm);
			return true;
		}
		else if(c instanceof AbstractButton) {
			((AbstractButton)c).addActionListener(d_comm);
			return true;
		}
		else if(c instanceof JComboBox) {
			((JComboBox)c).addActionListener(d_comm);
			return true;
		}
		else if(c instanceof guiPanel) {
			((guiPanel)c).addObserver(d_comm);
			return true;
		}
		else if(c instanceof Container) {
			((Container)c).addContainerListener(this);
			boolean registered = true;
			Component[] childs = ((Container)c).getComponents();
			for(int i = 0; i < childs.length; i++) {
				// &= keeps walking after a failure, so the remaining children are still
				// registered.
				registered &= register(childs[i]);
			}
			return registered;
		}
		return false;
	}

	/**
	 * Must mirror the branch order of register so each listener added there is removed here.
	 */
	protected void unregister(Component c) {
		assert c != this;
		if(c instanceof guiFormattedFld) {
			((guiFormattedFld)c).removeValueChangeListener(d_comm);
		}
		else if(c instanceof JTable) {
			((JTable)c).getModel().removeTableModelListener(d_comm);
		}
		else if(c instanceof JTextField) {
			((JTextField)c).getDocument().removeDocumentListener(d_comm);
		}
		else if(c instanceof AbstractButton) {
			((AbstractButton)c).removeActionListener(d_comm);
		}
		else if(c instanceof JComboBox) {
			((JComboBox)c).removeActionListener(d_comm);
		}
		else if(c instanceof guiPanel) {
			((guiPanel)c).removeObserver(d_comm);
		}
		else if(c instanceof Container) {
			((Container)c).removeContainerListener(this);
			Component[] childs = ((Container)c).getComponents();
			for(int i = 0; i < childs.length; i++) {
				unregister(childs[i]);
			}
		}
	}

	public void addObserver(Observer o) {
		d_comm.addObserver(o);
	}

	public void removeObserver(Observer o) {
		d_comm.deleteObserver(o);
	}

	@Override
	public void setEnabled(boolean enable) {
		super.setEnabled(enable);
		Utils.setEnabled(getComponents(), enable);
	}

	@Override
	public void componentAdded(ContainerEvent e) {
		register(e.getChild());
	}

	@Override
	public void componentRemoved(ContainerEvent e) {
		unregister(e.getChild());
	}

	@Override
	public boolean isModified() {
		return isModified(this);
	}

	/**Creates and registers a group with the given name
	 * @param <T> generic
	 * @param name the unique name
	 * @param components the group members
	 * @return the resulting ComponentGroup
	 */
	public <T extends Component> ComponentGroup2<T> group(Object name, T... components) {
		return group(name, Arrays.asList(components));
	}

	/**Creates and registers a group with the given name
	 * @param <T> generic
	 * @param name the unique name
	 * @param components the group members
	 * @return the resulting ComponentGroup
	 */
	public <T extends Component> ComponentGroup2<T> group(Object name, Collection<T> components) {
		if(d_groups.isEmpty()) {
			d_groups = new HashMap<>();
		}
		// A group with the same name replaces the earlier one.
		ComponentGroup2<T> group = guiUtil.group(components);
		d_groups.put(name, group);
		return group;
	}

	/**Gets an existing registered group
	 * @param name the name of the group
	 * @return the group (null if it doesn't exist)
	 */
	public ComponentGroup2<? extends Component> getGroup(Object name) {
		return d_groups.get(name);
	}

	/**Enables or disables a registered component group
	 * @param name the name of the group
	 * @param enabled the value to set
	 */
	public void setGroupEnabled(Object name, boolean enabled) {
		ComponentGroup2<? extends Component> group = d_groups.get(name);
		if(group != null) {
			group.setEnabled(enabled);
		}
	}

	/**Changes the visibility of a registered component group
	 * @param name the name of the group
	 * @param visible the value to set
	 */
	public void setGroupVisible(Object name, boolean visible) {
		ComponentGroup2<? extends Component> group = d_groups.get(name);
		if(group != null) {
			group.setVisible(visible);
		}
	}

	protected void ungroup(Object name) {
		d_groups.remove(name);
		// Back to the shared empty map; group() allocates a new HashMap when needed.
		if(d_groups.isEmpty()) {
			d_groups = Collections.emptyMap();
		}
	}

	private static boolean isModified(Container c) {
		int count = c.getComponentCount();
		for(int i = 0; i < count; i++) {
			Component comp = c.getComponent(i);
			if(comp instanceof Modifiable && ((Modifiable)comp).isModified()) {
				return true;
			}
			if(comp instanceof Container && isModified((Container)comp)) {
				return true;
			}
		}
		return false;
	}

	/**Use {@code guiPanel.validateData(boolean, boolean)} instead
	 * @throws Exception always
	 * @return never returns
	 * @deprecated
	 */
	@Deprecated
	public final boolean validateData() throws Exception {
		throw new Exception("Fail. Epic Fail.");
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		return validateData(this, d_validateOpts, showWarn, allowModify);
	}

	private static boolean validateData(Container c, Map<Component, Integer> options, boolean showWarn, boolean allowModify) {
		int count = c.getComponentCount();
		for(int i = 0; i < count; i++) {
			Component comp = c.getComponent(i);
			// Components with no entry use option 0, which is why setValidateOptions stores
			// nothing for 0.
			int voptions = options.getOrDefault(comp, 0);
			if(guiUtil.shouldValidateChild(comp, voptions)) {
				// A Validateable child validates its own subtree. Only plain containers are
				// walked, and they are checked against this panel's options map.
				if(comp instanceof Validateable) {
					if(!((Validateable)comp).validateData(showWarn, allowModify)) {
						// Stops at the first failure, so later children are neither validated nor
						// able to show warnings.
						return false;
					}
				}
				else if(comp instanceof Container) {
					if(!validateData((Container)comp, options, showWarn, allowModify)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	public void setValidateOptions(Component c, int options) {
		if(options == 0) {
			d_validateOpts.remove(c);
			if(d_validateOpts.isEmpty()) {
				d_validateOpts = Collections.emptyMap();
			}
		}
		else {
			if(d_validateOpts.isEmpty()) {
				d_validateOpts = new IdentityHashMap<>();
			}
			d_validateOpts.put(c, options);
		}
	}

	@Override
	public void setModified(boolean modified) {
		setModified(this, modified);
		// d_comm is touched only after the whole subtree has been updated.
		d_comm.touch(this);
	}

	private static void setModified(Container c, boolean modified) {
		int count = c.getComponentCount();
		for(int i = 0; i < count; i++) {
			Component comp = c.getComponent(i);
			// Unlike isModified, the children of a Modifiable container are not walked here.
			if(comp instanceof Modifiable) {
				((Modifiable)comp).setModified(modified);
			}
			else if(comp instanceof Container) {
				setModified((Container)comp, modified);
			}
		}
	}

	public Comm getComm() {
		return d_comm;
	}

	public WaitCursorMgr getWaitCursorMgr() {
		return d_waitCursorMgr;
	}

	/**Begins a wait cursor through the panel's {@code WaitCursorMgr}, if it has one
	 * @see WaitCursorMgr
	 */
	public void beginWaitCursor() {
		if(d_waitCursorMgr != null) {
			d_waitCursorMgr.beginWaitCursor();
		}
	}

	/**Begins a wait cursor through the panel's {@code WaitCursorMgr}, if it has one
	 * @param delay passed on to the {@code WaitCursorMgr}
	 * @see WaitCursorMgr
	 */
	public void beginWaitCursor(boolean delay) {
		if(d_waitCursorMgr != null) {
			d_waitCursorMgr.beginWaitCursor(delay);
		}
	}

	/**Begins a wait cursor through the panel's {@code WaitCursorMgr}, if it has one
	 * @param delay passed on to the {@code WaitCursorMgr}
	 * @see WaitCursorMgr
	 */
	public void beginWaitCursor(int delay) {
		if(d_waitCursorMgr != null) {
			d_waitCursorMgr.beginWaitCursor(delay);
		}
	}

	/**Ends a wait cursor through the panel's {@code WaitCursorMgr}, if it has one
	 * @see WaitCursorMgr
	 */
	public void endWaitCursor() {
		if(d_waitCursorMgr != null) {
			d_waitCursorMgr.endWaitCursor();
		}
	}

}
