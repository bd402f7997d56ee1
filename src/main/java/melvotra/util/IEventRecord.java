package melvotra.util;

import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Read-only view of a batch of object events: which objects were added, removed or changed, and
 * the change attributes reported for them.
 */
public interface IEventRecord<ObjT>
{
	public IEventRecord<ObjT> filter(Predicate<? super ObjT> predicate);

	public boolean	isModified();

	/** @return Whether objects were added */
	public boolean 	hasAddedObjs();

	public Set<ObjT> getAddedObjs();

	/** @return Whether objects were removed */
	public boolean 	hasRemovedObjs();

	public Set<ObjT> getRemovedObjs();

	/** @return Whether objects or attributes were changed */
	public boolean 	hasChangedObjs();

	
	
	/**
	 * @return Set of all unique changes (attributes) sent
	 */
	public Set<Object> getChanges();
	
	/**
	 * Fills the caller's collection instead of returning one, so results can be accumulated across
	 * objects into any collection type.
	 */
	public void getChanges(Object changedObj, Collection<Object> result);

	public boolean hasChangedObjs(Object... attributeNames);

	public boolean anyChangesMatch(Predicate<Object> predicate);
	
	public boolean areChangesExclusiveTo(Object... changes);

	/** @return All changes match is true if ALL changes in the modifications match predicate */
	public boolean allChangesMatch(Predicate<Object> predicate);

	/** @return Changed objects based on attribute changes */
	public Set<ObjT> getChangedObjs(Object... attributeNames);
	
	/** @return Set of changed objects that DO NOT report the specified change */
	public Set<ObjT> getChangedNotOfType(Object... changeTypes);

	/** @return Set of changed objects whose changes match predicate */
	public Set<ObjT> filterChanges(Predicate<Object> predicate);

	public boolean isChanged(Object attrName);

	public boolean containsChange(Object attrName);

	/** @return Whether specific obj has specific attr name */
	public boolean isChanged(Object obj, Object attrName);

	/** @return Whether only objects were added */
	public boolean areAddsOnly();

	/** @return Whether objects were only removed */
	public boolean areRemovesOnly();

	/** @return Whether objects only changed */
	public boolean areChangesOnly();
	
}
