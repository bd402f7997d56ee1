package melvotra.gui.framework.property;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import melvotra.gui.IDomainObject;
import melvotra.gui.Mediator;
import melvotra.util.PropertySet;
import melvotra.util.TypedProp;

/**
 * The properties defined for one type of domain object, each with the way its values are stored
 * in the object's property sets (see {@link IStorage}).
 * @param <MedT> the domain of the objects
 * @param <ObjT> the type of the objects
 */
public class PropertyDefsFramework<MedT extends Mediator, ObjT extends IDomainObject<MedT>>
{
	/** How the values of a property are kept. */
	public enum StoreMode {
		/** immutable value, saved with the object */
		PLAIN_OLD_DATA,
		/** value changed in place, saved with the object */
		MUTABLE,
		/** value referring to other domain objects */
		TOPOLOGY_DIRECT,
		/** container, created for each object, of references to other domain objects */
		TOPOLOGY_INDIRECT,
		/** value wrapping run-time state: kept with the object but not saved */
		WRAPPER,
		/** value that can not be set through the framework */
		READ_ONLY,
		/** value made of the values of other properties */
		COMPOSITE
	}

	/** Where an object keeps its property values. */
	public interface IStorage<ObjT> {
		/** @return the values saved with the object */
		PropertySet serialized(ObjT obj);

		/** @return the values not saved with the object */
		PropertySet transientProps(ObjT obj);

		/** Gives the object new, empty property sets. */
		void reset(ObjT obj);
	}

	/** Storage through functions of the object. */
	public static class Storage<ObjT> implements IStorage<ObjT> {
		private final Function<ObjT, PropertySet> d_serialized;
		private final Function<ObjT, PropertySet> d_transient;
		private final Consumer<ObjT> d_reset;

		public Storage(Function<ObjT, PropertySet> serialized, Function<ObjT, PropertySet> transientProps, Consumer<ObjT> reset) {
			d_serialized = serialized;
			d_transient = transientProps;
			d_reset = reset;
		}

		@Override
		public PropertySet serialized(ObjT obj) {
			return d_serialized.apply(obj);
		}

		@Override
		public PropertySet transientProps(ObjT obj) {
			return d_transient.apply(obj);
		}

		@Override
		public void reset(ObjT obj) {
			d_reset.accept(obj);
		}
	}

	/** The definition of one property.
	 * @param <T> the type of the values
	 * @param <PropT> the type of the property
	 */
	public class AttributeBuilder<T, PropT extends TypedProp<T>> {
		private final StoreMode d_mode;
		private final Function<ObjT, T> d_newContainer;

		AttributeBuilder(StoreMode mode, Function<ObjT, T> newContainer) {
			d_mode = mode;
			d_newContainer = newContainer;
		}
	}

	private final IStorage<ObjT> d_storage;
	private final Map<TypedProp<?>, AttributeBuilder<?, ?>> d_defs = new LinkedHashMap<>();

	public PropertyDefsFramework(IStorage<ObjT> storage) {
		d_storage = storage;
	}

	private <T, PropT extends TypedProp<T>> AttributeBuilder<T, PropT> define(PropT prop, StoreMode mode, Function<ObjT, T> newContainer) {
		AttributeBuilder<T, PropT> def = new AttributeBuilder<>(mode, newContainer);
		d_defs.put(prop, def);
		return def;
	}

	public <T, PropT extends TypedProp<T>> AttributeBuilder<T, PropT> storeAsPlainOldData(PropT prop) {
		return define(prop, StoreMode.PLAIN_OLD_DATA, null);
	}

	public <T, PropT extends TypedProp<T>> AttributeBuilder<T, PropT> storeAsMutable(PropT prop) {
		return define(prop, StoreMode.MUTABLE, null);
	}

	public <T, PropT extends TypedProp<T>> AttributeBuilder<T, PropT> storeAsTopologyDirect(PropT prop) {
		return define(prop, StoreMode.TOPOLOGY_DIRECT, null);
	}

	/** @param newContainer creates an object's container the first time its value is asked for */
	public <T, PropT extends TypedProp<T>> AttributeBuilder<T, PropT> storeAsTopologyIndirect(PropT prop, Function<ObjT, T> newContainer) {
		return define(prop, StoreMode.TOPOLOGY_INDIRECT, newContainer);
	}

	public <T, PropT extends TypedProp<T>> AttributeBuilder<T, PropT> storeAsWrapper(PropT prop) {
		return define(prop, StoreMode.WRAPPER, null);
	}

	public <T, PropT extends TypedProp<T>> AttributeBuilder<T, PropT> storeAsReadOnly(PropT prop) {
		return define(prop, StoreMode.READ_ONLY, null);
	}

	public <T, PropT extends TypedProp<T>> AttributeBuilder<T, PropT> storeAsComposite(PropT prop) {
		return define(prop, StoreMode.COMPOSITE, null);
	}

	/** @return the defined properties, in the order of definition */
	public Collection<TypedProp<?>> props() {
		return Collections.unmodifiableSet(d_defs.keySet());
	}

	/** @return the comparison editor of a display property (for finding objects by it), null if it has none */
	public IPropComparisonEditorSupplier<?, ?, ?> getAttrComparisonEditor(TypedProp<?> prop) {
		return d_defs.containsKey(prop) && prop instanceof IDisplayProp<?> dp ? dp.getComparisonEditorSupplier() : null;
	}

	/** @return the object's value of the property (its default if not set) */
	public <T> T get(ObjT obj, TypedProp<T> prop) {
		AttributeBuilder<?, ?> def = definition(prop);
		PropertySet values = def.d_mode == StoreMode.WRAPPER ? d_storage.transientProps(obj) : d_storage.serialized(obj);
		if(def.d_mode == StoreMode.TOPOLOGY_INDIRECT && !values.isDefined(prop)) {
			@SuppressWarnings("unchecked")
			T container = ((Function<ObjT, T>)def.d_newContainer).apply(obj);
			values.set(prop, container);
		}
		return values.get(prop);
	}

	private AttributeBuilder<?, ?> definition(TypedProp<?> prop) {
		AttributeBuilder<?, ?> def = d_defs.get(prop);
		if(def == null) {
			throw new IllegalArgumentException("Property not defined: " + prop);
		}
		return def;
	}
}
