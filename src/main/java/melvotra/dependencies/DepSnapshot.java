/*
 * Builds a reverse reference graph. Starting from a root, it walks an object graph through
 * IDirectDependent link lists, ICallback children, collection, map and array elements, and
 * reflected instance fields. For each reached object, d_map records which objects reference it. An
 * object stays in the graph only if it passes the interesting-object predicate or reaches one that
 * does; otherwise its entry becomes null and no reverse links to it are kept. The query methods
 * then climb these reverse links from a referenced object up to dependents of a requested type,
 * returned as plain ancestors, as Dependency objects carrying the link callbacks, or as a
 * precomputed Hierarchy. Queries see only what start or takeSnapshot has already walked.
 */
package melvotra.dependencies;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import melvotra.gui.IDomainObject;
import melvotra.gui.Mediator;
import melvotra.util.Filters;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Sets;
import melvotra.util.TypeFilter;
import melvotra.util.theUtil;

public class DepSnapshot<MedT extends Mediator>
{
	/**
	 * Keys are the objects the walk reached. A value holds the entries for objects that reference
	 * the key. It is null when the key is neither interesting nor leads to anything interesting.
	 * It is an empty set for an important object that nothing links to, or for one that is still
	 * being walked.
	 */
	public final Map<Object, Set<IParentEntry>> d_map;
	/**
	 * Decides whether an object is interesting in its own right; accept builds this test from a
	 * collection.
	 */
	private final Predicate<Object> d_interestingDepOns;
	private final Map<Class, List<Field>> d_fieldCache = new HashMap<>();
	/**
	 * Holds the ICallback.isSkippable answer per class, so the callback is asked once per type.
	 */
	private final Map<Class, Boolean> d_skipClassCache = new HashMap<>();
	private final MedT d_domain;
	private final ICallback d_callback;
	
	/**
	 * The check uses the declared field type, so an Object-typed field holding a String passes
	 * here and is dropped later by checkTypeAndAdd on its runtime class.
	 */
	private final Predicate<Field> d_fieldFilter = field -> 
										 	!Modifier.isStatic(field.getModifiers()) &&
										 	!isSkippable(field.getType()) &&
										 	!field.isAnnotationPresent(SkipDep.class);
										 	
	/**
	 * Lists one class's declared fields only; superclasses are handled by the loop in
	 * takeSnapshot, and each result is cached in d_fieldCache.
	 */
	private final Function<Class, List<Field>> d_fieldFunc =
			clazz -> Stream.of(clazz.getDeclaredFields()).filter(d_fieldFilter).collect(Collectors.toList());
	
	protected DepSnapshot(MedT domain, ICallback callback)
	{
		// An empty list makes accept return a test that accepts every IDomainObject.
		this(domain, callback, Collections.EMPTY_LIST);
	}
	
	protected DepSnapshot(MedT domain, ICallback callback, Collection<?> interestingDepOns)
	{
		this(domain, callback, accept(interestingDepOns));
	}
	
	/**
	 * An empty collection gives a type test for IDomainObject. A Set is handed to Filters.accept
	 * as it is. Any other collection is passed through an IdentityHashSet first.
	 */
	protected static Predicate<Object> accept(Collection<?> interestingDepOns)
	{
		if (interestingDepOns.isEmpty())
		{
			return new TypeFilter<>(IDomainObject.class);
		}
		else if (interestingDepOns instanceof Set)
		{
			return Filters.accept(interestingDepOns);
		}
		else
		{
			return Filters.accept(new IdentityHashSet<>(interestingDepOns));
		}
	}
	
	protected DepSnapshot(MedT domain, ICallback callback, Predicate<Object> interestingDepOns)
	{
		d_domain = domain;
		d_map = new LinkedIdentityHashMap<>();
		d_interestingDepOns = interestingDepOns;
		d_callback = callback;
	}
	
	/**
	 * Walks everything reachable from ser. If ser turns out important, root is recorded as one of
	 * its referencing objects. Root itself is not walked.
	 */
	public void start(MedT root, Object ser)
	{
		add(root, ser, null);
	}
	
	/**
	 * One reverse link: the object that references a key, and the link kind for that reference.
	 */
	public static interface IParentEntry
	{
		public abstract Object getSource();
		public abstract DLink link();
	}
	
