/*
 * A resizable dialog that searches the application's domain objects by type, by visibility and by
 * property comparisons, then lets the user step through the matches or select all of them. The
 * constructor gets the object types and the comparable properties through the IAppCallback, builds
 * the query and results panes, and registers the dialog for domain events. Any change to the type,
 * the visibility option, a property editor or the domain calls updateSearch. updateSearch cancels
 * the running search and starts a background one under a read lock. A result that differs from the
 * last one replaces d_searchResults and resets the Find/Next iterator. The observers are removed
 * when the window closes.
 */
package melvotra.gui.dialogs;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.text.WordUtils;

import melvotra.Intl;
import melvotra.geometry.ConvexHull;
import melvotra.gui.AObjsList;
import melvotra.gui.BackgroundCompute;
import melvotra.gui.IDomainObject;
import melvotra.gui.Mediator;
import melvotra.gui.SearchableComboBox;
import melvotra.gui.TitleSeparator;
import melvotra.gui.framework.property.IDisplayProp;
import melvotra.gui.framework.property.IPropComparisonEd;
import melvotra.gui.framework.property.PropertyDefsFramework;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUtil;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.PropValue;
import melvotra.util.TypedProp;
import melvotra.util.theUtil;

public class FindAdvancedDialog<MedT extends Mediator, ObjT extends IDomainObject<MedT>> extends guiDialog implements Observer, IEventObserver {

	private static final long serialVersionUID = 1L;

	/**
	 * Supplies everything the dialog needs from the host application: the domain, the base object
	 * type that stands for all types, read locking, traversal of the object tree, visibility
	 * tests, property values and editors, category names and the selection actions.
	 */
	public interface IAppCallback<MedT extends Mediator, ObjT extends IDomainObject<MedT>> {
		MedT getDomain();
		Class<ObjT> getObjType();
		IReadLock getReadLock();
		/** Returns a Consumer that selects each object passed to it.
		 * @param description - description of the selection action
		 */
		Consumer<ObjT> selectNext(String description);
		Collection<?> getEntryPointChildren();
		Collection<ObjT> getFlatDescendentsIfComposite(Object path);
		ConvexHull[] getVisibleFloorHulls();
		boolean isVisible(ObjT obj, ConvexHull[] visibleHulls);
		PropValue<?> getPropValWithDetails(ObjT objT, IDisplayProp<?> prop);
		AObjsList<ObjT> makeObjsList(String title, boolean presetSelection, boolean b, Collection<? extends ObjT> objs);
		/**
		 * Selects all the objects in objs.
		 * @param objs Objects to select
		 * @param description - description of the selection action
		 */
		void selectAllSearchResults(List<ObjT> objs, String description);
		IPropComparisonEd<?, ?> getPropertyEditor(Class<?> clazz, IDisplayProp<?> prop, guiPanel propertiesPanel);
		ArrayList<Class<?>> getUnsortedObjTypes();
		PropertyDefsFramework<?,?> getProps(Class<?> clazz);
		String getCategoryName(Class clazz);
	}

	public interface IReadLock {
		void close();
	}

	/**
	 * Adapts the callback's lock to AutoCloseable so the background search can release it with
	 * try-with-resources.
	 */
	private static class ReadLock implements AutoCloseable {
		private final IReadLock d_base;
		private ReadLock(IReadLock base) {
			d_base = base;
		}

		@Override
		public void close() {
			d_base.close();
		}
	}
	/**
	 * Each call gets a new lock from the callback. The caller must close it, which the search does
	 * through try-with-resources.
	 */
	private ReadLock lockRead(MedT domain) {
		return new ReadLock (d_callback.getReadLock());
	}

	private final IAppCallback<MedT, ObjT> d_callback;
	/**
	 * Optional restriction: when it is non-null, only objects contained in it can match. Null
	 * leaves every object reached from the entry points as a candidate.
	 */
	private final Collection<? extends ObjT> d_allowedObjs;
	/**
	 * Category types sorted by name, with the callback's base type inserted first, so the combo
	 * lists "<All>" at the top.
	 */
	private final List<Class<?>> d_objTypes;
	/**
	 * Maps each name shown in the add-property chooser to its property and the classes that
	 * declare it. Names are disambiguated when two properties share one and are kept in
	 * case-insensitive order.
	 */
	private final Map<String, SourcedProp> d_objProps;
	private final SearchableComboBox<Class<?>> d_objTypeCombo;
	private final guiCheckBox d_visibleOnlyCheck;

