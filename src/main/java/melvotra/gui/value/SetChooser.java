/*
 * Shows the current selection as an HTML link label. Clicking the label runs edit, which opens a
 * BooleanListDlg over the available objects from the ObjSource and stores the chosen set. The
 * available list is rebuilt on construction, before each edit, on a source change, and on Mediator
 * events that affect the source type. Each rebuild drops selected objects that are no longer
 * available. The set type follows the source: identity-based when identityHashes is true,
 * equality-based otherwise.
 */
package melvotra.gui.value;

import java.awt.FontMetrics;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.JEditorPane;

import melvotra.Intl;
import melvotra.gui.GridBagHelper;
import melvotra.gui.Mediator;
import melvotra.gui.framework.ObjSource;
import melvotra.gui.guiDialog;
import melvotra.gui.guiUtil;
import melvotra.util.Events;
import melvotra.util.Filters;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashSet;

/**
 * Object that displays as a link-like text box. Clicking edit opens a dialog where objects
 * can be selected and/or deselected by a user
 */
public class SetChooser<T> extends AValEditor<Set<T>> implements IEventObserver {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Past this count of available objects, a non-empty selection makes the dialog open in its
	 * selection-shown mode; for example 11 objects with one selected gives true, while 10 objects
	 * give false.
	 */
	private static final int SHOW_SEL_CROSSOVER = 10;
	
	private final Mediator d_data;
	
	private final JEditorPane d_editor;
	private final String d_desc;
	private final String d_emptyDesc;
	
	private ObjSource<T> d_source;
	private final Map<Integer,String> d_buttonLabels = new HashMap<>();
	
	private List<T> d_availObjs; //current list of all available objects. Recalculated on each update from Mediator
	private int d_options;
	
	public SetChooser(Mediator md, String desc, String emptyDesc, int options, ObjSource<T> source) {
		// Unchecked cast, because Set<T>.class cannot be written.
		super((Class<Set<T>>) (Class) Set.class);
		
		d_data = md;
		
		d_desc = desc;
		d_emptyDesc = emptyDesc;
		d_options = options;
		d_source = source;

		// Clicking the label opens the edit dialog.
		d_editor = guiUtil.getHtmlLabel("", e -> edit());
		
		final GridBagHelper gb = new GridBagHelper(this);
		gb.addRow(d_editor, 1.0);
		gb.finalizeRows();

		d_data.getEvents().addObserver(this);

		// d_availObjs must be filled before setValue, since updateDesc reads it.
		updateAvailable();
		setValue(Collections.<T>emptySet());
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
		gb.add(this, 1.0);	
	}

	/**
	 * A null label removes the override, and the dialog's own text is then used.
	 */
	public void setButtonLabel(int button, String label) {
		if (label!=null) {
			d_buttonLabels.put(button, label);
		} else {
			d_buttonLabels.remove(button);
		}
	}
	
	public String getButtonLabel(int button) {
		return d_buttonLabels.get(button);
	}
	
	public boolean edit() {
		final Window parent = guiUtil.getWindow(this);
		
		// Refreshes the list so the dialog offers the objects that exist now.
		updateAvailable();
    boolean showSelDef = (d_availObjs.size() > SHOW_SEL_CROSSOVER)
			  && getValue() != null && !getValue().isEmpty();

		final BooleanListDlg<T> dlg = new BooleanListDlg<>(parent, d_desc, d_desc, null, d_options, showSelDef, d_source.format(), d_source.identityHashes());
		applyButtonLabels(dlg);

    dlg.setAvailObjs(d_availObjs);
		dlg.setObjectSelectionState(getValue());
		
		if (dlg.doModal()!=guiDialog.OK) {
			// Cancel fires "edit" as true to false, and OK fires it as false to true.
			firePropertyChange("edit", true, false);
			return false;
		}

		setValue(dlg.getSelectedObjs(d_source.type()));

		firePropertyChange("edit", false, true);
		
		return true;
	}
	
	protected void applyButtonLabels(guiDialog dlg) {
		// Keys are dialog button ids; every stored label overwrites that button's text.
		d_buttonLabels.forEach((i, lbl) -> dlg.getButton(i).setText(lbl));
	}
	
	@Override
	public void update(Events events) {
		// Only events affecting the source's type trigger a rebuild.
		if (!events.isAffected(d_source.type()))
			return;
		updateAvailable();
	}
	
	/**
	 * Helper to update list of all available objects
	 */
	protected void updateAvailable() {
		d_availObjs = getAllAvailableObjs();
		
		Set<T> objs = getValue();
		// Filters a copy and skips null or empty selections; for example a selection of {a, b}
		// with available [a, c] becomes {a}.
		if (objs!=null && !(objs.isEmpty())) {
			objs = newSet(objs);
			objs.retainAll(d_availObjs);
			setValue(objs);
		}
		
		updateDesc();
	}
	