	/**
	 * A reverse link without a callback. It is used for references found by reflection, in
	 * collections, maps and arrays, and for DepList entries whose source is not an
	 * IDirectDependent or whose callback is null. Its link() returns null.
	 */
	private static class IndirectEntry
		implements IParentEntry
	{
		public final Object obj;
		public IndirectEntry(Object obj)
		{
			this.obj = obj;
		}

		@Override public DLink link() { return null; }
		@Override public int hashCode() { return System.identityHashCode(obj); }
		@Override 
		public boolean equals(Object o)
		{ 
			// Equal to another entry whose source is the same object, and also equal to the raw
			// source object itself.
			return 
				o == this ||
				o == obj || 
				(o instanceof IndirectEntry && ((IndirectEntry)o).obj == obj);
		}
		@Override public Object getSource() { return obj; }
	}
	
	/**
	 * A reverse link declared by an IDirectDependent through its DepList. It carries the callback
	 * later used to build a Dependency, and its link falls back to WEAK when the callback is null.
	 */
	private static class DirectEntry<MedT extends Mediator, SrcT extends IDirectDependent<MedT>, ValT, RefT>
		implements IParentEntry
	{
		public final SrcT source;
		public final DepCallback<MedT, SrcT, ValT, RefT> callback;
		
		public DirectEntry(SrcT source, DepCallback<MedT, SrcT, ValT, RefT> callback)
		{
			this.source = source;
			this.callback = callback;
		}
		
		@Override public DLink link() { return callback != null ? callback.link() : DLink.WEAK; }
		/**
		 * Hash and equality use the source's identity plus callback equality. So one source linked
		 * through two unequal callbacks gives two entries in the same set.
		 */
		@Override public int hashCode() { return -1826424077 + Objects.hash(System.identityHashCode(source), callback); }
		@Override 
		public boolean equals(Object obj)
		{
			if (obj == this)
			{
				return true;
			}
			else if (obj == null || !getClass().equals(obj.getClass()))
			{
				return false;
			}
			else
			{
				DirectEntry entry = (DirectEntry)obj;
				return this.source == entry.source && Objects.equals(this.callback, entry.callback);
			}
		}

		@Override public Object getSource() { return source; }
	}
	
	/**
	 * Receives one reference found by getObjReferences: the source, the link of the entry it was
	 * reached through (null for an IndirectEntry), and the referenced target.
	 */
	public static interface RefConsumer<SrcT, TargetT>
	{
		public void accept(SrcT src, DLink link, TargetT target);
	}
	
	/**
	 * Walks child, and if it is important, records parent as one of its referencing objects. The
	 * return value tells the caller whether it became important too. A null child counts as
	 * unimportant.
	 */
	@SuppressWarnings("unchecked")
	private boolean add(Object parent, Object child, DepCallback<MedT, ?, ?, ?> callback)
	{
		if (child == null) { return false; }
		
		assert parent != null;
		boolean childImportant = takeSnapshot(child);
		
		if (childImportant)
		{
			Set<IParentEntry> revDeps = d_map.get(child);
			assert revDeps != null;
			
			// A DirectEntry needs both an IDirectDependent parent and a callback; anything else is
			// stored as an IndirectEntry.
			if (parent instanceof IDirectDependent && callback != null)
			{
				IDirectDependent<?> dparent = (IDirectDependent<?>)parent;
				revDeps.add(new DirectEntry<>(
						(IDirectDependent<MedT>)dparent, (DepCallback<MedT, IDirectDependent<MedT>, ?, ?>)callback));
			}
			else
			{
				revDeps.add(new IndirectEntry(parent));
			}
		}
		
		return childImportant;
	}
	