	private final guiPanel d_propertiesPanel;
	private final JScrollPane d_propertiesScroll;
	/**
	 * One entry per active property filter. The order matches the rows in d_propertiesPanel, and
	 * each remove button captures its index into this list.
	 */
	private final List<PropEditor> d_propEditors;
	private final JButton d_addPropBtn;

	/**
	 * Handle of the latest search, kept so the next updateSearch can cancel it. It is null until
	 * the first search.
	 */
	private BackgroundCompute<List<ObjT>> d_searchCompute;
	private List<ObjT> d_searchResults;
	/**
	 * Find/Next cursor over d_searchResults. It is replaced only when a search returns a different
	 * list.
	 */
	private Iterator<ObjT> d_nextIterator;

	private final AObjsList<ObjT> d_resultsList;
	private final JButton d_findButton;
	private final JButton d_selectAllButton;
	private final guiLabel d_messageLabel;


	/**
	 * A property with every object class that declares it. A filter can match only objects whose
	 * exact runtime class is in types.
	 */
	private record SourcedProp(IDisplayProp<?> prop, Set<Class<?>> types) {}
	private record PropEditor(SourcedProp prop, IPropComparisonEd<?, ?> editor) {}
	private record PropPredicate(SourcedProp prop, BiPredicate<?, ?> predicate) {}

	public FindAdvancedDialog(Window owner, String title, IAppCallback<MedT, ObjT> callback, Collection<? extends ObjT> allowedObjs) {
		super(owner, title, guiDialog.CLOSE); // Calling code should call setVisible(true) exactly once.
		setResizable(true);

		d_callback = callback;
		MedT domain = d_callback.getDomain();

		d_allowedObjs = allowedObjs;

		// Generate object types
		d_objTypes = getObjTypes(d_callback);
		// The base type goes first. The combo shows it as "<All>", and the search filter treats it
		// as no type restriction.
		d_objTypes.addFirst(d_callback.getObjType());

		// Get the properties of all child types that have a comparison editor
		d_objProps = getProperties(d_callback, d_objTypes);

		// Initialize and layout Properties panel
		d_propertiesPanel = new guiPanel(new MigLayout("insets 0 0 0 18"));
		d_propertiesScroll = new JScrollPane(d_propertiesPanel);
		d_propertiesScroll.setBorder(new EmptyBorder(0,0,0,0));
		d_propertiesPanel.setMinimumSize(new Dimension(440, 50));
		d_propertiesScroll.setPreferredSize(new Dimension(440, 160));
		d_propEditors = new ArrayList<>();

		d_addPropBtn = new JButton("+");
		d_addPropBtn.addActionListener(e -> promptAddProperty());
		// Builds the initial panel, which holds only the "+" button because d_propEditors is still
		// empty.
		regeneratePropertiesList();

		d_objTypeCombo = new SearchableComboBox<>(d_objTypes::stream, type -> type != d_callback.getObjType() ? d_callback.getCategoryName(type) : Intl.intl("<All>"));
		d_objTypeCombo.addItemListener(e -> clearPropertiesForType()); // Will also call updateSearch()

		// Search options
		d_visibleOnlyCheck = new guiCheckBox(Intl.intl("Search visible objects only"));
		d_visibleOnlyCheck.addActionListener(e -> updateSearch());

		// Create results area
		d_searchResults = new ArrayList<>();
		d_nextIterator = Collections.emptyIterator();
		d_resultsList = d_callback.makeObjsList(Intl.intl("Select Search Results"), true, false, Collections.emptyList());
		JScrollPane objsScroll = new JScrollPane(d_resultsList);

		d_messageLabel = new guiLabel();
		d_findButton = new JButton("Find/Next");
		d_findButton.addActionListener(e -> findNext());
		d_selectAllButton = new JButton("Select All");
		d_selectAllButton.addActionListener(e -> selectAll());

		// Layout query options (Properties, etc)
		guiPanel queryPanel = new guiPanel(new MigLayout("insets 0"));
		queryPanel.add(new guiLabel(Intl.intl("Object Type:")));
		queryPanel.add(d_objTypeCombo, "wrap");
		queryPanel.add(d_visibleOnlyCheck, "span, wrap");

		queryPanel.add(new TitleSeparator(Intl.intl("Object Properties")), "span, grow, wrap");
		queryPanel.add(d_propertiesScroll, "gapleft 18, span, grow, push, wrap");

		// Layout results (results objects list, etc)
		guiPanel resultsPanel = new guiPanel(new MigLayout("insets 0"));
		resultsPanel.add(new TitleSeparator(Intl.intl("Search Results")), "span, grow, wrap");
		resultsPanel.add(objsScroll, "gapleft 18, span, grow, push, wrap");
		resultsPanel.add(d_messageLabel, "gapleft 18, growx");
		resultsPanel.add(d_findButton);
		resultsPanel.add(d_selectAllButton, "wrap");

		// Split query and results panes
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		split.setTopComponent(queryPanel);
		split.setBottomComponent(resultsPanel);
		getDialogPane().add(split);

		// Domain events rerun the search from here on. The matching removal is in windowClosed, so
		// the dialog keeps receiving events until it is actually closed.
		domain.getEvents().addObserver(this);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				// The results list stops observing when the dialog closes. Showing the dialog a
				// second time with selection linking therefore fails this check when assertions
				// are enabled.
				assert !d_resultsList.isSelectionLinked() || d_resultsList.isObserver() : "FindAdvancedDialog must only be shown once";
			}

