package melvotra.gui.framework;

import static melvotra.Intl.intl;
import static melvotra.gui.guiUtil.escapeHTML;
import static melvotra.util.Predicates.alwaysTrue;
import static melvotra.util.Sets.fromArrayIHS;
import static melvotra.util.theUtil.filter;
import static melvotra.util.theUtil.map;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent.EventType;

import melvotra.dependencies.DLink;
import melvotra.dependencies.DepSnapshot;
import melvotra.dependencies.Dependency;
import melvotra.dependencies.IDirectDependent;
import melvotra.gui.Application;
import melvotra.gui.GridBagHelper;
import melvotra.gui.HTMLLabel;
import melvotra.gui.IDomainObject;
import melvotra.gui.Mediator;
import melvotra.gui.WarningDlg;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.io.TeciLogging;
import melvotra.util.CancelledException;
import melvotra.util.IFilteredCollection;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Nullable;
import melvotra.util.Pair;
import melvotra.util.TriFunction;
import melvotra.util.Warning;
import melvotra.util.WarningReport;

/**
 * This class manages deletion of domain objects from the model in which other
 * objects may depend upon the objects to delete. Most code should call 
 * uiDelete(), which will display a confirmation dialog to the user, if any
 * related objects exist. External code can also learn some information about
 * what will be deleted and finish the deletion on its own by calling
 * startUiDelete().
 * 
 * If deleting objects in headless code, call headlessDelete(). This requires
 * either all references to the object be Dependencies or for the object to
 * not be referenced elsewhere in the model. Also see getHeadlessCallback(),
 * which can be overridden for more advanced replacement behavior, if 
 * desired.
 * 
 * In order to support delete operations, an implementation of IAppCallback
 * must be provided to specify how the domain model is structured.
 *
 */
public class Deletion<MedT extends Mediator, ObjT extends IDomainObject<MedT>> 
{
	private static final Logger LOGGER = Logger.getLogger(Deletion.class.getSimpleName());
	
	public static enum DelStatus
	{
		SUCCESS,
		
		/** The objects couldn't be deleted for some reason other than a failure. */
		NOT_DELETED, 
		
		/** The deletion failed with an unrecoverable error. */
		DEL_FAILED,
		
		/** The user cancelled, such as during assigning replacements. */
		CANCELLED,
	}
	
	
	/**
	 * This defines the set of callbacks required for a Deletion object.
	 */
	public static interface IAppCallback<MedT extends Mediator, ObjT extends IDomainObject<MedT>>
	{
		/**
		 * Get the domain mediator in which to analyze and delete objects.
		 */
		public MedT getDomain();
		
		/**
		 * Take a snapshot, analyzing the domain for dependency links.
		 */
		public DepSnapshot<MedT> takeDependencySnapshot();
		
		/**
		 * Get the concrete base type of all objects being deleted.
		 */
		public Class<ObjT> getObjType();
		
		/**
		 * Test whether the given object is a group of objects or a non-group
		 * object.
		 */
		public boolean isGroup(Object obj);
		
		
		/**
		 * Get the root object of the given object, whether the object itself
		 * if it is the root, or the topmost ancestor.
		 */
		public Object getRoot(ObjT obj);
		
		/**
		 * Get the parent group, or null if none.
		 */
		public ObjT getParent(Object obj);
		
		/**
		 * Get the number of immediate children of the given object.
		 */
		public int getNumChildren(Object obj);
		
		/**
		 * Get a collection of the object's immediate child objects, which
		 * may be empty, but must not be null.
		 */
		public Collection<? extends ObjT> getChildren(ObjT obj);
		
		/**
		 * Get a description of the object, appropriate for display to the end
		 * user.
		 */
		public String getDisplayName(ObjT obj);
		
		/**
		 * Test whether the deletion of the object is undoable.
		 */
		public boolean isDeletionUndoable(ObjT obj);
		
		/**
		 * Test whether the given object should be deleted when all of its
		 * children are deleted.
		 */
		public boolean isAutoDeleteGroup(ObjT obj);
		
		/**
		 * Get a flattened collection of all non-group objects in the given
		 * object(s).
		 */
		public Collection<? extends ObjT> flatten(Collection<?> objs);
		
		/**
		 * Analog of flatten(Collection) for a single object.
		 */
		public default Collection<? extends ObjT> flatten(Object obj)
		{
			return flatten(Collections.singleton(obj));
		}
		
		/**
		 * Get the Comparator to use when sorting the list of objects, if 
		 * necessary (e.g. when prompting to replace objects with one another.)
		 */
		public <T extends ObjT> Comparator<T> getSorter(Collection<? extends T> objs);
		
		/**
		 * Get a flattened collection of all objects of the given type in
		 * the given object.
		 */
		public <T> Collection<? extends T> flatten(Collection<?> objs,
			Class<T> type);
		
		/**
		 * Analog of flatten(Collection,Class) for a single object.
		 */
		public default <T> Collection<? extends T> flatten(Object obj, 
			Class<T> type)
		{
			return flatten(Collections.singleton(obj), type);
		}
		
		/**
		 * Get the localized name of the category to which the given object
		 * belongs.
		 */
		public String getCategoryName(ObjT obj);
		
		/**
		 * Get the localized error message associated with the given object if
		 * an unrecoverable error would occur if replacements can not be 
		 * provided for it by the end-user, or null if the object can be 
		 * deleted.
		 */
		public Exception getDeletionError(Object obj);
		
		/**
		 * Test whether the requested object (or any of its descendants) can be
		 * deleted.
		 */
		public default boolean canDelete(Object obj)
		{
			return getDeletionError(obj) == null;
		}

		/**
		 * Get the top-level domain base class, which represents the minimum
		 * class (or interface) which must exist in the domain model, and by
		 * extension, is expected to exist in an external representation of
		 * it. If a dependency on the object exists, which is the only
		 * member of its type remaining, it cannot be deleted or replaced.
		 */
		public <T> Class<? super T> getDomainRequiredType(T obj);
		
		/**
		 * Get a filter for objects used to decide whether to show the object
		 * to the user in replacement dialogs.
		 */
		public Predicate<? super ObjT> getUiDependentObjFilter();

		/**
		 * Show the requested list of objects in a UI dialog.
		 * 
		 * @param parent The parent window.
		 * @param title The display title.
		 * @param objs The collection of objects to show.
		 */
		public void showObjects(Window parent, String title, 
			Collection<? extends ObjT> objs);
		
		/**
		 * Create a guiComboBox from the provided list of objects and the
		 * string to display for a null entry.
		 */
		public <T extends ObjT> guiComboBox<ObjT> newComboBox(List<T> items, 
			String newName);
		
		/**
		 * Gather objects which should be added during a delete.
		 */
		public Collection<? extends ObjT> gatherAddObjs(
			DelInfo<MedT,ObjT> delInfo) 
			throws CancelledException;
		
		/**
		 * Perform the requested set of deletions, replacements, add objects,
		 * and update dependent objects accordingly. 
		 */
		public void performDelete(Collection<? extends ObjT> selection, 
			DelInfo<MedT,ObjT> delInfo, Collection<? extends ObjT> addObjs, 
			boolean undoable);
		