	/**
	 * Walks obj once and returns whether it is important, meaning it is interesting itself or
	 * leads to an interesting object. A Mediator is never walked or recorded.
	 */
	public boolean takeSnapshot(Object obj)
	{		
		if (obj instanceof Mediator) { return false; }
		else if (d_map.containsKey(obj))
		{
			Set<IParentEntry> parents = d_map.get(obj);
			return parents != null;
		}
		
		// Inserted before any child is walked; this stops the recursion on cycles.
		d_map.put(obj, new LinkedHashSet<>());
		boolean recordDependency = d_interestingDepOns.test(obj);
		
		// The object's own DepList links are added with their callbacks, so they become
		// DirectEntry parents on the referenced objects.
		if (obj instanceof IDirectDependent)
		{
			IDirectDependent<MedT> ddep = (IDirectDependent<MedT>)obj;
			DepList<MedT> deps = new DepList<>(d_domain, d_callback);
			ddep.takeDepSnapshot(deps);
			
			for (DepList.Entry<MedT> dep : deps.getLinks())
			{
				recordDependency |= add(dep.src(), dep.ref(), dep.callback());
			}
		}
		
		boolean useReflection = true;
		
		// Children supplied by the callback are walked and can make obj important, but no reverse
		// link from them to obj is recorded.
		for (Object child : d_callback.getChildren(obj))
		{
			recordDependency |= takeSnapshot(child);
		}
		
		// Collections and maps that are not IDirectDependent are walked element by element. Their
		// own fields are reflected only if the callback asks, which it does not by default.
		if (!(obj instanceof IDirectDependent) && obj instanceof Collection)
		{
			useReflection = d_callback.getTestReflection((Collection<?>)obj);
			
			for (Object o : (Collection<?>)obj)
			{
				recordDependency |= checkTypeAndAdd(obj, o);
			}
		}
		else if (!(obj instanceof IDirectDependent) && obj instanceof Map)
		{
			useReflection = d_callback.getTestReflection((Map<?,?>)obj);
			Set<Map.Entry> entries = ((Map)obj).entrySet();
			
			// Both keys and values are recorded as referenced by the map itself.
			for (Map.Entry<?, ?> entry : entries)
			{
				recordDependency |= checkTypeAndAdd(obj, entry.getKey());
				recordDependency |= checkTypeAndAdd(obj, entry.getValue());
			}
		}
		else if (obj.getClass().isArray())
		{
			// Arrays never use reflection. An int[] or String[] is skipped whole because its
			// component type is skippable, while an Object[] has each element checked by its
			// runtime class.
			useReflection = false;
			Class<?> compType = obj.getClass().getComponentType();
			
			if (!isSkippable(compType))
			{
				int len = Array.getLength(obj);
				
				for (int m=0; m<len; m++)
				{
					recordDependency |= checkTypeAndAdd(obj, Array.get(obj, m));
				}
			}
		}
		
		if (useReflection)
		{
			try
			{			
				Class clazz = obj.getClass();
				
				// Climbs the superclass chain and stops at the first class whose name begins with
				// java, such as java.lang.Object, so those classes contribute no fields.
				while (clazz != null && !clazz.getName().startsWith("java"))
				{
					for (Field field : d_fieldCache.computeIfAbsent(clazz, d_fieldFunc))
					{
						// Access is opened only for the read and closed again if it was closed
						// before.
						boolean accessible = field.canAccess(obj);
						if (!accessible) { field.setAccessible(true); }
						Object member = field.get(obj);
						if (!accessible) { field.setAccessible(false); }
						
						if (member == null) { continue; }
						
						recordDependency |= checkTypeAndAdd(obj, member);
					}
					
					clazz = clazz.getSuperclass();
				}
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
				assert false;
			}
		}
		
		// A null entry marks obj as unimportant for later visits and for every query.
		if (!recordDependency)
		{
			d_map.put(obj, null);
		}
		
		return recordDependency;
	}
	
	/**
	 * Drops nulls and values whose runtime class is skippable before linking child to parent.
	 */
	private boolean checkTypeAndAdd(Object parent, Object child)
	{		
		if (isSkippable(child)) { return false; }
		return add(parent, child, null);
	}
	
	private boolean isSkippable(Object o)
	{
		return o == null || isSkippable(o.getClass());
	}
	
	/**
	 * The fixed set of String, primitive and wrapper types is checked first. Any other class is
	 * asked of the callback once and the answer is cached.
	 */
	private boolean isSkippable(Class clazz)
	{
		return s_skipClazzes.contains(clazz) ||
				d_skipClassCache.computeIfAbsent(clazz, d_callback::isSkippable);
	}
	
	private static final Set<? extends Class> s_skipClazzes = Sets.fromArrayHS(String.class,
											 								   Boolean.class, boolean.class,
											 								   Character.class, char.class,
											 								   Byte.class, byte.class,
											 								   Short.class, short.class,
											 								   Integer.class, int.class,
											 								   Long.class, long.class,
											 								   Float.class, float.class,
											 								   Double.class, double.class);
	
	/**
	 * Collects the nearest objects of dependentType that reference child, directly or through
	 * intermediate objects.
	 */
	public <T> Set<T> findAllDependents(Class<T> dependentType, Object child)
	{
		Set<T> deps = new LinkedIdentityHashSet<>();
		TypeFilter<Object> filter = new TypeFilter<>(dependentType);
		findAllDependents(filter, child, deps);
		
		return deps;
	}
	