			@Override
			public void windowClosed(WindowEvent e) {
				domain.getEvents().removeObserver(FindAdvancedDialog.this);
				if (d_resultsList.isSelectionLinked()) {
					d_resultsList.removeObserver();
				}
			}
		});

		updateSearch();
	}

	@Override
	public void update(Observable o, Object arg) {
		// Notifications from the property editors' comm objects, registered in
		// regeneratePropertiesList, end up here and rerun the search.
		updateSearch();
	}

	@Override
	public void update(Events events) {
		// Domain events reach each property editor first, so the editors refresh their own state
		// before updateSearch reads their predicates.
		for (PropEditor editor : d_propEditors) {
			editor.editor.update(events);
		}
		updateSearch();
	}

	/**
	 * Captures the combo selection, the checkbox state, the editor predicates and the hulls on the
	 * calling thread, so the background task reads no Swing component. The result callback
	 * publishes the matches. The last callback empties the list and shows "Searching...". The
	 * numeric arguments are timing parameters of BackgroundCompute.
	 */
	private void updateSearch() {
		if (d_searchCompute != null) {
			d_searchCompute.cancel();
		}

		final Class<?> searchType = d_objTypeCombo.getSelectedItem();
		final boolean searchVisibleOnly = d_visibleOnlyCheck.isSelected();
		final List<PropPredicate> propPredicates = d_propEditors.stream().map(editor -> new PropPredicate(editor.prop, editor.editor.getPredicate())).toList();
		// Hulls are fetched only when the visible-only option is on. Otherwise an empty array is
		// passed, which the filter never reads because searchVisibleOnly is false.
		final ConvexHull[] visibleFloorHulls = searchVisibleOnly ? d_callback.getVisibleFloorHulls() : new ConvexHull[0];

		// Enqueue a search
		d_searchCompute = BackgroundCompute.start(20L, () -> {
			try (ReadLock lock = lockRead(d_callback.getDomain())) {
				List<ObjT> modelObjs = new ArrayList<>();
				// The candidates are each entry-point child that is itself an ObjT, plus the
				// flattened descendants of composite children.
				for (Object child : d_callback.getEntryPointChildren()) {
					// Lets cancel() stop the task between children here and between objects in the
					// filter loop.
					theUtil.throwIfInterrupted();
					if (d_callback.getObjType().isInstance(child)) {
						modelObjs.add((ObjT)child);
					}
					modelObjs.addAll(d_callback.getFlatDescendentsIfComposite(child));
				}

				Predicate<ObjT> filter = obj -> {
					if (d_allowedObjs != null && !d_allowedObjs.contains(obj)) {
						return false;
					}

					// Choosing the base type means all types. Any other choice requires the exact
					// runtime class, so subclasses of the chosen type do not match.
					if (searchType != d_callback.getObjType() && obj.getClass() != searchType) {
						return false;
					}

					if (searchVisibleOnly && !d_callback.isVisible(obj, visibleFloorHulls)) {
						return false;
					}

					// Every property filter must pass. An object fails if its class does not
					// declare the property or if its value is empty. For example, with two filters
					// where the object's class declares only the first, the object is rejected at
					// the second.
					for (PropPredicate pred : propPredicates) {
						if (pred.prop.types.contains(obj.getClass())) {
							PropValue<?> val = d_callback.getPropValWithDetails(obj, pred.prop.prop);
							if (val.isEmpty()) {
								return false;
							}
							// The raw cast lets the predicate receive the object and the unwrapped
							// value. The editor that built the predicate fixes which value type it
							// expects.
							if (!((BiPredicate)pred.predicate).test(obj, val.get())) {
								return false;
							}
						}
						else {
							return false;
						}
					}

					return true;
				};

				ArrayList<ObjT> resultsObjs = new ArrayList<>();
				for (ObjT obj : modelObjs) {
					theUtil.throwIfInterrupted();
					if (filter.test(obj)) {
						resultsObjs.add(obj);
					}
				}
				return resultsObjs;
			}
		},
		results -> {
			// List.equals compares elements in order. When a rerun returns the same matches, the
			// user's Find/Next position is kept.
			if (!results.equals(d_searchResults)) {
				d_searchResults = results;
				d_nextIterator = results.iterator();
			}
			d_resultsList.setObjects(results);
			d_messageLabel.setText(String.format(Intl.intl("%d Results"), results.size()));
		},
		500L,
		() -> {
			d_resultsList.setObjects(Collections.emptyList());
			d_messageLabel.setText(Intl.intl("Searching..."));
		});
	}

	/**
	 * Selects one match per press. When the iterator is used up and results exist, it restarts at
	 * the first match and shows "Search Wrapped". With no results the press does nothing.
	 */
	private void findNext() {
		var selectNext = d_callback.selectNext(Intl.intl("Find Next"));
		if (d_nextIterator != null && d_nextIterator.hasNext()) {
			selectNext.accept(d_nextIterator.next());
			d_messageLabel.setText(String.format(Intl.intl("%d Results"), d_searchResults.size()));
		}
		else if (!d_searchResults.isEmpty()) {
			d_nextIterator = d_searchResults.iterator();
			selectNext.accept(d_nextIterator.next());
			d_messageLabel.setText(String.format(Intl.intl("Search Wrapped")));
		}
	}

	private void selectAll() {
		// Selects the whole current result list as a single action, labelled "Find All".
		d_callback.selectAllSearchResults(d_searchResults, Intl.intl("Find All"));
		d_messageLabel.setText(String.format(Intl.intl("%d Results"), d_searchResults.size()));
	}

	/**
	 * Rebuilds every row from d_propEditors: a remove button, a label built from the name and an
	 * HTML description, and the editor's UI. The "+" button is added last.
	 */
	private void regeneratePropertiesList() {
		d_propertiesPanel.removeAll();
		for (int i = 0; i < d_propEditors.size(); ++i) {
			PropEditor propEditor = d_propEditors.get(i);

			String desc = propEditor.prop.prop.getDisplayDesc();
			String name = propEditor.prop.prop.getDisplayName();
			// Index 6 is just after the opening "<html>" tag, so the bold name leads the existing
			// HTML body. For example, "<html>Width" becomes "<html><b>Name</b><br>Width". Plain
			// descriptions are wrapped in a new html element instead.
			if (desc.startsWith("<html>")) {
				desc = new StringBuilder(desc).insert(6, "<b>" + name + "</b><br>").toString();
			}
			else {
				desc = "<html><b>" + name + "</b><br>" + desc + "</html>";
			}

			// The label text is the display name wrapped at 30 columns.
			JLabel propNameLbl = guiUtil.lblProp(WordUtils.wrap(propEditor.prop.prop.getDisplayName(), 30), desc);

			guiPanel editUi = propEditor.editor.getUi();

			JButton removeButton = new JButton("-");
			// The captured index stays valid because every removal rebuilds all rows, which
			// reassigns the indices.
			int removeI = i;
			removeButton.addActionListener(e -> {
				PropEditor editor = d_propEditors.get(removeI);
				d_propEditors.remove(removeI);
				cleanRemovePropEditor(editor);
				regeneratePropertiesList();
				updateSearch();
			});

			// Changes made in the editor notify update(Observable, Object), which reruns the
			// search.
			propEditor.editor.getComm().addObserver(this);

			d_propertiesPanel.add(removeButton, "newline");
			d_propertiesPanel.add(propNameLbl);
			d_propertiesPanel.add(editUi, "growx, pushx, wrap, spany 2, top");
		}
		// The "+" button always sits on its own line after the last row.
		d_propertiesPanel.add(d_addPropBtn, "newline");

		// The d_propertiesPanel container resizes when its children are added/removed, but its container won't be notified
		// Manually revalidate the container to update its layout
		d_propertiesPanel.revalidate();

		// Same thing: d_propertiesPanel is in a scroller which won't resize when content is removed
		d_propertiesScroll.revalidate();
	}

	/**
	 * Detaches the dialog from the editor's notifications and hides its UI. The caller must also
	 * drop the editor from d_propEditors and rebuild the panel.
	 */
	private void cleanRemovePropEditor(PropEditor editor) {
		editor.editor.getComm().deleteObserver(this);
		editor.editor.getUi().setVisible(false);
	}

	/**
	 * On a type change, drops the filters whose property the new type does not declare, so the
	 * filters that remain can still match. With "<All>" or no selection, all filters are kept.
	 */
	private void clearPropertiesForType() {
		// Remove properties that are not supported by the new type
		Class<?> selectedType = d_objTypeCombo.getSelectedItem();
		if (selectedType != null && selectedType != d_callback.getObjType()) {
			Iterator<PropEditor> editorIterator = d_propEditors.iterator();
			while (editorIterator.hasNext()) {
				PropEditor editor = editorIterator.next();
				if (!editor.prop.types.contains(selectedType)) {
					editorIterator.remove();
					cleanRemovePropEditor(editor);
				}
			}
			regeneratePropertiesList();
		}
		updateSearch();
	}

	private void promptAddProperty() {
		guiDialog propChoiceDlg = new guiDialog(this, Intl.intl("Add Search Property"), guiDialog.OK | guiDialog.CANCEL);
		// The chooser offers every property when "<All>" is selected, and otherwise only those
		// declared by the selected type. Each entry is labelled by its map key.
		var propCombo = new SearchableComboBox<Map.Entry<String, SourcedProp>>(() -> d_objProps.entrySet().stream().filter(
				(entry) -> {
					return d_objTypeCombo.getSelectedItem() == d_callback.getObjType() || entry.getValue().types.contains(d_objTypeCombo.getSelectedItem());
				}),
				Map.Entry::getKey);

		guiPanel dlgPanel = propChoiceDlg.getDialogPane();
		dlgPanel.setLayout(new MigLayout("insets 0"));
		dlgPanel.add(new guiLabel(Intl.intl("Select a property to search by:")), "wrap");
		dlgPanel.add(propCombo, "wrap");

		int choice = propChoiceDlg.doModal();
		if (choice == guiDialog.OK) {
			SourcedProp prop = propCombo.getSelectedItem().getValue();
			// The editor is created for one declaring type taken from the set. Its predicate is
			// then applied to objects of every type in that set.
			IPropComparisonEd<?, ?> editor = d_callback.getPropertyEditor(prop.types.iterator().next(), prop.prop, d_propertiesPanel);

			d_propEditors.add(new PropEditor(prop, editor));
			regeneratePropertiesList();
			updateSearch();
		}
	}

	/**
	 * Sorts the list the callback returned in place, by category name and ignoring case, and
	 * returns that same list instance.
	 */
	static <MedT extends Mediator, ObjT extends IDomainObject<MedT>> List<Class<?>> getObjTypes(IAppCallback<MedT, ObjT> callback) {
		ArrayList<Class<?>> objTypes = callback.getUnsortedObjTypes();
		objTypes.sort((a, b) -> callback.getCategoryName(a).compareToIgnoreCase(callback.getCategoryName(b)));
		return objTypes;
	}

	/**
	 * propSources is keyed by property key and pairs the first IDisplayProp seen with the classes
	 * that declare it. propNameCounts counts the distinct keys behind each display name, which
	 * reveals names shared by different properties.
	 */
	record PropInfo(HashMap<Object, Pair<IDisplayProp<?>, IdentityHashSet<Class<?>>>> propSources, HashMap<String, Integer> propNameCounts) {}

	static <MedT extends Mediator, ObjT extends IDomainObject<MedT>> PropInfo getPropInfo(IAppCallback<MedT, ObjT> callback, Collection<Class<?>> objTypes) {
		HashMap<Object, Pair<IDisplayProp<?>, IdentityHashSet<Class<?>>>> propSources = new HashMap<>();
		HashMap<String, Integer> propNameCounts = new HashMap<>();
		for (Class<?> type : objTypes) {
			// The base type stands for all types and gets no entry of its own.
			if (type == callback.getObjType()) {
				// Skip the base object type itself
				continue;
			}

			//Add all of the property defs to create the composite
			PropertyDefsFramework<?, ?> defs = callback.getProps(type);
			if (defs == null) {
				continue;
			}

			for(TypedProp<?> typedProp : defs.props()) {
				// Only display properties that have a comparison editor can be searched.
				if (typedProp instanceof IDisplayProp<?> displayProp &&
					defs.getAttrComparisonEditor(typedProp) != null) {
					propSources.compute(displayProp.getKey(), (newKey, val) -> {
						// The first time a key is seen, the property is recorded and its display
						// name is counted once. Later types with the same key only add themselves.
						// For example, a key declared by types A and B yields one entry with types
						// {A, B} and a name count of 1.
						if (val == null) {
							val = new Pair<>(displayProp, new IdentityHashSet<>());
							propNameCounts.merge(displayProp.getDisplayName(), 1, Integer::sum);
						}
						val.v2.add(type);
						return val;
					});
				}
			}
		}
		return new PropInfo(propSources, propNameCounts);
	}

	/**
	 * Builds the chooser map. Display names shared by different keys get their declaring
	 * categories appended, so two distinct "Height" properties become "Height (Cat1)" and "Height
	 * (Cat2, Cat3)". The pairs are then sorted ignoring case and put into a LinkedHashMap to keep
	 * that order.
	 */
	private static <MedT extends Mediator, ObjT extends IDomainObject<MedT>> LinkedHashMap<String, SourcedProp> getProperties(IAppCallback<MedT, ObjT> callback, Collection<Class<?>> objTypes) {
		PropInfo propInfo = getPropInfo(callback, objTypes);
		HashMap<Object, Pair<IDisplayProp<?>, IdentityHashSet<Class<?>>>> propSources = propInfo.propSources;
		HashMap<String, Integer> propNameCounts = propInfo.propNameCounts;

		ArrayList<Pair<String, SourcedProp>> finalProps = new ArrayList<>(propSources.size());
		for (var entry : propSources.entrySet()) {
			var propName = entry.getValue().v1.getDisplayName();
			var disambiguatedPropName = propName;
			// The default of 1 leaves a name that is missing from the counts without a suffix.
			if (propNameCounts.getOrDefault(propName, 1) > 1) {
				// Category names are joined in the iteration order of the type set.
				var propObjTypes = entry.getValue().v2.stream().map(defs -> callback.getCategoryName(defs)).collect(Collectors.joining(", "));
				disambiguatedPropName = String.format(Intl.intl("%1$s (%2$s)"), propName, propObjTypes);
			}
			finalProps.add(new Pair<>(disambiguatedPropName, new SourcedProp(entry.getValue().v1, entry.getValue().v2)));
		}

		finalProps.sort((a, b) -> a.v1.compareToIgnoreCase(b.v1));
		LinkedHashMap<String, SourcedProp> propsByName = new LinkedHashMap<>(finalProps.size());
		for (var pair : finalProps) {
			propsByName.put(pair.v1, pair.v2);
		}
		return propsByName;
	}
}