	/**
	 * All available objects that can be selected.
	 */
	protected List<T> getAllAvailableObjs() {
		return d_source.getObjs().get()
				.collect(Collectors.<T>toList());
	}

	/**
	 * Change the source of objects appearing in the list
	 */
	public void setSource(ObjSource<T> source) {
		// Setting an equal source does nothing and does not rebuild.
		if (d_source.equals(source))
			return;
		
		d_source = source;
		updateAvailable();
	}

	public ObjSource<T> getSource() {
		return d_source;
	}
	
	/**
	 * set whether or not the "Any" option can be selected (empty set = Any)
	 */
	public void setAnyAllowed(boolean anyAllowed)	{
		// option bit 4: empty selection means "any"
		if (anyAllowed)
			d_options |= BooleanListDlg.OPT_ALLOW_ANY;
		else
			d_options &= ~BooleanListDlg.OPT_ALLOW_ANY;
			
		// The empty-selection text depends on this flag, so the label is redrawn.
		updateDesc();
	}
	
	/**
	 * Sets objects currently selected
	 */
	public void setObjs(Set<T> objs) {
		setValue(objs);
		// Marks the editor unmodified after the programmatic set.
		setModified(false);
	}

	@Override
	protected void loadValue(Set<T> value) {
		// The value itself is held by the base class; this only redraws the label.
		updateDesc();
	}

	@Override
	protected Set<T> saveValue(Mediator mediator) {
		return getValue();
	}

	public void setUnselectedObjs(Set<T> objs) {
		// Selects every available object not in objs; for example available [a, b, c] with objs
		// {b} gives {a, c}.
		setValue(invert(objs));
	}
	
	public Set<T> getObjs() {
		return getValue();
	}
	
	public Set<T> getUnselectedObjs() {
		return invert(getValue());
	}
		
	private Set<T> invert(Set<T> objs) {
		// A null (mixed) selection stays null instead of being inverted.
		if (objs == null) {
			return null;
		}
		
		return d_availObjs.stream()
				.filter(Filters.<T>reject(objs))
				.collect(Collectors.<T, Set<T>>toCollection(()->newSet(null)));
	}


	private Set<T> newSet(Collection<T> optInit) {
		return
				d_source.identityHashes()
				? (optInit!=null ? new LinkedIdentityHashSet<>(optInit) : new LinkedIdentityHashSet<>())
				: (optInit != null ? new LinkedHashSet<>(optInit) : new LinkedHashSet<>());
	}
			
	protected boolean getOption(int option) {
		// All bits of the option must be set, not just one.
		return ((d_options & option)==option);
	}
	
	/**
	 * Updates the displayed link text and tooltip from the current selection
	 */
	protected void updateDesc() {
		String desc = null;
		
		Set<T> val = getValue();
		if (val == null) {
			desc = Intl.intl("[mixed]");
		
		} else if (val.isEmpty()) {
			// An empty selection reads as any when OPT_ALLOW_ANY is set, otherwise as the caller's
			// empty text.
			String emptyDesc = (getOption(BooleanListDlg.OPT_ALLOW_ANY)) ? Intl.intl("any") : d_emptyDesc;
			desc = "[" + emptyDesc + "]";
			
		} else if (allSelected(val) && val.size()>1) {
			desc = Intl.intl("[All]");
			
		} else { 		
			final List<T> objs = new ArrayList<>(val);
			final Function<T, String> formatter = obj -> d_source.format().apply(obj, false);
			
      // Names are sorted case-insensitively, so the label does not depend on the set's order.
      Collections.sort(objs, (o1, o2) -> formatter.apply(o1).compareToIgnoreCase(formatter.apply(o2)));

      StringBuffer descBuffer = new StringBuffer();
			for (T obj : objs) {
				if (!descBuffer.isEmpty())
					descBuffer.append("; ");
				descBuffer.append(formatter.apply(obj));
			}
			
			desc = descBuffer.toString();
			
		}
		
		final FontMetrics fm = d_editor.getFontMetrics(d_editor.getFont());
		// The full text is kept for the tooltip whenever shortening changed it.
		String displayDesc = guiUtil.shorten(desc, 100, fm);
		boolean isShortened = !displayDesc.equals(desc);
		
		// Link markup appears only when something can be chosen, so an empty source shows plain
		// text.
		if (!d_availObjs.isEmpty())
			displayDesc = "<html><a href=\"blank\">" + guiUtil.escapeHTML(displayDesc) + "</a></html>";
		d_editor.setText(displayDesc);
		
		if (isShortened)
			d_editor.setToolTipText(desc);
		else
			d_editor.setToolTipText(null);	
	}


	private boolean allSelected(Set<T> vals) {	
		// Counts are compared against a fresh fetch from the source, not against d_availObjs.
		return vals.size() == getAllAvailableObjs().size();
	}
	
}