	public Set<Object> findAllDependents(Predicate<Object> filter, Object child)
	{
		Set<Object> deps = new LinkedIdentityHashSet<>();
		findAllDependents(filter, child, deps);
		
		return deps;
	}
	
	/**
	 * A depth-first climb from obj over reverse links. A source that passes filter is added to
	 * deps and not climbed past. For example, if A references B, B references C, and both A and B
	 * match, starting at C yields only B. Each non-matching source is expanded once, and a missing
	 * or null entry ends that branch.
	 */
	@SuppressWarnings("unchecked")
	public void findAllDependents(Predicate<Object> filter, Object obj, Set deps)
	{
		Set<Object> closed = new LinkedIdentityHashSet<>();
		Deque<Object> open = new ArrayDeque<>();
		open.addLast(obj);
		closed.add(obj);
		
		while (!open.isEmpty())
		{
			Object child = open.removeLast();
			Set<IParentEntry> parents = d_map.get(child);
			if (parents == null) { continue; }
			
			for (IParentEntry parentEntry : parents)
			{
				Object source = parentEntry.getSource();
				
				if (filter.test(source))
				{
					deps.add(source);
				}
				else if (closed.add(source))
				{
					open.addLast(source);
				}
			}
		}
	}
	
	/**
	 * Returns IDomainObjects that at least one reached object refers to. An important object with
	 * an empty set is left out.
	 */
	public Set<IDomainObject<MedT>> getAllDependedOn()
	{
		Predicate<IDomainObject<MedT>> filter = new Predicate<IDomainObject<MedT>>(){
			@Override 
			public boolean test(IDomainObject<MedT> o)
			{
				Set<?> parents = d_map.get(o);
				return
					parents != null &&
					!parents.isEmpty();
			}
		};
		
		return getAllDependedOn(filter);
	}
	
	/**
	 * Like getAllDependedOn, but at least one entry must come from an IDirectDependent link with a
	 * callback.
	 */
	public Set<IDomainObject<MedT>> getAllDirectDependedOn()
	{
		Predicate<IDomainObject<MedT>> filter = new Predicate<IDomainObject<MedT>>() {
			@Override 
			public boolean test(IDomainObject<MedT> o)
			{
				Set<?> parents = d_map.get(o);
				return 
					parents != null &&
					!parents.isEmpty() && 
					parents.stream().anyMatch(p -> p instanceof DirectEntry);
			}
		};
		
		return getAllDependedOn(filter);
	}
	
	/**
	 * Selects from all snapshot keys using the IDomainObject type and the given filter.
	 */
	public Set<IDomainObject<MedT>> getAllDependedOn(Predicate<? super IDomainObject<MedT>> filter)
	{		
		return theUtil.filter(d_map.keySet(), IDomainObject.class, filter);
	}
	
	/**
	 * Turns obj's DirectEntry parents into Dependency objects pairing each source with its
	 * callback, leaving indirect parents out. An unknown, unimportant or unreferenced obj gives an
	 * empty set. The inverse function rebuilds an equal DirectEntry from a Dependency and is
	 * passed to theUtil.map with the forward one.
	 */
	@SuppressWarnings("unchecked")
	public <ValT, T> Set<Dependency<MedT, ? extends IDirectDependent<MedT>, ? super ValT, ? super T>>
		getDependents(T obj)
	{
		Set<IParentEntry> deps = d_map.get(obj);
		
		if (deps != null && !deps.isEmpty())
		{
			Function<DirectEntry<MedT, ? extends IDirectDependent<MedT>, ?, ?>, 
					 Dependency<MedT, ? extends IDirectDependent<MedT>, ?, ?>> transformer = 
					 new Function<DirectEntry<MedT, ? extends IDirectDependent<MedT>, ?, ?>, 
					 	 		  Dependency<MedT, ? extends IDirectDependent<MedT>, ?, ?>>(){
				@Override
				public Dependency<MedT, ? extends IDirectDependent<MedT>, ?, ?> apply(
						DirectEntry<MedT, ? extends IDirectDependent<MedT>, ?, ?> obj)
				{ 
					return new Dependency(obj.source, obj.callback);
				}
			};
			
			Function<Dependency<MedT, ?, ?, ?>, 
					 DirectEntry<MedT, ? extends IDirectDependent<MedT>, ?, ?>> invTransformer = 
					 new Function<Dependency<MedT, ?, ?, ?>, 
					 DirectEntry<MedT, ? extends IDirectDependent<MedT>, ?, ?>>(){
				 	@Override
				 	public DirectEntry<MedT, ? extends IDirectDependent<MedT>, ?, ?> apply(Dependency<MedT, ?, ?, ?> obj)
				 	{ 
				 		return new DirectEntry(obj.source, obj.callback);
				 	}
			};
			
			Set directParents = theUtil.filter(deps, DirectEntry.class);
			return theUtil.map(
					directParents, 
					transformer, 
					invTransformer, 
					(Class<Dependency<MedT, ? extends IDirectDependent<MedT>, ?, ?>>)(Class)Dependency.class);
		}
		else
		{
			return Collections.emptySet();
		}
	}
	
