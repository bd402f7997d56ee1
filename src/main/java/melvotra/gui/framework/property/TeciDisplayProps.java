/*
 * Builds display properties, which are typed properties with a name, description, group, value
 * editor, comparison editor and a formatter that turns values into text. It also keeps a static
 * class-to-formatter registry that is used when a property gets no formatter of its own. A static
 * build overload creates a Builder, attr* calls fill its fields, and attrToProp assembles the
 * DisplayProp and resolves the formatter at that moment. The formatter is the explicit one if set,
 * else a registry lookup (also covering arrays of registered component types), else a toString
 * fallback with logged warnings. The static initializer fills the registry with defaults, and
 * later registrations affect only properties built afterwards.
 */
package melvotra.gui.framework.property;

import static melvotra.Intl.intl;

import java.awt.Color;
import java.lang.reflect.Array;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import melvotra.Intl;
import melvotra.gui.IDomainObject;
import melvotra.gui.ILabeled;
import melvotra.gui.Mediator;
import melvotra.gui.ValueField;
import melvotra.gui.format.StringFormat;
import melvotra.gui.value.ValueFieldEditor;
import melvotra.io.TeciLogging;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.Global;
import melvotra.util.TypedProps;
import melvotra.util.theUtil;

public class TeciDisplayProps
{
    /**
     * Text that every formatter in this class returns for a null value, passed through intl for
     * translation.
     */
    public static final String UNDEFINED = Intl.intl("<undefined>");

    private static final Logger LOGGER = Logger.getLogger(TeciDisplayProps.class.getSimpleName());

    /**
     * Self-typed builder: BuilderT is the concrete subclass, so each attr call returns that
     * subtype and chaining keeps working in subclasses; key, type, defVal and markers are
     * inherited from TypedProps.TBuilder.
     */
    public static class TBuilder<T, PropT extends DisplayProp<T>, BuilderT extends TBuilder<T, PropT, BuilderT>>
        extends TypedProps.TBuilder<T, PropT, BuilderT>
    {
        protected String groupName, name, desc;
        protected IDisplayProp.ValEditorSupplier<T> valEditorSupplier;
        protected IPropComparisonEditorSupplier<?, ?, ? super T> comparisonEditorSupplier;

        /**
         * Fills the inherited key, type and default first, then name and desc; the build factories
         * call this right after construction.
         */
        protected BuilderT init(Object key, Class<T> type, T defVal, String name, String desc) {
            super.init(key, type, defVal);
            this.name = name;
            this.desc = desc;
            return (BuilderT) this;
        }

        /**
         * Sets the grouping <code>name</code>.
         */
        public BuilderT attrGroupName(String name) {
            groupName = name;
            return (BuilderT) this;
        }

        /**
         * \param[in]   format - Generates a \c String representation of the value.
         */
        public BuilderT attrFormatValue(IFormatValue<Object, ? super T> format) {
            // An explicit formatter set here wins over any registry entry when getFormatValue
            // resolves the formatter.
            d_formatValue = format;
            return (BuilderT) this;
        }

        public BuilderT attrFormatValueWithToString() {
            return attrFormatValue(formatToString());
        }

        public BuilderT attrFormatValue(Function<? super T, String> format) {
            // Adapts a one-argument function by ignoring the source argument that IFormatValue
            // passes first.
            return attrFormatValue((src, val) -> format.apply(val));
        }

        public BuilderT attrValEditor(IDisplayProp.ValEditorSupplier<T> valEditor) {
            valEditorSupplier = valEditor;
            return (BuilderT) this;
        }

        public <MedT extends Mediator, ObjT extends IDomainObject<MedT>> BuilderT attrComparisonEditor(
            IPropComparisonEditorSupplier<MedT, ObjT, ? super T> comparisonEditor)
        {
            comparisonEditorSupplier = comparisonEditor;
            return (BuilderT) this;
        }

        /**
         * Null means no formatter was supplied, which makes getFormatValue fall back to the
         * registry.
         */
        private IFormatValue<Object, ? super T> d_formatValue = null;

        /**
         * Returns only the explicitly supplied formatter, or null; unlike getFormatValue it never
         * consults the registry and never logs.
         */
        protected IFormatValue<Object, ? super T> getSuppliedFormatValue() {
            return d_formatValue;
        }

        /**
         * Resolution order is supplied formatter, then getValFormatter(type), then
         * FORMAT_TO_STRING with warnings, so the result is never null.
         */
        protected IFormatValue<Object, ? super T> getFormatValue() {
            if (d_formatValue != null) {
                return d_formatValue;
            }

            IFormatValue<Object, ? super T> formatter = getValFormatter(type);
            if (formatter != null) {
                return formatter;
            }

            TeciLogging.log(LOGGER, Level.WARNING, //
                "No value formatter has been supplied for property, \"%s [%s]\" of type, %s.", //
                key.toString(), name, type.getName());
            TeciLogging.log(LOGGER, Level.WARNING, //
                "Using Object.toString() instead.");
            // Generic types get a different hint because registerValFormatter refuses classes with
            // type parameters.
            if (type.getTypeParameters().length == 0) {
                TeciLogging.log(LOGGER, Level.WARNING, //
                    "To fix this warning, either supply a formatter when defining the property using attrFormatValue(), "
                    +
                    "or define one at application startup using DisplayProps.registerValFormatter()");
            } else {
                TeciLogging.log(LOGGER, Level.WARNING, //
                    "To fix this warning, supply a formatter when defining the property using attrFormatValue().");
            }
            // The fallback still maps null to UNDEFINED instead of throwing.
            return FORMAT_TO_STRING;
        }

        @Override
        public PropT attrToProp() {
            // The formatter is resolved here, so each attrToProp call on a builder without a
            // usable formatter logs the warnings again; the raw cast only satisfies the
            // constructor's generic signature.
            return (PropT) new DisplayProp<>(key, groupName, name, desc, type, defVal, valEditorSupplier,
                (IPropComparisonEditorSupplier) comparisonEditorSupplier, getFormatValue(), markers);
        }
    }