		/**
		 * Perform the requested set of deletions, replacements, add objects,
		 * and update dependent objects accordingly. Used as a convenience for
		 * performing a delete from headless code.
		 */
		public void delete(DelInfo<MedT,ObjT> delInfo);
	}
	
	
	
	private final IAppCallback<MedT,ObjT> d_callback;
	
	public Deletion(IAppCallback<MedT,ObjT> callback)
	{
		d_callback = callback;
	}
	
	/**
	 * Interprets the provided selection of objects and presents the UI needed
	 * to assist the user in choosing replacement objects, then performs the
	 * deletion if the result is a success.
	 * 
	 * @param app The application whose active frame parents any UI shown to
	 * 		assist with the deletion.
	 * @param explicitSelObjs The objects which the user has explicitly
	 * 		requested to remove. 
	 * @param confirmDel True if the end-user has explicitly requested 
	 * 		verification, even if the operation is undoable.
	 * 
	 * @return The status of the deletion.
	 */
	public DelStatus uiDelete(
		Application app,
		Collection<? extends ObjT> explicitSelObjs, 
		boolean confirmDel)
	{
		Pair<DelStatus,Runnable> result = startUiDelete(
			app, explicitSelObjs, confirmDel);
		// v2 is null for every status except SUCCESS, so it is run only then.
		if(result.v1 != DelStatus.SUCCESS)
			return result.v1;
		
		result.v2.run();
		return result.v1;
	}
	
	/**
	 * One instance serves a single deletion, so the caches and remembered choices below last only
	 * that long.
	 */
	private class UiCallback implements ICallback<MedT,ObjT>
	{
		
		private final Application app;
		private final boolean confirmDel;
		
		private UiCallback(Application app, boolean confirmDel)
		{
			this.app = app;
			this.confirmDel = confirmDel;
		}
		
		
		private boolean firstCycle = true;
		