	/**
	 * Set form of the next method; a source reached along several paths appears once.
	 */
	public <T> Set<T> getAncestors(Class<T> clazz, Object dependedOn)
	{
		Set<T> ancestors = new LinkedIdentityHashSet<>();
		getAncestors(clazz, dependedOn, (dep, link) -> ancestors.add(dep));
		return ancestors;
	}
	
	/**
	 * A depth-first climb like findAllDependents. Each match is passed with the link of the entry
	 * it was found through, which is null for an IndirectEntry. The same source may be reported
	 * more than once when it is reached along several paths.
	 */
	public <T> void getAncestors(Class<T> clazz, Object dependedOn, BiConsumer<? super T, ? super DLink> ancestors)
	{
		Deque<Object> depOnQueue = new ArrayDeque<>();
		Set<Object> closed = new IdentityHashSet<>();
		depOnQueue.push(dependedOn);
		
		while (!depOnQueue.isEmpty())
		{
			Object currDepOn = depOnQueue.pop();
			Set<IParentEntry> parents = d_map.get(currDepOn);
			
			if (parents != null)
			{
				for (IParentEntry parentEntry : parents)
				{
					Object source = parentEntry.getSource();
					if (clazz.isInstance(source))
					{
						ancestors.accept(clazz.cast(source), parentEntry.link());
					}
					else if (closed.add(source))
					{
						depOnQueue.push(source);
					}
				}
			}
		}
	}
	
	/**
	 * Starts only from referenced's DirectEntry parents whose Dependency passes depFilter. It then
	 * climbs breadth-first through all parent entries until a source is an ancestorClazz instance.
	 * Starting sources that already match are reported without climbing.
	 */
	@SuppressWarnings("unchecked")
	public <T> void getAncestors(Class<T> ancestorClazz, 
								 Object referenced, 
								 Predicate<? super Dependency<MedT, ? extends IDirectDependent<MedT>, ?, ?>> depFilter, 
								 Consumer<? super T> ancestors)
	{
		Deque<Object> ancestorQueue = new ArrayDeque<>();
		Set<Object> closed = new IdentityHashSet<>();
		d_map.getOrDefault(referenced, Collections.emptySet())
			 .stream()
			 .filter(entry -> entry instanceof DirectEntry)
			 .map(entry -> (DirectEntry)entry)
			 .map(dEntry -> new Dependency<MedT, IDirectDependent<MedT>, Object, Object>(
					 		(IDirectDependent<MedT>)dEntry.source, dEntry.callback))
			 .filter(depFilter)
			 .forEach(dep -> { ancestorQueue.addLast(dep.source); });
		
		while (!ancestorQueue.isEmpty())
		{
			Object ancestor = ancestorQueue.removeFirst();
			
			if (ancestorClazz.isInstance(ancestor))
			{
				ancestors.accept(ancestorClazz.cast(ancestor));
			}
			else
			{
				Set<IParentEntry> parents = d_map.getOrDefault(ancestor, Collections.emptySet());
				for (IParentEntry parentEntry : parents)
				{
					if (closed.add(parentEntry.getSource())) ancestorQueue.addLast(parentEntry.getSource());
				}
			}
		}
	}
	
	/**
	 * Deletes the given keys and their entries. Sets that list these objects as sources keep those
	 * entries.
	 */
	public void removeMappings(Collection<?> objs)
	{
		d_map.keySet().removeAll(objs);
	}
	
	public <T extends IDomainObject<MedT>> void getObjReferences(Class<T> type, 
															  	 Predicate<? super T> targetTest,
															  	 RefConsumer<? super T, ? super T> references)
	{
		getObjReferences(type, type, targetTest, references);
	}
	
