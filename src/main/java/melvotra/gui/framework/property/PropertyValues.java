/*
 * Holds one object's property values in two sets. One set survives Java serialization, and the
 * other is rebuilt empty after deserialization. The storage factory adapts an object's getter and
 * setter into framework storage: it reads each set through the getter and resets by installing a
 * fresh, empty instance.
 */
package melvotra.gui.framework.property;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.function.BiConsumer;
import java.util.function.Function;

import melvotra.util.PropertySet;

public final class PropertyValues implements Serializable {
	private static final long serialVersionUID = 1L;

	public static<ObjT> 
		PropertyDefsFramework.IStorage<ObjT> storage(
			Function<ObjT,PropertyValues> getValues,
			BiConsumer<ObjT,PropertyValues> setValues)
	{
		// The getter runs on each access, so it must return a non-null instance.
		return new PropertyDefsFramework.Storage<>(obj -> getValues.apply(obj).d_serialized,
										           obj -> getValues.apply(obj).d_transient,
										           obj -> setValues.accept(obj, new PropertyValues()));
	}

	// -- data members -----------------------------------------------------------------------
	/**
	 * This member is saved and restored on serialization/deserialization.
	 */
	private PropertySet d_serialized;
	
	/**
	 * This member is NOT preserved across serialization/deserialization.
	 */
	private transient PropertySet d_transient;
	
	public PropertyValues() {
		this(new PropertySet(), new PropertySet());
	}
	
	public PropertyValues(PropertySet serializedProps,
			              PropertySet transientProps)
	{
		this.d_serialized = serializedProps;
		this.d_transient = transientProps;
	}

	public PropertySet getSerialized() {
		return this.d_serialized;
	}

	public PropertySet getTransient() {
		return this.d_transient;
	}

	// -- serialization ----------------------------------------------------------------------
	/**
	 * Required private method for custom serialization.
	 */
    private void readObject(ObjectInputStream in)
         throws ClassNotFoundException, IOException
    {
        in.defaultReadObject();
        // Transient fields come back null after defaultReadObject, so a new empty set keeps
        // getTransient non-null.
        this.d_transient = new PropertySet();
    }
}