    /**
     * Returns the formatter previously stored for exactly this class, or null. Generic classes are
     * refused: with assertions enabled the assert throws, otherwise null is returned and nothing
     * is stored.
     */
    public static <T> IFormatValue<Object, ? super T> registerValFormatter(Class<T> type,
        IFormatValue<Object, ? super T> formatter)
    {
        if (type.getTypeParameters().length > 0) {
            assert false : "Cannot register value formatters for generic classes. " +
                "Use attrFormatValue when defining the property instead.";
            return null;
        }

        // put replaces any earlier entry for the same Class, so a later registration overrides a
        // default.
        IFormatValue<Object, ?> prev = s_defValFormatters.put(type, formatter);
        return (IFormatValue<Object, ? super T>) prev;
    }

    public static <T> IFormatValue<Object, ? super T> getValFormatter(Class<T> type) {
        IFormatValue<Object, ? super T> formatter = theUtil.findObjectForClass(s_defValFormatters, type);
        if (formatter != null) {
            return formatter;
        }

        // Array types without their own entry get a formatter built from the component type's
        // formatter, recursively, so int[][] works once int is registered; int[] {1, 2, 3} gives
        // "[1, 2, 3]", an empty array gives "[]" and a null array gives UNDEFINED.
        if (type.isArray()) {
            // The raw type is needed because the component type is known only at run time.
            IFormatValue compFormatter = getValFormatter(type.getComponentType());
            if (compFormatter == null) {
                return null;
            }

            return (src, arrVal) -> {
                if (arrVal == null) {
                    return UNDEFINED;
                }
                int len = Array.getLength(arrVal);
                return IntStream.range(0, len)
                    .mapToObj(i -> Array.get(arrVal, i))
                    .map(comp -> compFormatter.format(src, comp))
                    .collect(Collectors.joining(", ", "[", "]"));
            };
        }

        return null;
    }

