package melvotra.util;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.SequencedCollection;
import java.util.SequencedSet;
import java.util.function.Function;

/**
 * Live view: elements are transformed on each iteration, and size, isEmpty and clear pass straight
 * through to the inner collection.
 */
public class MappedSequencedCollection<InT, OutT> extends AbstractCollection<OutT>
													implements SequencedSet<OutT>
{
	public MappedSequencedCollection(SequencedCollection<InT> collection, 
								   Function<? super InT, OutT> transformer)
	{
		this(collection, transformer, null, null);
	}

	public MappedSequencedCollection(SequencedCollection<InT> collection, 
			   					   Function<? super InT, OutT> transformer, 
			   					   Function<? super OutT, InT> invTransformer,
			   					   Class<OutT>                 transformedType)
	{
		d_collection = collection;
		d_transformer = transformer;
		d_invTransformer = invTransformer;
		d_transformedType = transformedType;

		// remove and contains need the class to check an argument's type before casting it for the
		// inverse.
		assert ((d_invTransformer == null) || (d_transformedType != null));
	}

	@Override
	public SequencedSet<OutT> reversed()
	{
		// Wraps the inner collection's reversed view, so both views share the same elements.
		return new MappedSequencedCollection<InT, OutT>(d_collection.reversed(), 
														d_transformer,
														d_invTransformer,
														d_transformedType);
	}


	/** @return An iterator that returns transformed values */
	@Override
	public Iterator<OutT> iterator()
	{
		return new MappedIterator<InT, OutT>(d_collection.iterator(), d_transformer);
	}

	/** @return True iff this operation changed the transformed collection */
	@Override
	public boolean add(OutT e)
	{
		if (d_invTransformer != null)
		{
			InT origVal = d_invTransformer.apply(e);
			return d_collection.add(origVal);
		}

		// Without an inverse, AbstractCollection.add throws UnsupportedOperationException.
		return super.add(e);
	}

	/** @return True, if item removed from the transformed collection */
	@Override
	public boolean remove(Object o)
	{
		if (d_invTransformer != null)
		{
			// null is passed through untransformed.
			if (o == null)
				return d_collection.remove(null);
			else if (d_transformedType.isInstance(o))
			{
				@SuppressWarnings("unchecked")
				InT origVal = d_invTransformer.apply((OutT) o);
				return d_collection.remove(origVal);
			}
			else
				return false;
		}
		else
			return super.remove(o);
	}

	/** @return True, if the transformed collection contains the specified object */
	@Override
	public boolean contains(Object o)
	{
		// With an inverse, the lookup uses the inner collection's own contains. Without one,
		// AbstractCollection scans every transformed element.
		if (d_invTransformer != null)
		{
			if (o == null)
				return d_collection.contains(null);
			else if (d_transformedType.isInstance(o))
			{
				@SuppressWarnings("unchecked")
				InT origVal = d_invTransformer.apply((OutT) o);
				return d_collection.contains(origVal);
			}
			else
				return false;
		}
		else
			return super.contains(o);
	}
	
	/** @return true, if the transformed collection is empty (pass through to inner collection) */
	@Override
	public boolean isEmpty()
	{
		return d_collection.isEmpty();
	}

	/** @return the size of the transformed collection (pass through to inner collection) */
	@Override
	public int size()
	{
		return d_collection.size();
	}

	@Override
	public void clear() 
	{
		d_collection.clear();
	}

	final private SequencedCollection<InT> 	  	   d_collection;
	final private Function<? super InT, 
						   OutT> 					d_transformer;
	final private Function<? super OutT,
	  	                 InT> 					    d_invTransformer;
	final private Class<OutT> 						d_transformedType;
}