	public <SrcT, TargetT> void getObjReferences(Class<SrcT> srcType, 
												 Class<TargetT> targetType,
												 Predicate<? super TargetT> targetTest,
												 RefConsumer<? super SrcT, ? super TargetT> references)
	{
		// For each referenced IDomainObject of targetType that passes targetTest, reports every
		// nearest srcType ancestor together with that target.
		for (TargetT mobj : theUtil.filter(getAllDependedOn(), targetType, targetTest))
		{
			getAncestors(srcType, mobj, (parent, link) -> references.accept(parent, link, mobj));
		}
	}
	
	/**
	 * Returns sources of srcType that pass srcTest and reach at least one matching target, each
	 * added once.
	 */
	public <SrcT, TargetT> Set<SrcT> getSources(Class<SrcT> srcType,
												Predicate<? super SrcT> srcTest,
												Class<TargetT> targetType,
												Predicate<? super TargetT> targetTest)
	{
		Set<SrcT> result = new LinkedIdentityHashSet<>();
		getObjReferences(srcType, targetType, targetTest,
						(src, link, tgt) -> { if (!result.contains(src) && srcTest.test(src)) { result.add(src); } });
		
		return result;
	}
	
	/**
	 * Returns matching targets reached from at least one source that passes srcTest, each added
	 * once.
	 */
	public <SrcT, TargetT> Set<TargetT> getTargets(Class<SrcT> srcType,
												   Predicate<? super SrcT> srcTest,
												   Class<TargetT> targetType,
												   Predicate<? super TargetT> targetTest)
	{
		Set<TargetT> result = new LinkedIdentityHashSet<>();
		getObjReferences(srcType, targetType, targetTest,
						(src, link, tgt) -> { if (!result.contains(tgt) && srcTest.test(src)) { result.add(tgt); } });
		
		return result;
	}

	/**
	 * Hooks that steer the walk: extra children to walk, whether collections and maps also get
	 * their fields reflected, and which classes to skip.
	 */
	public static interface ICallback
	{
		public Iterable<?> getChildren(Object ser);
		public default boolean getTestReflection(Collection<?> col) { return false; }
		public default boolean getTestReflection(Map<?,?> m) { return false; }
		public boolean getDomainRequiresAtLeastOne(Object ser);
		public boolean isSkippable(Class<?> clazz);
	}
	
	public <SrcT, RefT> Hierarchy<MedT, SrcT, RefT> getHierarchy(Class<SrcT> srcType, Class<RefT> refType)
	{
		return new Hierarchy<>(this, srcType, refType);
	}
	
	public static class Hierarchy<MedT extends Mediator, SrcT, RefT>
	{
		/**
		 * Maps each dependent of srcType to every refType object found beneath it.
		 */
		private final Map<SrcT, Set<RefT>> d_dependentToDescendentRefs = new IdentityHashMap<>();
		
		@SuppressWarnings("unchecked")
		private Hierarchy(DepSnapshot<MedT> deps, Class<SrcT> srcType, Class<RefT> refType)
		{
			// record, for every dependent, the referenced objects it reaches
			deps.d_map.keySet()
					  .stream()
					  .filter(o -> refType.isInstance(o))
					  .forEach(o -> mapDependents(deps, srcType, (RefT)o));
		}
		
		/**
		 * A breadth-first climb from o over all parent entries. Unlike getAncestors it climbs past
		 * matching sources. So if A references B, B references o, and both are of srcType, both
		 * record o.
		 */
		private void mapDependents(DepSnapshot<MedT> deps, Class<SrcT> srcType, RefT o)
		{
			Deque<Object> open = new ArrayDeque<>();
			open.addLast(o);
			Set<Object> closed = new IdentityHashSet<>();
			
			while (!open.isEmpty())
			{
				Object referenced = open.removeFirst();
				Set<IParentEntry> dependents = deps.d_map.getOrDefault(referenced, Collections.emptySet());
				
				for (IParentEntry dependent : dependents)
				{
					Object source = dependent.getSource();
					
					if (srcType.isInstance(source))
					{
						d_dependentToDescendentRefs.computeIfAbsent(srcType.cast(source), s -> new IdentityHashSet<>())
												   .add(o);
					}
					
					if (closed.add(source)) { open.addLast(source); }
				}
			}
		}
		
		/**
		 * True when referenced was reached from dependent while the Hierarchy was built; an
		 * unknown dependent gives false.
		 */
		public boolean isReferenced(RefT referenced, SrcT dependent)
		{
			return d_dependentToDescendentRefs.getOrDefault(dependent, Collections.emptySet())
											  .contains(referenced);
		}
	}
}
