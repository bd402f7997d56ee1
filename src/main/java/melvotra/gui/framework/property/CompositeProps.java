/*
 * Provides a fluent builder for composite properties. A caller starts with build, which records
 * the member properties and derives the composite key from them. The caller may then set a
 * formatter and popup editor, and finishes with attrToProp or attrStoreAsComposite. The storage
 * modes inherited for single-valued properties are overridden only to mark them deprecated;
 * attrStoreAsComposite hands the property to the framework's composite storage instead.
 */
package melvotra.gui.framework.property;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import melvotra.gui.IDomainObject;
import melvotra.gui.Mediator;
import melvotra.gui.value.MappedValEditor;
import melvotra.gui.value.PopupValEditor;
import melvotra.gui.value.PropertySetEditor;

/**
 * An aggregation of several different IDisplayProp instances, potentially of differing data types.
 */
public class CompositeProps {
	/**
	 * The self-typed parameter lets subclass builders return their own type from each chained
	 * call.
	 */
	protected static class CompositePropTBuilder<BuilderT extends CompositePropTBuilder<BuilderT>> extends TeciDisplayProps.TBuilder<CompositeValue,CompositeProp,BuilderT> {
		/**
		 * Empty until init replaces it; with no members the default formatter would yield "[]".
		 */
		protected Collection<? extends IDisplayProp<?>> props = Collections.emptyList();

		protected BuilderT init(Collection<? extends IDisplayProp<?>> props, String name, String desc) {
			// The key is computed from the given members here, and the value type is fixed to
			// CompositeValue.
			super.init(CompositeProp.getKey(props), CompositeValue.class, null, name, desc);
			this.props = props;
			return (BuilderT)this;
		}

		/**
		 * Sets both the text formatter and an HTML-mode popup editor, whose inner editor is a
		 * property-set editor over the member props.
		 */
		public BuilderT attrDefaultValEditor(Function<CompositeValue,String> format) {
			this.attrFormatValue((obj,val) -> format.apply(val));
			// this.name and this.props are read when the lambdas run, not when this method is
			// called, so later builder changes reach the editor.
			return this.attrValEditor((md,inline) -> new PopupValEditor<>(PopupValEditor.Mode.HTML,
					CompositeValue.class,
					this.name,
					() -> {
						var propSetEd = new PropertySetEditor(md,this.props);
						// Converts between the editor's PropertySet and CompositeValue in both
						// directions, passing null through.
						return new MappedValEditor<>(CompositeValue.class,
								propSetEd,
                                propSet -> (propSet == null) ? null : new CompositeValue(propSet),
                                compVal -> (compVal != null) ? compVal.vals() : null);
					},
					format));
		}

		@Override 
		@Deprecated
		public <MedT extends Mediator, ObjT extends IDomainObject<MedT>> PropertyDefsFramework<MedT,ObjT>.AttributeBuilder<CompositeValue,CompositeProp> attrStoreAsPlainOldData(PropertyDefsFramework<MedT,ObjT> props) {
			return super.attrStoreAsPlainOldData(props);
		}

		@Override 
		@Deprecated
		public <MedT extends Mediator, ObjT extends IDomainObject<MedT>> PropertyDefsFramework<MedT,ObjT>.AttributeBuilder<CompositeValue,CompositeProp> attrStoreAsMutable(PropertyDefsFramework<MedT,ObjT> props) {
			return super.attrStoreAsMutable(props);
		}

		@Override
		@Deprecated
		public <MedT extends Mediator, ObjT extends IDomainObject<MedT>> PropertyDefsFramework<MedT,ObjT>.AttributeBuilder<CompositeValue,CompositeProp> attrStoreAsReadOnly(PropertyDefsFramework<MedT,ObjT> props) {
			return super.attrStoreAsReadOnly(props);
		}
		
		@Override 
		@Deprecated
		public <MedT extends Mediator, ObjT extends IDomainObject<MedT>> PropertyDefsFramework<MedT,ObjT>.AttributeBuilder<CompositeValue,CompositeProp> attrStoreAsTopologyDirect(PropertyDefsFramework<MedT,ObjT> props) {
			return super.attrStoreAsTopologyDirect(props);
		}

		@Override 
		@Deprecated
		public <MedT extends Mediator, ObjT extends IDomainObject<MedT>> PropertyDefsFramework<MedT,ObjT>.AttributeBuilder<CompositeValue,CompositeProp> attrStoreAsTopologyIndirect(
				PropertyDefsFramework<MedT,ObjT> props,
				Function<ObjT, CompositeValue> newContainer)
		{
			return super.attrStoreAsTopologyIndirect(props, newContainer);
		}

		@Override 
		@Deprecated
		public <MedT extends Mediator, ObjT extends IDomainObject<MedT>> PropertyDefsFramework<MedT,ObjT>.AttributeBuilder<CompositeValue,CompositeProp> attrStoreAsWrapper(PropertyDefsFramework<MedT,ObjT> props) {
			return super.attrStoreAsWrapper(props);
		}

		/**
		 * Unlike the deprecated modes, this has no default in IPropBuilder.
		 */
		public <MedT extends Mediator, ObjT extends IDomainObject<MedT>> PropertyDefsFramework<MedT,ObjT>.AttributeBuilder<CompositeValue,CompositeProp> attrStoreAsComposite(PropertyDefsFramework<MedT,ObjT> props) {
			return props.storeAsComposite(this.attrToProp());
		}

		@Override
		public CompositeProp attrToProp() {
			// if no formatter supplied then create a default formatter that formats each attribute in the composite property
			IFormatValue<Object,? super CompositeValue> formatter = this.getSuppliedFormatValue();
			// The raw cast lets each member format the Object looked up from the value set. For
			// example, members formatting their values as 3 and 4 give "[3, 4]", in member order.
			if(formatter == null) {
				IFormatValue<Object,CompositeValue> cvformatter = (src, val) -> 
					this.props.stream().map(prop -> ((IDisplayProp)prop).formatValue(src, val.vals().get(prop.asProp())))
						.collect(Collectors.joining(", ", "[", "]"));
				formatter = cvformatter;
			}
			// The key cast holds because init passes a CompositeKey.
			return new CompositeProp((CompositeProp.CompositeKey)this.key,
					                 this.props,
					                 this.groupName, this.name, this.desc,
					                 this.valEditorSupplier,
			                         formatter,
			                         this.markers);
		}
	}

	public static class CompositePropBuilder extends CompositePropTBuilder<CompositePropBuilder> {
	}
	
	/**
	 * Name and description come from the first member; calling with no arguments throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static CompositePropBuilder build(IDisplayProp<?>... props) {
		return build(props[0].getDisplayName(), props[0].getDisplayDesc(), props);
	}

	public static CompositePropBuilder build(String name, String desc, IDisplayProp<?>... props) {
		var builder = new CompositePropBuilder();
		// List.of copies the array into an unmodifiable list and throws NullPointerException on
		// null elements.
		builder.init(List.of(props), name, desc);
		return builder;
	}
}
