/*
 * Runs one-off dependency searches. getSnapshot builds a snapshot subclass through its public
 * constructor that takes a Predicate, passing a predicate that accepts only the searched object by
 * identity. It then walks the search roots from the domain, and the query methods ask that
 * snapshot who depends on the object. Any failure while building the snapshot is printed and turns
 * into an empty result.
 */
package melvotra.dependencies;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.Predicate;

import melvotra.gui.IDomainObject;
import melvotra.gui.Mediator;

public class DepUtil
{
	/**
	 * Takes a snapshot of each object into ds and returns every IDomainObject that something
	 * refers to.
	 */
	public static<MedT extends Mediator>
		Collection<? extends IDomainObject<MedT>> findDependencies(DepSnapshot<MedT> ds, Collection<?> objs)
	{
		objs.forEach(obj -> ds.takeSnapshot(obj));
		return ds.getAllDependedOn();
	}

	@SuppressWarnings("unchecked")
	public static<MedT extends Mediator, T extends DepSnapshot<MedT>>
		Collection<IDomainObject<MedT>> findUsing(Class<T> snapshotClazz,
												  MedT domain,
												  Collection<?> searchRoot,
												  Object obj)
	{
		T ds = getSnapshot(snapshotClazz, domain, searchRoot, obj);
		if (ds == null) { return Collections.emptyList(); }
		
		// Returns only the nearest IDomainObjects above obj; those further up the same chain are
		// not included.
		return ds.findAllDependents((Class<IDomainObject<MedT>>)(Class)IDomainObject.class, obj);
	}

	public static<MedT extends Mediator, SnapshotT extends DepSnapshot<MedT>, ValT, ObjT>
		Set<Dependency<MedT, ? extends IDirectDependent<MedT>, ? super ValT, ? super ObjT>>
			findUsingDirectDependent(Class<SnapshotT> snapshotClazz,
									 MedT domain,
									 Collection<?> searchRoot,
									 ObjT obj)
	{
		SnapshotT ds = getSnapshot(snapshotClazz, domain, searchRoot, obj);
		if (ds == null) { return Collections.emptySet(); }
		
		return ds.getDependents(obj);
	}
	
	private static<MedT extends Mediator, T extends DepSnapshot<MedT>>
		T getSnapshot(Class<T> snapshotClazz,
					  MedT domain,
					  Collection<?> searchRoot,
					  Object obj)
	{
		try
		{
			Constructor<T> ctr = snapshotClazz.getConstructor(Predicate.class);
			Predicate<Object> test = o -> o == obj;
			T ds = ctr.newInstance(test);
			ds.start(domain, searchRoot);
			
			return ds;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			return null;
		}
	}
}