    /**
     * Runs from the static initializer; calling it again only re-puts the same entries, overriding
     * any custom formatter registered for these classes since.
     */
    public static void registerDefaultValueFormatters() {
        registerValFormatter(ILabeled.class, (src, val) -> val == null ? UNDEFINED : val.getName());
        registerValFormatter(String.class, (src, val) -> val == null ? UNDEFINED : val);
        registerValFormatter(Color.class, //
            (src, val) -> val == null ? UNDEFINED : //
                String.format(intl("rgba(%d, %d, %d, %d)"),//
                val.getRed(), val.getGreen(), val.getBlue(), val.getAlpha()));

        // The null check must come before the ternary on bool, because unboxing null would throw.
        IFormatValue<Object, Boolean> yesNo = (src, bool) -> bool == null ? UNDEFINED : //
            bool ? intl("Yes") : intl("No");
        // Primitive and wrapper classes are distinct Class keys, so each formatter is registered
        // under both.
        registerValFormatter(boolean.class, yesNo);
        registerValFormatter(Boolean.class, yesNo);

        IFormatValue<Object, Double> dbl = (src, val) -> val == null ? UNDEFINED : Global.format(val.doubleValue());
        registerValFormatter(double.class, dbl);
        registerValFormatter(Double.class, dbl);

        IFormatValue<Object, Float> flt = (src, val) -> val == null ? UNDEFINED : Global.format(val.floatValue());
        registerValFormatter(float.class, flt);
        registerValFormatter(Float.class, flt);

        registerValFormatter(UnitDouble.class, (src, val) -> val == null ? UNDEFINED : Global.format(val));

        // A plain toString formatter is shared by Number and the integral and char primitives.
        IFormatValue<Object, Object> obj = (src, val) -> val == null ? UNDEFINED : val.toString();
        registerValFormatter(Number.class, obj);
        registerValFormatter(char.class, obj);
        registerValFormatter(byte.class, obj);
        registerValFormatter(short.class, obj);
        registerValFormatter(int.class, obj);
        registerValFormatter(long.class, obj);
    }
    /**
     * Must be declared before the static block below, because static initializers run in textual
     * order and the map must exist when the defaults are put.
     */
    private static final Map<Class, IFormatValue<Object, ?>> s_defValFormatters = new LinkedHashMap<>();
    static {
        registerDefaultValueFormatters();
    }

    public static class Builder<T> extends TBuilder<T, DisplayProp<T>, Builder<T>> {
    }

    public static <T> Builder<T> build(Object key, Class<T> type, T defVal, String name, String desc) {
        return new Builder<T>().init(key, type, defVal, name, desc);
    }

    /**
     * Takes a raw Class so a parameterized T (for example a List of some element type) can be
     * paired with its erased class; the call to build is unchecked.
     */
    public static <T> Builder<T> buildGeneric(Object key, Class type, T defVal, String name, String desc) {
        return build(key, type, defVal, name, desc);
    }

    /**
     * The primitive overloads box the default and use the wrapper class as the property type.
     */
    public static Builder<Double> build(Object key, double defVal, String name, String desc) {
        return build(key, Double.class, defVal, name, desc);
    }

    public static Builder<Float> build(Object key, float defVal, String name, String desc) {
        return build(key, Float.class, defVal, name, desc);
    }

    public static Builder<Integer> build(Object key, int defVal, String name, String desc) {
        return build(key, Integer.class, defVal, name, desc);
    }

    public static Builder<Long> build(Object key, long defVal, String name, String desc) {
        return build(key, Long.class, defVal, name, desc);
    }

    public static Builder<Short> build(Object key, short defVal, String name, String desc) {
        return build(key, Short.class, defVal, name, desc);
    }

    public static Builder<Byte> build(Object key, byte defVal, String name, String desc) {
        return build(key, Byte.class, defVal, name, desc);
    }

    public static Builder<Character> build(Object key, char defVal, String name, String desc) {
        return build(key, Character.class, defVal, name, desc);
    }

    public static Builder<Boolean> build(Object key, boolean defVal, String name, String desc) {
        return build(key, Boolean.class, defVal, name, desc);
    }

    /**
     * Strings also get a text-field editor; the supplier ignores its arguments and creates a new
     * editor, pre-filled with defVal, on each call.
     */
    public static Builder<String> build(Object key, String defVal, String name, String desc) {
        return build(key, String.class, defVal, name, desc)
            .attrValEditor((md, inline) ->
                new ValueFieldEditor<>(String.class, new ValueField<>(new StringFormat(), defVal)));
    }

    public static Builder<UnitDouble> build(Object key, UnitDouble defVal, String name, String desc, IUnitSrc usrc) {
        return build(key, UnitDouble.class, defVal, name, desc)
            .attrFormatValue((src, val) -> Global.format(val, usrc.getUnit()));
    }

    public static IFormatValue<Object, Object> formatToString() {
        return FORMAT_TO_STRING;
    }
    /**
     * Declared after the static block, which is safe only because registerDefaultValueFormatters
     * does not read it.
     */
    public static final IFormatValue<Object, Object> FORMAT_TO_STRING =
        (src, val) -> val == null ? UNDEFINED : val.toString();
}