		@Override
		public boolean confirmDelete(Collection<? extends ObjT> objs) 
		{
			// Only the first pass prompts. Later passes, which hold incidental deletions, are
			// confirmed without asking.
			if(!firstCycle)
				return true;
			
			firstCycle = false;
			
			// Count the number of selected objects and all direct children.
			// This will miss implicitly deleted objects.
			int selCount = objs.size();
			// For example, selecting one group with 3 children and one childless object gives 2 +
			// 3 = 5. That becomes 4 after the group itself is subtracted below, with 1 group.
			for(Object sel : objs)
				selCount += d_callback.getNumChildren(sel);
			
			// Count selected groups, but don't display them twice.
			int selGroupCount = 0;
			for(Object obj : objs)
			{
				if(d_callback.isGroup(obj))
				{
					selCount--;
					selGroupCount++;
				}
			}
			
			boolean undoable = isDelUndoable(objs);
			// The dialog appears when the user asked for confirmation, or when any flattened
			// object's deletion can't be undone.
			if(confirmDel || !undoable)
			{
				// Ask the user to confirm the removal.
				String selGroupStr = 
					(selGroupCount == 1) ? intl("1 group") :
					String.format(intl("%d groups"), selGroupCount);
				String msg = (selCount == 1) ?
					String.format(intl("Are you sure you want to remove 1 object (%s)?"), selGroupStr) :
					String.format(intl("Are you sure you want to remove %1$d objects (%2$s)?"), selCount, selGroupStr);
				
				if(!undoable)
				{
					String note = intl("<b>NOTE:</b> This operation cannot be undone.");
					msg += "<br>" + note;
				}
				
				msg = "<html>" + msg + "</html>";
				int option = JOptionPane.showConfirmDialog(app.getActiveFrame(),  
					msg, intl("Remove?"), 
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				// In JOptionPane, YES_OPTION and OK_OPTION share a value, so Yes passes; No or
				// closing the dialog declines.
				if(option != JOptionPane.OK_OPTION)
					return false;
			}
			
			return true;
		}
		
		
		
		/**
		 * This holds the flattened contents per root. They are shared across cache keys and across
		 * objects to replace.
		 */
		private final Map<Object,LinkedIdentityHashSet<ObjT>> flattenedRootsCache = new IdentityHashMap<>();
		/**
		 * A hit needs the same root, equal type and filter sets, and the same null rule. Filters
		 * compare by their own equals.
		 */
		private record ReplacementCacheKey(Object root, Set<Class> allowedTypes, Set<Predicate> replacementFilters, boolean allowsNull) {}
		private final Map<ReplacementCacheKey,Set<ObjT>> replacementCache = new HashMap<>();
		
		@SuppressWarnings({"unchecked", "rawtypes"})
		@Override
		public <T extends ObjT, SrcT extends IDirectDependent<MedT>> Set<? super T> getPotentialReplacements(
			MedT md,
			T objToReplace, 
			Collection<Dependency<MedT,SrcT,?,? super ObjT>> dependents,
			Predicate<? super ObjT> isMarkedForDeletion) 
		{
			Object root = d_callback.getRoot(objToReplace);
			assert root != null;
			
			// Figure out the valid replacements.  Several factors determine
			// whether a replacement is allowed:
			// 1) The dependencies' refType field
			// 2) The dependencies' replacement filters
			// 3) Whether the dependency requires non-null types
			// 4) Whether the objToReplace would be the only remaining type 
			//    of object in the model required by the application itself.
			
			// To account for (1) and (2), we need to know the types and 
			// replacement filters of all remaining referencing objects.  We 
			// add each of these to a set, and choose replacements according 
			// to the common subset.
			Set<Class> allowedTypes = new HashSet<>();
			Set<Predicate> replacementFilters = new HashSet<>();
			
			// Null is initially allowed unless a required, null dependency is found.
			boolean allowsNull = true;
			
			for(Dependency<MedT,SrcT,?,? super ObjT> dep : dependents)
			{
				// A dependency without a callback is assumed to not support
				// replacements.  If there are no dependencies providing a 
				// callback and allowing replacement, no replacement is allowed
				// -- not even null.
				if(dep.callback == null || !dep.supportsReplacement())
					continue;
				
				if(dep.callback.link() == DLink.REQUIRED)
					allowsNull = false;
				
				allowedTypes.add(dep.callback.refType());
				if(dep.callback.getReplFilter() != null)
				{
					Predicate<? super ObjT> filter = 
						dep.callback.getReplFilter().getReplacementFilter(md, dep.source);
					// Filters that accept everything are left out, so they neither narrow the
					// result nor split cache keys.
					if(!alwaysTrue(filter))
						replacementFilters.add(filter);
				}
			}
			
			
			// Calculate the possible replacements based on the above criteria,
			// then filter out objToReplace and anything which is marked for
			// deletion.
			Set<ObjT> replacements = replacementCache.computeIfAbsent(
				new ReplacementCacheKey(root, allowedTypes, replacementFilters, allowsNull), 
				(key)->
				{
					// Gather a flattened list of objects in the root.  For
					// speedup, cache this for multiple objToReplace.  It's
					// very possible for this list to be large.
					Set<ObjT> availableReplacements = flattenedRootsCache.computeIfAbsent(
						key.root, 
						(r)->new LinkedIdentityHashSet<>(
							d_callback.flatten(r))).clone();
					
					// Accommodate null replacements.
					if(key.allowsNull)
						availableReplacements.add(null);
					
					// Remove any types based solely on the dependencies' refType values.
					for(Class type : key.allowedTypes)
					{
						// The cached flattening is shared with other keys, so the removals must
						// work on the clone. Each type removes its non-instances, so survivors are
						// instances of every allowed type. Null survives both the type and the
						// filter checks.
						availableReplacements.removeIf((o)->o != null && !type.isInstance(o));
						if(availableReplacements.isEmpty())
							break;
					}
					
					// If there are any remaining objects, test the replacement filters.
					if(!availableReplacements.isEmpty())
					{
						for(Predicate filter : key.replacementFilters)
						{
							availableReplacements.removeIf((o)->o != null && !filter.test(o));
							if(availableReplacements.isEmpty())
								break;
						}
					}
					
					return availableReplacements;
				});
			
			// objToReplace and the marked set vary per call, so they are excluded after the cache
			// lookup. Null passes both tests.
			return filter(
				replacements, 
				(r)->(r != objToReplace) && !isMarkedForDeletion.test(r));
		}

		
		
		
		
		private Set<ObjT> d_multiReplacementMemory = new LinkedIdentityHashSet<>();
		private Set<ObjT> d_singleReplacementMemory = new LinkedIdentityHashSet<>();
		
		@SuppressWarnings("unchecked")
		@Override
		public <T extends ObjT> T getReplacement(
			MedT md,
			Supplier<? extends Set<? extends ObjT>> getRemainingRefs,
			Supplier<? extends Set<? extends ObjT>> getIncidentalDels,
			T objToReplace,
			Set<? extends T> availableReplacements) throws CancelledException
		{
			String typeDesc = d_callback.getCategoryName(objToReplace);
			// With no remaining references nothing is left to redirect, so no dialog is shown.
			// Null is preferred, otherwise the first available object. The caller never passes an
			// empty set here.
			Set<? extends ObjT> remainingRefs = getRemainingRefs.get();
			
			// Allow immediate handling of the no-reference case.
			if(remainingRefs.isEmpty())
			{
				// Favor a null replacement, if allowed.  Otherwise, just provide
				// the first in the set.
				return availableReplacements.contains(null) ? null : availableReplacements.iterator().next();
			}
			
			
			// There exists at least one remaining reference.  Check for a remembered choice.
			Set<ObjT> rememberSet = 
				(availableReplacements.size() == 1) ? 
					d_singleReplacementMemory : 
					d_multiReplacementMemory;
			// Single-choice answers and dropdown answers are remembered apart, so "Do not ask
			// again" on a forced choice never picks from a dropdown. The earliest remembered
			// choice still on offer wins. Nullable wraps it because Optional can't hold a
			// remembered null.
			Optional<Nullable<ObjT>> remembered = 
				rememberSet.stream()
				.filter((r)->availableReplacements.contains(r))
				.map((r)->Nullable.of(r))
				.findFirst();
			if(remembered.isPresent())
				return (T)remembered.get().val;
			
			// Prompt for the replacement.
			Deletion<MedT,ObjT>.ReplaceDlg<T> dlg = new ReplaceDlg<T>(
				app.getActiveFrame(), md, typeDesc, objToReplace, 
				remainingRefs, getIncidentalDels.get(),
				availableReplacements);
			// Cancelling here aborts the whole gathering, not just this object.
			if(dlg.doModal() != guiDialog.OK)
				throw new CancelledException();
			
			T result = dlg.getReplacer();
			
			if(dlg.getRemember())
				rememberSet.add(result);
			
			return result;
		}

		
		
		
		private Boolean d_removeContainedMemory = null;
		
		@Override
		public <T extends ObjT, SrcT extends IDirectDependent<MedT>> boolean getRemoveContainedDeps(
			MedT md,
			T objToReplace,
			Collection<? extends ObjT> contained) throws CancelledException 
		{
			// This is set only when the checkbox is ticked. After that, every later contained
			// prompt in this deletion gets the same answer.
			if(d_removeContainedMemory != null)
				return d_removeContainedMemory;
			
			// Prompt the user.
			String msg = (contained.size() == 1) ? 
				String.format(intl("%s contains <a href=\"dmy_link\">1 other object</a>. Would you like to remove it as well?"), d_callback.getDisplayName(objToReplace)) :
				String.format(intl("%s contains <a href=\"dmy_link\">%d other objects</a>. Would you like to remove these as well?"), d_callback.getDisplayName(objToReplace), contained.size());
			guiDialog dlg = new guiDialog(
				Application.getApp().getActiveFrame(), 
				intl("Remove Contained Objects?"),
				guiDialog.OK | guiDialog.CANCEL | guiDialog.CLOSE);
			HTMLLabel lbl = new HTMLLabel(msg, 300);
			lbl.setOpenLinksAsWebpages(false);
			lbl.addHyperlinkListener((e)->
			{
				if(e.getEventType() != EventType.ACTIVATED)
					return;
				
				d_callback.showObjects(dlg, intl("Contained Objects"), contained);
			});
			
			guiCheckBox rememberDecision = new guiCheckBox(intl("Remember this decision"));
			rememberDecision.setToolTipText(intl("The same choice will be used for all contained objects during this deletion."));
			
			GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
			gb.addFilledRow(lbl);
			gb.addRow(rememberDecision, 0);
			dlg.getButton(guiDialog.OK).setText(intl("Yes"));
			dlg.getButton(guiDialog.CANCEL).setText(intl("No"));
			dlg.getButton(guiDialog.CLOSE).setText(intl("Cancel"));
			int result = dlg.doModal();
			boolean remove;
			// Yes removes, No keeps, and Cancel or closing the dialog aborts the whole deletion.
			switch(result)
			{
			case guiDialog.OK:
				remove = true;
				break;
				
			case guiDialog.CANCEL:
				remove = false;
				break;
				
			default:
				throw new CancelledException();
			}
			
			if(rememberDecision.isSelected())
				d_removeContainedMemory = remove;
			
			return remove;
		}
	}
	
	
	/**
	 * Get the default callback for UI deletions.
	 */
	public ICallback<MedT,ObjT> getUiCallback(Application app, boolean confirmDel)
	{
		return new UiCallback(app, confirmDel);
	}
	
	
	/**
	 * Implementation of Warning supporting object info for failed deletions.
	 */
	private class ObjWarning<T extends ObjT> extends Warning
	{
		/** WarningInfoKey showing the object and its category. */
		private static final int WARNINGINFO_OBJ = 183998514;
		
		public final String categoryName;
		public final T obj;
		
		public ObjWarning(MedT md, T obj, String warning)
		{
			super(warning, "");
			this.obj = obj;
			this.categoryName = d_callback.getCategoryName(obj);
		}

