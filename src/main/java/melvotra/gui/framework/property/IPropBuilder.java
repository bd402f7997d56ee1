/*
 * Lets a property builder finish by turning its settings into a property with attrToProp and
 * registering it with a PropertyDefsFramework under one storage mode. Each default method builds
 * the property and passes it straight to the matching framework method. It returns the framework's
 * attribute builder so configuration can continue there.
 */
package melvotra.gui.framework.property;

import java.util.function.Function;

import melvotra.gui.IDomainObject;
import melvotra.gui.Mediator;
import melvotra.util.TypedProp;

public interface IPropBuilder<T,PropT extends TypedProp<T>> {
	PropT attrToProp();

	default<MedT extends Mediator,ObjT extends IDomainObject<MedT>>
		PropertyDefsFramework<MedT,ObjT>.AttributeBuilder<T,PropT> attrStoreAsPlainOldData(PropertyDefsFramework<MedT,ObjT> props)
	{
		return props.storeAsPlainOldData(this.attrToProp());
	}

	default<MedT extends Mediator,ObjT extends IDomainObject<MedT>>
		PropertyDefsFramework<MedT,ObjT>.AttributeBuilder<T,PropT> attrStoreAsMutable(PropertyDefsFramework<MedT,ObjT> props)
	{
		return props.storeAsMutable(this.attrToProp());
	}

	default<MedT extends Mediator,ObjT extends IDomainObject<MedT>>
		PropertyDefsFramework<MedT,ObjT>.AttributeBuilder<T,PropT> attrStoreAsTopologyDirect(PropertyDefsFramework<MedT,ObjT> props)
	{
		return props.storeAsTopologyDirect(this.attrToProp());
	}

	default<MedT extends Mediator,ObjT extends IDomainObject<MedT>>
		PropertyDefsFramework<MedT,ObjT>.AttributeBuilder<T,PropT> attrStoreAsTopologyIndirect(PropertyDefsFramework<MedT,ObjT> props,
		                                                      Function<ObjT, T> newContainer)
	{
		return props.storeAsTopologyIndirect(this.attrToProp(), newContainer);
	}

	default<MedT extends Mediator,ObjT extends IDomainObject<MedT>>
		PropertyDefsFramework<MedT,ObjT>.AttributeBuilder<T,PropT> attrStoreAsWrapper(PropertyDefsFramework<MedT,ObjT> props)
	{
		return props.storeAsWrapper(this.attrToProp());
	}

	default<MedT extends Mediator,ObjT extends IDomainObject<MedT>>
		PropertyDefsFramework<MedT,ObjT>.AttributeBuilder<T,PropT> attrStoreAsReadOnly(PropertyDefsFramework<MedT,ObjT> props)
	{
		return props.storeAsReadOnly(this.attrToProp());
	}

	/**
	 * Hands the property to any caller-supplied function, whose return type becomes this method's
	 * result.
	 */
	default <RetT> RetT attrStoreWith(Function<? super PropT,? extends RetT> consumer) {
		return consumer.apply(this.attrToProp());
	}
}