		@Override
		public Comparable getWarningInfo(int type)
		{
			switch(type)
			{
			case WARNINGINFO_OBJ:
				return escapeHTML(String.format(intl("%1$s: %2$s"), categoryName, d_callback.getDisplayName(obj)));
				
			default:
				return super.getWarningInfo(type);
			}
		}
	}
	
	
	/**
	 * Gathers the deletion information with UI prompts and reports objects
	 * which can't be deleted. On success, the returned Runnable performs the
	 * deletion.
	 */
	public Pair<DelStatus,Runnable> startUiDelete(
		Application app,
		Collection<? extends ObjT> explicitSelObjs,
		boolean confirmDel)
	{
		MedT md = d_callback.getDomain();
		DelInfo<MedT,ObjT> delInfo;
		try
		{
			ICallback<MedT,ObjT> callback = getUiCallback(app, confirmDel);
			delInfo = gatherDelInfo(callback, explicitSelObjs, md);
			
			// Report any selected objects which can't be deleted.
			Collection<? extends ObjT> flattenedSel = d_callback.flatten(explicitSelObjs);
			// Only failures among the flattened selection are reported. Objects that fail only as
			// incidental deletions are not listed.
			if(!delInfo.failedDels().isEmpty() && flattenedSel.stream().anyMatch((o)->delInfo.failedDels().containsKey(o)))
			{
				WarningReport<ObjWarning> warnings = new WarningReport<>(
					ObjWarning.class, 
					new int[] {ObjWarning.WARNINGINFO_OBJ, 0}, 
					new String[] {intl("Object"), intl("Reason")}, 
					1);
				flattenedSel
					.stream()
					.filter((o)->delInfo.failedDels().containsKey(o))
					.map((o)->new ObjWarning<>(md, o, delInfo.failedDels().get(o)))
					.forEach(warnings::addWarning);
				
				// When nothing at all will be deleted, the warning is informational and the result
				// is SUCCESS with a no-op Runnable.
				if(flattenedSel.stream().allMatch((o)->delInfo.failedDels().containsKey(o)) && delInfo.delObjs().isEmpty())
				{
					String msg = intl("Cannot delete any of the selected objects.");
					WarningDlg<ObjWarning> warningDlg = new WarningDlg<>(
						app.getActiveFrame(), intl("Deletion Failed"), msg, warnings);
					warningDlg.doModal();
					return new Pair<>(DelStatus.SUCCESS, (Runnable)()->{});
				}
				
				String msg = String.format(intl("Cannot delete %d of the selected objects. Do you want to continue deleting the other objects?"), warnings.getWarnings().size());
				WarningDlg<ObjWarning> warningDlg = new WarningDlg<>(
					app.getActiveFrame(), intl("Failed Deletions"), msg, warnings, 
					guiDialog.OK | guiDialog.CANCEL, WarningDlg.Severity.WARNING);
				warningDlg.getButton(guiDialog.OK).setText(intl("Yes"));
				warningDlg.getButton(guiDialog.CANCEL).setText(intl("No"));
				// Declining leaves the model untouched and returns no Runnable.
				if(warningDlg.doModal() != guiDialog.OK)
					return new Pair<>(DelStatus.NOT_DELETED, null);
			}
			
			if(delInfo.delObjs().isEmpty())
				return new Pair<>(DelStatus.SUCCESS, (Runnable)()->{});
		}
		catch(CancelledException e)
		{
			return new Pair<>(DelStatus.CANCELLED, null);
		}
		catch(NotDeleted e)
		{
			return new Pair<>(DelStatus.NOT_DELETED, null);
		}
		catch(Exception e)
		{
			TeciLogging.log(LOGGER, e);
			guiDialog.showInvalidEntryMessage(app.getActiveFrame(), e.getLocalizedMessage());
			return new Pair<>(DelStatus.DEL_FAILED, null);
		}
		
		Collection<? extends ObjT> addObjs;
		try
		{
			// Add objects are gathered only after analysis is complete, from the final DelInfo.
			addObjs = d_callback.gatherAddObjs(delInfo);
		}
		catch(CancelledException e)
		{
			return new Pair<>(DelStatus.CANCELLED, null);
		}
		
		// Undo is offered only if every flattened object, including incidental deletions, is
		// undoable.
		boolean undoable = isDelUndoable(delInfo.delObjs());
		// The Runnable may run later, and this copy fixes the selection handed to performDelete.
		Collection<? extends ObjT> restoreSel = new ArrayList<>(explicitSelObjs);
		Runnable deleteFunc = ()->d_callback.performDelete(restoreSel, delInfo, addObjs, undoable);
		return new Pair<>(DelStatus.SUCCESS, deleteFunc);
	}
	
	
	/**
	 * Pass each deletable object to result. Objects which can't be deleted are
	 * reported to cantDel and replaced by their children, recursively.
	 */
	private boolean flattenNonDelComposites(
		MedT md,
		Collection<? extends ObjT> selObjs,
		BiConsumer<? super ObjT,String> cantDel,
		Consumer<? super ObjT> result)
	{
		boolean anyCanDel = false;
		for(ObjT obj : selObjs)
		{
			Exception delExc = d_callback.getDeletionError(obj);
			if(delExc == null)
			{
				result.accept(obj);
				continue;
			}
			
			cantDel.accept(obj, delExc.getLocalizedMessage());
			// A failing composite is reported and its children are tried in its place, so
			// deletable parts of it can still go.
			anyCanDel |= flattenNonDelComposites(md, d_callback.getChildren(obj), cantDel, result);
		}
		
		return anyCanDel;
	}
	
	
	/**
	 * Replace the contents of auto-delete groups by the group itself when the
	 * group or all of its children are marked for deletion, walking up the
	 * hierarchy.
	 */
	private void calcAutoDeletes(
		MedT md,
		Set<ObjT> objs,
		Predicate<? super ObjT> isMarkedForDeletion)
	{
		// Each round takes the auto-delete parents of the previous round's groups, so deletion
		// climbs the hierarchy until no auto-delete parent remains.
		for(Set<ObjT> autoDeleteGroups = getAutoDeleteGroups(md, objs); 
			!autoDeleteGroups.isEmpty(); 
			autoDeleteGroups = getAutoDeleteGroups(md, autoDeleteGroups))
		{
			for(ObjT group : autoDeleteGroups)
			{
				// A group qualifies when it or an ancestor is marked, or when all its direct
				// children are. It then stands in objs for all of its flattened contents.
				if(!isMarkedForDeletion.test(group) 
					&& !d_callback.getChildren(group).stream().allMatch(isMarkedForDeletion))
					continue;
				
				objs.removeAll(d_callback.flatten(group));
				objs.add(group);
			}
		}
	}
	
	
	/**
	 * Get the parents of the given objects which are auto-delete groups.
	 */
	private Set<ObjT> getAutoDeleteGroups(MedT md, Set<ObjT> objs)
	{
		Set<ObjT> autoDeleteParents = new LinkedIdentityHashSet<>();
		for(ObjT obj : objs)
		{
			ObjT parent = d_callback.getParent(obj);
			assert parent != null : "Trying to delete an object that isn't in the data model. If you're calling Delete.headlessDelete, make sure you haven't already removed the object in earlier code.";
			// With assertions off, objects missing from the model are skipped here instead.
			if(parent == null || !d_callback.isAutoDeleteGroup(parent))
				continue;
			
			autoDeleteParents.add(parent);
		}
		
		return autoDeleteParents;
	}
	
	
	private boolean isDelUndoable(Collection<? extends ObjT> objs)
	{
		// An empty collection counts as undoable.
		return d_callback.flatten(objs).stream().allMatch((o)->d_callback.isDeletionUndoable(o));
	}
	
	
	public DelStatus headlessDelete(
		MedT md,
		Collection<? extends ObjT> explicitSelObjs,
		boolean removeContainedObjs)
	{
		return headlessDelete(md, explicitSelObjs, removeContainedObjs, null);
	}
	
	
	/**
	 * Delete the objects without any UI.
	 * 
	 * @param failedDeletions If not null, receives each explicitly selected
	 * 		object which was not deleted.
	 * 
	 * @return SUCCESS if any of the selected objects is deleted.
	 */
	public DelStatus headlessDelete(
		MedT md,
		Collection<? extends ObjT> explicitSelObjs,
		boolean removeContainedObjs,
		Consumer<? super ObjT> failedDeletions)
	{
		try
		{
			ICallback<MedT,ObjT> callback = getHeadlessCallback(md, removeContainedObjs);
			DelInfo<MedT,ObjT> delInfo = gatherDelInfo(callback, explicitSelObjs, md);
			// This runs even when no selected object passed analysis.
			d_callback.delete(delInfo);
			if(failedDeletions != null)
			{
				// Membership is tested on delObjs itself by identity, not on groups containing the
				// object.
				explicitSelObjs
					.stream()
					.filter((o)->!delInfo.delObjs().contains(o))
					.forEach(failedDeletions);
			}
			
			return explicitSelObjs.stream().anyMatch((o)->delInfo.delObjs().contains(o)) ? 
				DelStatus.SUCCESS : 
				DelStatus.DEL_FAILED;
		}
		catch(NotDeleted e)
		{
			// The headless callback never declines or cancels, so neither path is expected.
			assert false;
			return DelStatus.DEL_FAILED;
		}
		catch(CancelledException e)
		{
			assert false;
			return DelStatus.DEL_FAILED;
		}
		catch(Exception e)
		{
			TeciLogging.log(LOGGER, e);
			return DelStatus.DEL_FAILED;
		}
	}
	
	
	/**
	 * Get the callback for headless deletions. It never prompts, replaces
	 * references with null where allowed and removes contained objects
	 * according to removeContainedObjs.
	 */
	public ICallback<MedT,ObjT> getHeadlessCallback(MedT md, boolean removeContainedObjs)
	{
		return new ICallback<MedT,ObjT>()
		{
			@Override
			public boolean confirmDelete(Collection<? extends ObjT> objs)
			{
				return true;
			}
			
			@Override
			public <T extends ObjT, SrcT extends IDirectDependent<MedT>> Set<? super T> getPotentialReplacements(
				MedT md,
				T objToReplace,
				Collection<Dependency<MedT,SrcT,?,? super ObjT>> dependents,
				Predicate<? super ObjT> isMarkedForDeletion)
			{
				// Any REQUIRED dependent yields no replacements, so the object fails as having
				// none available. Otherwise references are cleared.
				if(dependents.stream().anyMatch((d)->d.link() == DLink.REQUIRED))
					return Collections.emptySet();
				
				return Collections.singleton(null);
			}
			
			@Override
			public <T extends ObjT> T getReplacement(
				MedT md,
				Supplier<? extends Set<? extends ObjT>> getRemainingRefs,
				Supplier<? extends Set<? extends ObjT>> getIncidentalDels,
				T objToReplace,
				Set<? extends T> availableReplacements) throws CancelledException
			{
				// Both paths that lead here supply a set holding just null.
				assert !availableReplacements.isEmpty();
				assert availableReplacements.contains(null);
				return null;
			}
			
			@Override
			public <T extends ObjT, SrcT extends IDirectDependent<MedT>> boolean getRemoveContainedDeps(
				MedT md,
				T objToReplace,
				Collection<? extends ObjT> contained) throws CancelledException
			{
				return removeContainedObjs;
			}
		};
	}
	
	
	
	/**
	 * Gather and store information from dependency-checking associated with
	 * a set of deletions.
	 */
	public static record DelInfo<MedT extends Mediator, ObjT extends IDomainObject<MedT>>(
		Set<ObjT> delObjs,
		Map<ObjT,ObjT> replacements, 
		Map<ObjT,String> failedDels,
		DepSnapshot<MedT> deps) 
	{}
	
	
	
	/**
	 * Thrown when the user declines the deletion; caught and handled
	 * internally.
	 */
	private static class NotDeleted extends Exception 
	{
		private static final long serialVersionUID = 1L;
	}
	
	
	
	private interface ICallback<MedT extends Mediator, ObjT extends IDomainObject<MedT>> 
	{
		public boolean confirmDelete(Collection<? extends ObjT> objs);
		
		/** Get the full set of all replacements allowed by the given dependents. */
		public <T extends ObjT, SrcT extends IDirectDependent<MedT>> 
		Set<? super T> getPotentialReplacements(
			MedT md,
			T objToReplace, 
			Collection<Dependency<MedT,SrcT,?,? super ObjT>> dependents,
			Predicate<? super ObjT> isMarkedForDeletion);
		
		/** 
		 * Get the object to use as a replacement, given the set of available
		 * replacements.
		 */
		public <T extends ObjT> T getReplacement(
			MedT md,
			Supplier<? extends Set<? extends ObjT>> getRemainingRefs,
			Supplier<? extends Set<? extends ObjT>> getIncidentalDels,
			T objToReplace,
			Set<? extends T> availableReplacements) throws CancelledException;
		
		/**
		 * Test whether the contained objects should be deleted along with the
		 * object containing them.
		 */
		public <T extends ObjT, SrcT extends IDirectDependent<MedT>> 
		boolean getRemoveContainedDeps(
			MedT md,
			T objToReplace,
			Collection<? extends ObjT> contained) throws CancelledException;
	}
	
	
	
	
	/**
	 * True only when o can go without any replacement. No flattened member may have failed or have
	 * a domain-required type. Every REQUIRED dependent must itself be marked and, recursively,
	 * surely deletable. Dependents with other links never block it.
	 */
	private boolean canDeleteForSure(
		MedT md,
		DepSnapshot<MedT> deps,
		Predicate<Object> isMarkedForDeletion,
		Predicate<Object> cantDelete,
		Object o)
	{
		if(!d_callback.canDelete(o))
			return false;
		
		Predicate<Object> testHierarchyObj = (obj)->
		{
			if(cantDelete.test(obj))
				return false;
			
			// Any object of a required type counts as uncertain, even when others of its type
			// would remain.
			if(d_callback.getDomainRequiredType(obj) != null)
				return false;
			
			if(deps.getDependents(obj)
				.stream()
				.anyMatch((dep)->
				{
					if(dep.link() != DLink.REQUIRED)
						return false;
					
					if(!isMarkedForDeletion.test(dep.source))
						return true;
					
					return !canDeleteForSure(md, deps, isMarkedForDeletion, cantDelete, dep.source);
				}))
			{
				return false;
			}
			
			return true;
		};
		
		if(!d_callback.flatten(o).stream().allMatch(testHierarchyObj))
			return false;
		
		return true;
	}

	
	
	
	/**
	 * Interprets the provided selection of objects and decides what needs to
	 * be added or removed for the operation to succeed.
	 * 
	 * @param callback The callback to control this operation.
	 * 
	 * @param explicitObjs The objects which the caller has explicitly
	 * 		 requested to remove. 
	 * 
	 * @return A record with the information about the deletions.
	 * 
	 * @throws CancelledException Thrown when the end-user has elected to
	 * 		cancel the operation.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public DelInfo<MedT,ObjT> gatherDelInfo(
		ICallback<MedT,ObjT> callback,
		Collection<? extends ObjT> explicitObjs,
		MedT md)
		throws CancelledException, NotDeleted, Exception
	{
		// An empty request takes no snapshot, so deps is null in the returned record.
		if(explicitObjs.isEmpty())
			return new DelInfo<>(Collections.emptySet(), Collections.emptyMap(), Collections.emptyMap(), null);

		// Build a snapshot of all dependencies in the model.
		DepSnapshot<MedT> deps = d_callback.takeDependencySnapshot();
		
		// Some objects will fail automatically due to the hierarchy and 
		// constraints on their replacement.  Put these aside for if the user
		// is actually able to make a selection where the deletion succeeds.
		// From the perspective of the Application, failure to delete a group 
		// automatically implies failure to delete its children.
		Set<ObjT> allDelObjs = new LinkedIdentityHashSet<>();
		Map<ObjT,ObjT> replacements = new LinkedIdentityHashMap<>();
		// Set up the initial set of objects to analyze
		Set<ObjT> objects = new LinkedIdentityHashSet<>(explicitObjs);
		// This mapping sorts out the objects which cannot be deleted, and the
		// primary cause of failure.
		Map<ObjT,String> cantRemoveObjs = new LinkedIdentityHashMap<>();
		BiConsumer<ObjT,String> cantRemoveMsg = (obj,cause)->cantRemoveObjs.put(obj, cause);
		
		// Deletions are handled in passes: each pass processes the incidental
		// deletions approved in the previous one.
		while(!objects.isEmpty())
		{
			// Mark the objects we're analyzing as "to be deleted" for the 
			// duration of this loop, simplifying queries as to whether the 
			// object is to be kept.
			Set<ObjT> curObjs = objects;
			// An object counts as marked when it or any ancestor is in allDelObjs or in this
			// pass's set. curObjs keeps the set as changed by calcAutoDeletes, and reassigning
			// objects below leaves it alone. So objects that fail later in this pass still count
			// as marked until the pass ends.
			Predicate<Object> isMarkedForDeletion = (o)->
			{
				Object toTest = o;
				while(toTest != null)
				{
					if(allDelObjs.contains(toTest) || curObjs.contains(toTest))
						return true;
					
					toTest = d_callback.getParent(toTest);
				}
				
				return false;
			};

			// Auto-delete groups are deleted if all of their children are.
			calcAutoDeletes(md, objects, isMarkedForDeletion);
			
			// Drop the flattened objects from allDelObjs, and replace
			// composites which can't be deleted by their constituent objects.
			allDelObjs.removeAll(d_callback.flatten(objects));
			Set<ObjT> flattenedNonDels = new LinkedIdentityHashSet<>();
			flattenNonDelComposites(md, objects, cantRemoveMsg, flattenedNonDels::add);
			objects = flattenedNonDels;
	
			// removeAll runs only on a non-empty set. The pass ends when nothing is left once
			// earlier failures are taken out.
			if(objects.isEmpty() || objects.removeAll(cantRemoveObjs.keySet()))
			{
				if(objects.isEmpty())
					break;
			}
			
			// Objects which are marked for deletion and can certainly be
			// deleted don't need a replacement for their references.
			Predicate<Object> canDeleteForSure = (o)->canDeleteForSure(md, deps, isMarkedForDeletion, cantRemoveObjs::containsKey, o);
			Predicate<Object> isMarkedForDeletionAndCanDelete = isMarkedForDeletion.and(canDeleteForSure);
			
			// This cache lives for one pass, since the marked set changes between passes. Soft
			// references let the collector drop entries under memory pressure, and a cleared entry
			// is simply recomputed.
			Map<ObjT,SoftReference<Optional<Set<ObjT>>>> availReplacementsCache = new IdentityHashMap<>();
			// Optional.empty means no replacement is needed: there are no remaining dependents, or
			// none supports replacement and they are handled as incidental deletions. A present
			// but empty set means references remain with nothing valid to point to, and the object
			// fails.
			Function<ObjT,Optional<Set<ObjT>>> calcReplacements = (objToReplace)->
			{
				Set<Dependency<MedT,? extends IDirectDependent<MedT>,? super Object,? super ObjT>> allDependents = deps.getDependents(objToReplace);
				List<Dependency<MedT,? extends IDirectDependent<MedT>,? super Object,? super ObjT>> dependents = 
					allDependents.stream()
					.filter((dep)->!isMarkedForDeletionAndCanDelete.test(dep.source))
					.toList();
				if(dependents.isEmpty())
					return Optional.empty();
				
				// Return early if there are no dependencies providing
				// a valid replacement.  This won't be possible if all are
				// supposed to be handled as part of an incidental deletion.
				if(dependents.stream().noneMatch((dep)->dep.supportsReplacement()))
					return Optional.empty();

				// Provided every valid dependency supports only a null replacement, bypass the callback and just return a set containing only the null replacement.
				if(dependents.stream().allMatch((dep)->dep.supportsNullOnlyReplacement()))
					return Optional.of((Set)fromArrayIHS(new IDomainObject[] {null}));
				
				Set result = callback.getPotentialReplacements(
					md,
					objToReplace, 
					(Collection)dependents,
					isMarkedForDeletion);
				
				return Optional.of(result);
			};
			
			
			Function<ObjT,Optional<Set<ObjT>>> getReplacements = (objToReplace)->
			{
				SoftReference<Optional<Set<ObjT>>> rRepl = availReplacementsCache.get(objToReplace);
				Optional<Set<ObjT>> repl = (rRepl != null) ? rRepl.get() : null;
				if(repl == null)
				{
					repl = calcReplacements.apply(objToReplace);
					availReplacementsCache.put(objToReplace, new SoftReference<>(repl));
				}
				
				return repl;
			};
			
			
			
			// Analyze what must be done to support removing the objects.
			Map<Pair<Object,Class<?>>,Boolean> removingAllOfRequiredTypeCache = new HashMap<>();
			// Checks run cheapest first. An object removed here is not deleted in this pass, and
			// the first recorded failure message for it is kept.
			objects.removeIf((o)->
			{
				// Already failed such that nothing else needs checked?  Fail faster and keep the message for the predefined cause.
				if(cantRemoveObjs.containsKey(o))
					return true;
				
				// Is this object one for which we can't delete?
				Exception delErr = d_callback.getDeletionError(o);
				if(delErr != null)
				{
					// Can't delete, nothing can be gained from recursing.
					cantRemoveMsg.accept(o, delErr.getLocalizedMessage());
					return true;	
				}
				
				Collection<? extends ObjT> objFlattened = d_callback.flatten(o);
				
				// If any descendant objects lack a replacement, we can't delete
				// this object, either.
				Predicate<ObjT> noReplacements = (descendant)->
				{
					Optional<Set<ObjT>> repl = getReplacements.apply(descendant);
					return repl.isPresent() && repl.get().isEmpty();
				};
				if(objFlattened.stream().anyMatch(noReplacements))
				{
					cantRemoveMsg.accept(o, intl("There are no available replacements."));
					return true;
				}

				// Refuse removing every object of a type the domain requires.
				Set<String> requiredTypes = new LinkedHashSet<>();
				Predicate<ObjT> removingAllOfRequiredType = (descendant)->
				{
					Class<? super ObjT> reqType = d_callback.getDomainRequiredType(descendant);
					if(reqType != null)
					{
						Object root = d_callback.getRoot(descendant);
						// The cache is keyed by root and required type, so each type is scanned
						// once per pass. The object fails when every object of that type under the
						// same root is marked. For example, selecting both of the only two objects
						// of a required type fails them both.
						if(removingAllOfRequiredTypeCache.computeIfAbsent(
								new Pair<>(root, reqType), 
								(p)->d_callback.flatten(p.v1, p.v2)
									.stream()
									.allMatch(isMarkedForDeletion))
							.booleanValue())
						{
							requiredTypes.add(d_callback.getCategoryName(descendant));
							return true;
						}
					}
					
					return false;
				};
				if(objFlattened.stream().anyMatch(removingAllOfRequiredType))
				{
					assert !requiredTypes.isEmpty();
					// Only the first collected category name is reported.
					cantRemoveMsg.accept(o, String.format(intl("At least one %s must exist in the model."), requiredTypes.iterator().next()));
					return true;
				}
				
				return false;
			});
			// Abandon all changes if the user declines being prompted.  Remember
			// that we can safely cancel out of displayed UI at this point.
			if(objects.isEmpty())
				break;
			
			// This is reached only when something is left to delete. NotDeleted discards every
			// pass, including replacements already chosen.
			if(!callback.confirmDelete(objects))
				throw new NotDeleted();

			// Gather affected objects for the objects to delete and group for 
			// encountered failures.
			allDelObjs.addAll(objects);
			
			// These are collected across all objects of this pass and become the next pass's
			// input. The loop ends when a pass adds none.
			Set<ObjT> incidentalDeletes = new LinkedIdentityHashSet<>();
			for(ObjT objToReplace : d_callback.flatten(objects))
			{
				// Figure out what dependencies exist on the replacement and get
				// a dependency-specific list of potential replacements.
				Set<Dependency<MedT,? extends IDirectDependent<MedT>,? super Object,? super ObjT>> dependents = deps.getDependents(objToReplace);
				
				// Only ObjT sources that stay in the model (neither marked nor failed) can become
				// incidental deletions or be shown in prompts.
				Collection<Dependency> removableDeps = filter(dependents, (dep)->
				{
					// Dependencies on non-primaryObjT objects are due to
					// deeper dependencies from the composite object we're
					// analyzing.  If the object is intended to be deleted,
					// the dependent goes as well, so don't spend effort
					// choosing a replacement.
					Class<ObjT> objType = d_callback.getObjType();
					if(!objType.isInstance(dep.source))
						return false;
					
					// We've already prompted for all replacements for this
					// object.
					if(isMarkedForDeletion.test(objType.cast(dep.source)))
						return false;

					// If a failure occurred without actually marking the group
					// for deletion, don't follow the failure path.
					if(cantRemoveObjs.containsKey(objType.cast(dep.source)))
						return false;
					
					return true;
				});
				
				// The check sits inside an assert so it runs only with assertions enabled. The
				// lambda always returns true, and the inner assert does the real checking.
				assert dependents.stream().allMatch((dep)->
				{
					assert !dep.link().requiresDomainObj || d_callback.getObjType().isInstance(dep.source) : String.format("Dependency link, %s, used by invalid object type. Expected: %s, found %s", dep.link().name(), d_callback.getObjType().getSimpleName(), dep.source.getClass().getSimpleName());
					return true;
				});
				
				Optional<Set<ObjT>> optReplacements = getReplacements.apply(objToReplace);
				if(!optReplacements.isEmpty())
				{
					Set<ObjT> availableReplacements = optReplacements.get();
					// Assert that all objects supporting a replacement
					// have one, assuming canDeleteForSure works to check for the
					// use of dependencies providing a replacement.
					assert !availableReplacements.isEmpty();
					// With assertions off, an empty set skips this object entirely, including the
					// strong and contained handling below.
					if(availableReplacements.isEmpty())
						continue;
					
					// This is evaluated lazily, only if the callback asks for it. It follows
					// replacement-supporting dependency chains up to ObjT dependents. It keeps
					// those staying in the model, plus marked ones whose deletion failed.
					Supplier<? extends Set<? extends ObjT>> getRemainingRefs = ()->
					{
						// Collect the referencing objects supporting
						// replacement which will remain in the model.
						Set<ObjT> depsSupportingReplace = new IdentityHashSet<>();
						deps.getAncestors(
							d_callback.getObjType(), 
							objToReplace, 
							(dep)->dep.supportsReplacement(), 
							(dependent)->
							{
								if(!isMarkedForDeletion.test(dependent) || cantRemoveObjs.containsKey(dependent))
									depsSupportingReplace.add(dependent);
							});
						
						return depsSupportingReplace;
					};
					
					Supplier<? extends Set<? extends ObjT>> getIncidentalDels = ()->removableDeps
						.stream()
						.filter((dep)->(dep.link() == DLink.STRONG) && dep.supportsReplacement())
						.map((dep)->(ObjT)dep.source)
						.collect(Collectors.toCollection(()->new LinkedIdentityHashSet<>()));

					ObjT replacement = callback.getReplacement(
						md,
						getRemainingRefs, 
						getIncidentalDels,
						objToReplace, 
						availableReplacements);
					// A null value records that references are cleared rather than redirected.
					replacements.put(objToReplace, replacement);
					
					// A null replacement deletes the strong dependents which
					// supported replacement.
					if(replacement == null)
					{
						// These are the same objects getIncidentalDels offered to the callback, so
						// the user sees what a null choice deletes.
						removableDeps
							.stream()
							.filter((dep)->(dep.link() == DLink.STRONG) && dep.supportsReplacement())
							.map((dep)->(ObjT)dep.source)
							.forEach(incidentalDeletes::add);
					}
				}
				
				// Strong dependents which can't be replaced are deleted along
				// with the object.
				removableDeps
					.stream()
					.filter((dep)->(dep.link() == DLink.STRONG) && !dep.supportsReplacement())
					.map((dep)->(ObjT)dep.source)
					.forEach(incidentalDeletes::add);
				
				// Contained objects are deleted only if the callback agrees; otherwise they stay
				// in the model.
				IFilteredCollection<Dependency> contained = filter(removableDeps, (dep)->dep.link() == DLink.CONTAINED_BY);
				if(!contained.isEmpty())
				{
					boolean removeContainedDeps = callback.getRemoveContainedDeps(
						md,
						objToReplace, 
						map(contained, (dep)->(ObjT)dep.source));
					if(removeContainedDeps)
						incidentalDeletes.addAll(map(contained, (dep)->(ObjT)dep.source));
				}
			}

			
			// Restart the delete analysis, but this time, with the incidental
			// deletions.
			objects = incidentalDeletes;
		}
		
		
		return new DelInfo<>(allDelObjs, replacements, cantRemoveObjs, deps);
	}
	
	
	
	
	
	private class ReplaceDlg<T extends ObjT> extends guiDialog 
	{
		private static final long serialVersionUID = 1L;
		
		private final Supplier<T> d_getReplacement;
		private final guiCheckBox d_rememberDecision;
		
		private ReplaceDlg(
			Window parent,
			MedT md,
			String typeDesc,
			T objToReplace,
			Set<? extends ObjT> remainingRefs,
			Set<? extends ObjT> incidentalDels,
			Set<? extends T> replacements)
		{
			super(parent, String.format(intl("Replace %s"), typeDesc), guiDialog.OK | guiDialog.CANCEL);
			getDialogPane().setLayout(new GridBagLayout());
			
			
			// Message label setup
			final int htmlWidth = 300;
			Function<String,HTMLLabel> newHtmlLbl = (msg)->
			{
				HTMLLabel lbl = new HTMLLabel(msg, htmlWidth);
				lbl.setOpenLinksAsWebpages(false);
				return lbl;
			};
			
			TriFunction<String,String,Set<? extends ObjT>,HTMLLabel> newShowObjsLbl = (title, msg, objs)->
			{
				HTMLLabel msgLbl = newHtmlLbl.apply(msg);
				msgLbl.addHyperlinkListener((e)->
				{
					if(e.getEventType() != EventType.ACTIVATED)
						return;
					
					d_callback.showObjects(this, title, objs);
				});
				return msgLbl;
			};
			
			
			
			// Add messages for outstanding references to the object.
			Set<ObjT> refs = filter(remainingRefs, d_callback.getUiDependentObjFilter());
			Component msgLbl;
			// When the UI filter hides every reference, the warning omits the count and the link.
			if(refs.isEmpty())
			{
				String warning =  String.format(intl("Warning!  The %1$s, %2$s, is in use."), typeDesc, d_callback.getDisplayName(objToReplace));
				msgLbl = new guiLabel(warning);
			}
			else
			{
				String msg = (refs.size() == 1) ?
					String.format(intl("Warning!  The %1$s, %2$s, is in use by <a href=\"dmy_link\">1 remaining object</a>."), typeDesc, d_callback.getDisplayName(objToReplace)) :
					String.format(intl("Warning!  The %1$s, %2$s, is in use by <a href=\"dmy_link\">%3$s remaining objects</a>."), typeDesc, d_callback.getDisplayName(objToReplace), refs.size());
				
				msgLbl = newShowObjsLbl.apply(intl("Referencing Objects"), msg, refs);
			}
			GridBagHelper gb = new GridBagHelper(getDialogPane());
			gb.addFilledRow(msgLbl);
			
			
			// Select the appropriate checkbox text based on the number
			// of replacements.
			String rememberDesc;
			String rememberTooltip = null;
			
			// Only show incidental deletions which pass the UI filter.
			Set<ObjT>dels = filter(incidentalDels, d_callback.getUiDependentObjFilter());
			// With one choice there is nothing to pick, so the dialog becomes a Yes/No question
			// about that fixed replacement.
			if(replacements.size() == 1)
			{
				// A single replacement needs no guiComboBox.
				T replacement = replacements.iterator().next();
				String removeMessage;
				if((replacement == null) && dels.isEmpty())
				{
					removeMessage = String.format(intl("%s references will be removed.  Would you like to continue?"), d_callback.getDisplayName(objToReplace));
				}
				else
				if(replacement == null)
				{
					String s = (dels.size() == 1) ?
						intl("%s references will be removed, which will result in <a href=\"dmy_link\">%d additional deletion</a>. Would you like to continue?"):
						intl("%s references will be removed, which will result in <a href=\"dmy_link\">%d additional deletions</a>. Would you like to continue?");
					removeMessage = String.format(s, d_callback.getDisplayName(objToReplace), dels.size());
				}
				else
				{
					removeMessage = String.format(intl("References to %1$s will be replaced with %2$s.  Would you like to continue?"), d_callback.getDisplayName(objToReplace), d_callback.getDisplayName(replacement));
				}
				
				HTMLLabel removeMsgLbl = newShowObjsLbl.apply(intl("Additional Deletions"), removeMessage, dels);
				gb.addFilledRow(removeMsgLbl);
				d_getReplacement = ()->replacement;
				getButton(guiDialog.OK).setText(intl("Yes"));
				getButton(guiDialog.CANCEL).setText(intl("No"));
				rememberDesc = intl("Do not ask again.");
				rememberTooltip = intl("This question will not be asked again during this deletion.");
			}
			else
			{
				// Add a pull-down with options for replacements.
				List<T> sortedReplacements = new ArrayList<>(replacements);
				Comparator<T> baseSorter = d_callback.getSorter(replacements);
				// Null sorts first, so "[None]" heads the list; the callback's sorter orders the
				// rest.
				Collections.sort(sortedReplacements, (o1,o2)->
				{
					if(o1 == o2)
						return 0;
					if(o1 == null)
						return -1;
					if(o2 == null)
						return 1;
					return baseSorter.compare(o1, o2);
				});
				String nullName = intl("[None]");
				guiComboBox<ObjT> replacementCB = d_callback.newComboBox(sortedReplacements, nullName);
				gb.addRow(intl("Replace with:"), replacementCB, 0, 1.);
				
				if(!dels.isEmpty())
				{
					String incidentalFormatStr = (dels.size() == 1) ?
						intl("NOTE: Choosing <b>%s</b> will result in <a href=\"dmy_link\">%d additional deletion.</a>") :
						intl("NOTE: Choosing <b>%s</b> will result in <a href=\"dmy_link\">%d additional deletions.</a>");
					
					String incidentalStr = String.format(incidentalFormatStr, nullName, dels.size());
					HTMLLabel incidentalLbl = newShowObjsLbl.apply(intl("Additional Deletions"), incidentalStr, dels);
					gb.addFilledRow(incidentalLbl);
				}
				
				// The value read is whatever the combo box shows when the dialog closes.
				d_getReplacement = ()->(T)replacementCB.getSelectedItem();
				rememberDesc = intl("Use this choice for remaining related references.");
				rememberTooltip = intl("The selected replacement will be used for all remaining references that would offer it as a replacement.");
			}
			
			d_rememberDecision = new guiCheckBox(rememberDesc);
			d_rememberDecision.setToolTipText(rememberTooltip);
			d_rememberDecision.setSelected(false);
			gb.addRow(d_rememberDecision, 0);
			gb.finalizeRows();
		}

		
		/** Get the object this dialog will replace the to-remove objects with. */
		public T getReplacer()
		{
			return d_getReplacement.get();
		}
		
		
		/** Test whether the decision should be remembered during this deletion. */
		public boolean getRemember()
		{
			return d_rememberDecision.isSelected();
		}
		
	}
}
