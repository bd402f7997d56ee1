/*
 * Builds small Swing editor panels that let a user state a condition on a property value, such as
 * "≥ 5", "is one of these objects" or "is ever above a value", and turns the panel's choices into
 * a Predicate over that value. Each public factory method returns an IPropComparisonEditorSupplier
 * lambda that creates one editor when given a parent and a mediator. convert wraps any such
 * supplier so a property value is mapped to another type before it is tested. Each editor lays out
 * its controls with GridBagHelper and returns itself as its UI. It builds its predicate from those
 * controls when getSimplePredicate is called: some editors capture the selections at that moment,
 * others read fields again on every test. Editors that hold object choosers detach them from the
 * mediator's events and pass events on to them through their own update method.
 */
package melvotra.gui.framework.property;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Observable;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.DoublePredicate;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.jscience.physics.units.Unit;

import melvotra.Intl;
import melvotra.gui.Comm;
import melvotra.gui.GridBagHelper;
import melvotra.gui.IDomainObject;
import melvotra.gui.ILabeled;
import melvotra.gui.Mediator;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.colorscheme.SimpleColorChooser;
import melvotra.gui.framework.ObjSource;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.gui.guiUtil;
import melvotra.gui.value.IValEditor;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.units.UnitPoint3D;
import melvotra.util.DoubleVR;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IntVR;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.stat.ICurve;
import melvotra.util.stat.IDistributedVal;
import melvotra.util.stat.IUrn;
import melvotra.util.stat.UrnUtil;
import melvotra.util.theUtil;
import melvotra.util.value.IVariant;

/** Comparison editors for different property value types. Also handles converting property values so that they can be
 * compared by a compatible comparison editor. */
public class PropComparisonsFramework<MedT extends Mediator, ObjT extends IDomainObject<MedT>>
{
    /**
     * comparisonEd is called once for each editor created, and the result is wrapped so every
     * tested property value goes through valMapper first. For example, mapping a String property
     * with String::length onto integer() gives a length comparison.
     */
    public <PropValT, CompareValT> IPropComparisonEditorSupplier<MedT, ObjT, PropValT> convert(Function<PropValT, CompareValT> valMapper, IPropComparisonEditorSupplier<MedT, ObjT, CompareValT> comparisonEd)
    {
        return (parent, vd) -> new ConvertedComparison<>(valMapper, comparisonEd.get(parent, vd));
    }

    public IPropComparisonEditorSupplier<MedT, ObjT, Integer> integer()
    {
        // Integer field starting at 0 with no bounds. Values are ordered by plain Integer.compare,
        // so = and ≠ are exact.
        return (parent, vd) -> new NumberCompare<>(ValueFields.intFld(0, IntVR.unbounded()), Integer::compare);
    }

    public IPropComparisonEditorSupplier<MedT, ObjT, Double> dbl()
    {
        // Doubles are ordered through theUtil.relCompare with tolerance argument 1e-9 instead of
        // Double.compare, with an unbounded field starting at 0.0.
        return (parent, vd) -> new NumberCompare<>(ValueFields.doubleFld(0.0, DoubleVR.unbounded()), (v1, v2) -> theUtil.relCompare(v1, v2, 1e-9));
    }

    public IPropComparisonEditorSupplier<MedT, ObjT, UnitDouble> unitdouble(Supplier<? extends IUnitSrc> getUnitSrc)
    {
        return (parent, vd) -> {
            // The unit source is fetched again for every editor created, so the field's starting
            // unit and its unit handling follow whatever source the supplier returns at that
            // moment.
            final IUnitSrc unitSrc = getUnitSrc.get();
            return new NumberCompare<>(ValueFields.udFld(new UnitDouble(0.0, unitSrc.getUnit()), UnitDoubleVR.unbounded(), unitSrc), (v1, v2) ->
            {
                // Values are compared by compareToRel with tolerance 1e-9. If that throws, the
                // trace is printed, assertion-enabled runs stop at assert false, and otherwise the
                // getRawValue numbers are compared with the same tolerance.
                try
                {
                    return v1.compareToRel(v2, 1e-9);
                }
                catch(Throwable t)
                {
                    t.printStackTrace();
                    assert false;
                    return theUtil.relCompare(v1.getRawValue(), v2.getRawValue(), 1e-9);
                }
            });
        };
    }

    public IPropComparisonEditorSupplier<MedT, ObjT, UnitPoint3D> unitPoint3D(Supplier<? extends IUnitSrc> getUnitSrcSrc)
    {
        return (parent, vd) -> {
            final IUnitSrc unitSrc = getUnitSrcSrc.get();
            // Only one scalar field is built, because Point3DCompare tests a single chosen axis of
            // the point against it.
            return new Point3DCompare<>(ValueFields.udFld(new UnitDouble(0.0, unitSrc.getUnit()), UnitDoubleVR.unbounded(), unitSrc));
        };
    }

    public IPropComparisonEditorSupplier<MedT, ObjT, String> string()
    {
        // Text condition with no settings from the caller; the matching mode comes from the
        // editor's two check boxes.
        return (parent, vd) -> new StringCompare<>();
    }

    public <RefT> IPropComparisonEditorSupplier<MedT, ObjT, RefT> singleObj(ObjSrcSupplier<MedT, RefT> source, Function<MedT, ? extends IValEditor<RefT>> singleChooser, Function<MedT, ? extends IValEditor<Set<RefT>>> multiChooser, RefT nullOption)
    {
        // identityHashes() from the object source decides whether single-value tests use == or
        // Objects.equals. nullOption is the property value that matches when the single chooser is
        // empty. Both choosers are created from the mediator for each editor.
        return (parent, vd) -> new SingleObjCompare<>(vd, singleChooser.apply(vd), multiChooser.apply(vd), source.get(vd).identityHashes(), nullOption);
    }

    public <RefT> IPropComparisonEditorSupplier<MedT, ObjT, Collection<? extends RefT>> multiObj(ObjSrcSupplier<MedT, RefT> source, Function<MedT, ? extends IValEditor<Set<RefT>>> refChooser)
    {
        // A new chooser is built for each editor, and every test compares the property's
        // collection against the set chosen in it.
        return (parent, vd) -> new MultiObjCompare<>(vd, source.get(vd), refChooser.apply(vd));
    }

    public IPropComparisonEditorSupplier<MedT, ObjT, Boolean> booleanYesNo()
    {
        return booleanYesNo(false);
    }

    public IPropComparisonEditorSupplier<MedT, ObjT, Boolean> booleanYesNo(boolean invert)
    {
        return booleanCustom(Intl.intl("is YES"), Intl.intl("is NO"), invert);
    }

    public IPropComparisonEditorSupplier<MedT, ObjT, Boolean> booleanTrueFalse()
    {
        return booleanTrueFalse(false);
    }

    public IPropComparisonEditorSupplier<MedT, ObjT, Boolean> booleanTrueFalse(boolean invert)
    {
        return booleanCustom(Intl.intl("is True"), Intl.intl("is False"), invert);
    }

    public IPropComparisonEditorSupplier<MedT, ObjT, Boolean> booleanCustom(String trueOpt, String falseOpt)
    {
        return booleanCustom(trueOpt, falseOpt, false);
    }

    public IPropComparisonEditorSupplier<MedT, ObjT, Boolean> booleanCustom(String trueOpt, String falseOpt, boolean invert)
    {
        // With invert false the list is [true, false] and true is labelled trueOpt. With invert
        // true the list becomes [false, true] and, because false ^ true is true, false gets
        // trueOpt, so picking trueOpt matches properties whose value is false. Two options mean
        // OptionsCompare shows no is/is-not combo.
        return (parent, vd) -> new OptionsCompare<ObjT, Boolean>(!invert ? List.of(true, false) : List.of(false, true),
                v -> v ^ invert ? new Pair<>(trueOpt, null) : new Pair<>(falseOpt, null), theUtil::equal);
    }

    public <ValT> IPropComparisonEditorSupplier<MedT, ObjT, ValT> options(Collection<? extends ValT> vals, Function<? super ValT, Pair<String, String>> format, BiPredicate<? super ValT, ? super ValT> compare)
    {
        // format builds the label pair for each option in the combo, and compare decides whether a
        // property value matches the selected option.
        return (parent, vd) -> new OptionsCompare<>(vals, format, compare);
    }

    public <ValT extends ILabeled> IPropComparisonEditorSupplier<MedT, ObjT, ValT> options(ValT... vals)
    {
        // Each option is labelled from its getName and getDescription through
        // guiUtil.encodeToHtmlLabel and matched with theUtil::equal.
        return options(List.of(vals), v -> guiUtil.encodeToHtmlLabel(v.getName(), v.getDescription()), theUtil::equal);
    }

    public IPropComparisonEditorSupplier<MedT, ObjT, String> stringOptions(Supplier<Collection<String>> supplier)
    {
        // supplier.get() runs once, when this method is called, so every editor from the returned
        // supplier lists the same snapshot of strings. Matching ignores case through
        // compareToIgnoreCase.
        return options(supplier.get(), v -> guiUtil.encodeToHtmlLabel(v, ""), (thing1, thing2) -> thing1.compareToIgnoreCase(thing2) == 0);
    }

    public IPropComparisonEditorSupplier<MedT, ObjT, Color> color(boolean includeAlpha)
    {
        // includeAlpha decides both the options passed to the color button and whether alpha takes
        // part in the match.
        return (parent, vd) -> new ColorComparison<>(includeAlpha);
    }

    public IPropComparisonEditorSupplier<MedT, ObjT, IDistributedVal<UnitDouble>> curve(Supplier<? extends IUnitSrc> getUnitSrcSrc)
    {
        return (parent, md) -> {
            final IUnitSrc unitSrc = getUnitSrcSrc.get();
            // Both fields share one unit source. The target starts at 0, and the tolerance starts
            // at 1e-9 in the same unit and is bounded by UnitDoubleVR.above of that minimum.
            final UnitDouble toleranceMin = new UnitDouble(1e-9, unitSrc.getUnit());
            return new CurveCompare<>(
                    ValueFields.udFld(new UnitDouble(0.0, unitSrc.getUnit()), UnitDoubleVR.unbounded(), unitSrc),
                    ValueFields.udFld(toleranceMin, UnitDoubleVR.above(toleranceMin, true), unitSrc));
        };
    }

    public IPropComparisonEditorSupplier<MedT, ObjT, IDistributedVal<UnitDouble>> distributedValue(Supplier<? extends IUnitSrc> getUnitSrcSrc)
    {
        return (parent, md) -> {
            final IUnitSrc unitSrc = getUnitSrcSrc.get();
            final UnitDouble toleranceMin = new UnitDouble(1e-9, unitSrc.getUnit());
            // Same two fields as curve(), but the editor also handles IUrn values by testing their
            // individual balls.
            return new DistributedValueCompare<>(
                    ValueFields.udFld(new UnitDouble(0.0, unitSrc.getUnit()), UnitDoubleVR.unbounded(), unitSrc),
                    ValueFields.udFld(toleranceMin, UnitDoubleVR.above(toleranceMin, true), unitSrc));
        };
    }

    public <RefT> IPropComparisonEditorSupplier<MedT, ObjT, IUrn<RefT>> objUrn(Function<MedT, ? extends IValEditor<RefT>> objCombo, Supplier<? extends IUnitSrc> getPercentUnitSrc)
    {
        return (parent, md) -> {
            final IUnitSrc unitSrc = getPercentUnitSrc.get();
            // The weight field takes its unit from a separate source; ObjectUrnCompare converts
            // its value to Unit.ONE before comparing it with the urn's stored weight.
            return new ObjectUrnCompare<>(md, objCombo.apply(md), ValueFields.udFld(new UnitDouble(0.0, unitSrc.getUnit()), UnitDoubleVR.unbounded(), unitSrc));
        };
    }

    public IPropComparisonEditorSupplier<MedT, ObjT, IVariant<UnitDouble>> udVariant(Supplier<? extends IUnitSrc> getUnitSrcSrc)
    {
        return (parent, vd) -> {
            final IUnitSrc unitSrc = getUnitSrcSrc.get();
            // The comparator is the one from unitdouble(), except that a failure goes straight to
            // the assertion and raw-value fallback without printing a trace.
            return new UDVariantCompare<>(ValueFields.udFld(new UnitDouble(0.0, unitSrc.getUnit()), UnitDoubleVR.unbounded(), unitSrc),
                    (v1, v2) ->
            {
                try
                {
                    return v1.compareToRel(v2, 1e-9);
                }
                catch(Throwable t)
                {
                    assert false;
                    return theUtil.relCompare(v1.getRawValue(), v2.getRawValue(), 1e-9);
                }
            });
        };
    }

    public IPropComparisonEditorSupplier<MedT, ObjT, IVariant<Boolean>> booleanVariant(String trueOpt, String falseOpt)
    {
        // There is no invert here, and the option list is always [true, false].
        return (parent, vd) -> new OptionsVariant<ObjT, Boolean>(List.of(true, false),
                v -> v ? new Pair<>(trueOpt, null) : new Pair<>(falseOpt, null), theUtil::equal);
    }

    public <ValT extends ILabeled> IPropComparisonEditorSupplier<MedT, ObjT, IVariant<ValT>> optionsVariant(ValT... vals)
    {
        return (parent, vd) -> new OptionsVariant<>(List.of(vals), v -> guiUtil.encodeToHtmlLabel(v.getName(), v.getDescription()), theUtil::equal);
    }

    /**
     * One comparison combo followed by one value field. The field allows null, so a property with
     * no value can be tested with = and ≠.
     */
    private static class NumberCompare<ObjT, NumT> extends guiPanel implements ISimplePropComparisonEd<ObjT, NumT>
    {
        private static final long serialVersionUID = 1L;

        /**
         * Each entry maps the sign of a comparator result to a verdict; desc is the symbol shown
         * in the combo.
         */
        private enum Comparison
        {
            LT("<",   c -> c <  0),
            LE("\u2264", c -> c <= 0),
            GT(">",   c -> c >  0),
            GE("\u2265", c -> c >= 0),
            EQ("=",   c -> c == 0),
            NEQ("\u2260", c -> c != 0);

            public final String       desc;
            public final IntPredicate test;

            private Comparison(String desc,
                               IntPredicate test)
            {
                this.desc = desc;
                this.test = test;
            }
        }

        private final ValueField<NumT> d_field;
        private final guiComboBox<Comparison> d_comparisonCb;
        private final Comparator<NumT> d_comparator;

        public NumberCompare(ValueField<NumT> field, Comparator<NumT>  comparator)
        {
            this.d_field = field;
            this.d_field.setNullAllowed(true);
            this.d_comparisonCb = guiUtil.newCombo((Comparison c) -> new Pair<>(c.desc, null), Comparison.values());
            this.d_comparator = comparator;

            final GridBagHelper gb = new GridBagHelper(this);
            gb.add(this.d_comparisonCb, this.d_field);
            gb.finalizeRows();
        }

        @Override
        public guiPanel getUi()
        {
            return this;
        }

        @Override
        public void update(Events events)
        {
        }

        @Override
        public Predicate<NumT> getSimplePredicate()
        {
            // The selection and the field value are read once here, so the returned predicate
            // keeps them even if the panel is edited afterwards. Call again to pick up changes.
            final Comparison comparison = this.d_comparisonCb.getSelectedItem();
            final NumT fieldVal = this.d_field.getValue();

            return val ->
            {
                // With = and an empty field only null properties pass. With ≠ and an empty field
                // every non-null property passes. With < or any other ordering, a null on either
                // side fails.
                if(val == null || fieldVal == null)
                {
                    // A null value only equals another null value and is not ordered against numbers.
                    return switch(comparison)
                    {
                        case EQ  -> val == null && fieldVal == null;
                        case NEQ -> val != null || fieldVal != null;
                        default  -> false;
                    };
                }
                // The sign of the comparator result goes to the selected entry's test. For
                // example, value 3 against field 5 gives a negative result, which passes <, ≤ and
                // ≠.
                final int compared = this.d_comparator.compare(val, fieldVal);
                return comparison.test.test(compared);
            };
        }
    }

    /**
     * Tests one axis of a 3D point. A query combo picks X, Y or Z, then a comparison combo and a
     * field give the condition for that coordinate.
     */
    private static class Point3DCompare<ObjT> extends guiPanel implements ISimplePropComparisonEd<ObjT, UnitPoint3D>
    {
        private static final long serialVersionUID = 1L;

        private enum Query
        {
            /**
             * Each axis entry takes its coordinate with xu, yu or zu and hands it to the scalar
             * test it is given.
             */
            X(Intl.intl("X"), (val, test) -> test.test(val.xu())),
            Y(Intl.intl("Y"), (val, test) -> test.test(val.yu())),
            Z(Intl.intl("Z"), (val, test) -> test.test(val.zu()));

            public final String desc;
            public final BiPredicate<UnitPoint3D, Predicate<UnitDouble>> test;

            private Query(String desc,
                          BiPredicate<UnitPoint3D, Predicate<UnitDouble>> test)
            {
                this.desc = desc;
                this.test = test;
            }
        }

        private enum Comparison
        {
            LT("<", c -> c <  0),
            LE("\u2264", c -> c <= 0),
            GT(">", c -> c > 0),
            GE("\u2265", c -> c >= 0),
            EQ("=", c -> c == 0),
            NEQ("\u2260", c -> c != 0);

            public final String       desc;
            /**
             * The int from compareToRel is widened to double before it reaches this test.
             */
            public final DoublePredicate test;

            private Comparison(String            desc,
                               DoublePredicate test)
            {
                this.desc = desc;
                this.test = test;
            }
        }

        private final guiComboBox<Query>      d_queryCb      = guiUtil.newCombo((Query c)      -> new Pair<>(c.desc, null), Query.values());
        private final guiComboBox<Comparison> d_comparisonCb = guiUtil.newCombo((Comparison c) -> new Pair<>(c.desc, null), Comparison.values());
        private final ValueField<UnitDouble> d_field;

        public Point3DCompare(ValueField<UnitDouble> field)
        {
            this.d_field = field;

            final GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(this.d_queryCb, this.d_comparisonCb, this.d_field);
            gb.finalizeRows();
        }

        @Override
        public Predicate<? super UnitPoint3D> getSimplePredicate()
        {
            // The axis is fixed when the predicate is built, but the comparison combo and the
            // field are read again inside compareInstantaneous on every test, so later edits to
            // those two controls change an existing predicate. The tolerance here is 1e-5, not the
            // 1e-9 used elsewhere in this class.
            final Query query = this.d_queryCb.getSelectedItem();
            final Predicate<UnitDouble> compareInstantaneous =
                val -> this.d_comparisonCb.getSelectedItem().test.test(val.compareToRel(this.d_field.getValue(), 1e-5));

            return point -> query.test.test(point, compareInstantaneous);
        }

        @Override
        public guiPanel getUi()
        {
            return this;
        }

        @Override
        public void update(Events events)
        {
        }
    }

    /**
     * Picks one value from a fixed list and tests the property against it with the supplied
     * BiPredicate, optionally negated by an is / is not combo.
     */
    private static class OptionsCompare<ObjT, ValT> extends guiPanel implements ISimplePropComparisonEd<ObjT, ValT>
    {
        private static final long serialVersionUID = 1L;

        private enum Comparison
        {
            IS(Intl.intl("is"), equal -> equal),
            IS_NOT(Intl.intl("is not"), equal -> !equal);

            public final String          desc;
            public final Predicate<Boolean> test;

            private Comparison(String          desc,
                               Predicate<Boolean> test)
            {
                this.desc = desc;
                this.test = test;
            }
        }

        private final guiComboBox<Comparison>  d_comparisonCb;
        private final guiComboBox<? extends ValT> d_valuesCb;
        private final BiPredicate<? super ValT, ? super ValT> d_compare;

        public OptionsCompare(Collection<? extends ValT> valuesColl,
                              Function<? super ValT, Pair<String, String>> formatVal,
                              BiPredicate<? super ValT, ? super ValT> compare)
        {
            // With two or fewer options the is/is-not combo stays null and is not laid out;
            // negation is then done by picking the other option, as the boolean suppliers do.
            // getSimplePredicate checks this null to choose its branch.
            this.d_comparisonCb = valuesColl.size() <= 2
                                ? null : guiUtil.newCombo((Comparison c) -> new Pair<>(c.desc, null), Comparison.values());
            this.d_valuesCb     = guiUtil.newCombo(formatVal, valuesColl);
            // Keeps the value combo between 120 and 200 pixels wide and 24 high, whatever the
            // length of the option labels.
            this.d_valuesCb.setMinimumSize(new Dimension(120, 24));
            this.d_valuesCb.setMaximumSize(new Dimension(200, 24));
            this.d_compare      = compare;

            final GridBagHelper gb = new GridBagHelper(this);
            if(this.d_comparisonCb != null)
                gb.addRow(this.d_comparisonCb, this.d_valuesCb);
            else
                gb.addRow(this.d_valuesCb);
            gb.finalizeRows();
        }

        @Override
        public guiPanel getUi()
        {
            return this;
        }

        @Override
        public void update(Events events) {}

        @Override
        public Predicate<? super ValT> getSimplePredicate()
        {
            // The selected value is captured once. d_compare always receives the property value
            // first and the selection second, which matters for compare functions that are not
            // symmetric.
            final ValT selVal = this.d_valuesCb.getSelectedItem();

            if(this.d_comparisonCb != null)
            {
                final Comparison comparison = this.d_comparisonCb.getSelectedItem();
                return val -> comparison.test.test(this.d_compare.test(val, selVal));
            }

            return val -> this.d_compare.test(val, selVal);
        }
    }

    /**
     * Text condition: substring or whole-word search, with or without case, over the property's
     * string.
     */
    private static class StringCompare<ObjT> extends guiPanel implements ISimplePropComparisonEd<ObjT, String>
    {
        private static final long serialVersionUID = 1L;

        private final guiTextField  d_findFld     = new guiTextField();
        private final guiCheckBox   d_wholeWordCB;
        private final guiCheckBox   d_caseSensitiveCB;

        public StringCompare()
        {
            this.d_findFld.setColumns(5);
            this.d_wholeWordCB       = new guiCheckBox(Intl.intl("Whole Word"));
            this.d_caseSensitiveCB   = new guiCheckBox(Intl.intl("Case Sensitive"));

            final GridBagHelper gb = new GridBagHelper(this);
            addTo(gb);
            gb.finalizeRows();
        }

        private void addTo(GridBagHelper gb)
        {
            gb.addRow(this.d_findFld, 1.0, this.d_wholeWordCB, this.d_caseSensitiveCB);
        }

        @Override
        public guiPanel getUi()
        {
            return this;
        }

        @Override
        public void update(Events events)
        {
        }

        @Override
        public Predicate<String> getSimplePredicate()
        {
            // Both check boxes and the trimmed text are read once, so the predicate keeps them; a
            // null text becomes the empty query.
            final boolean caseSensitive = d_caseSensitiveCB.isSelected();
            final boolean wholeWord = d_wholeWordCB.isSelected();

            final String query      = this.d_findFld.getText() != null ? this.d_findFld.getText().trim() : "";

            if(wholeWord)
            {
                // Pattern.quote makes regex characters in the query literal, so searching "a.b"
                // matches only the text a.b. The \b anchors then require word boundaries on both
                // sides, so "cat" finds "the cat sat" but not "concatenate".
                final String quoted = Pattern.quote(query);
                final Pattern p = !caseSensitive ? Pattern.compile("\\b" + quoted + "\\b", Pattern.CASE_INSENSITIVE) : Pattern.compile("\\b" + quoted + "\\b");
                return str -> p.matcher(str).find();
            }
            else
            {
                // The case-insensitive search lowercases both sides with the default locale. The
                // query is lowercased once, and each tested string is lowercased on every call.
                if(caseSensitive)
                    return str -> str.contains(query);
                else
                {
                    final String lquery = query.toLowerCase();
                    return str -> str.toLowerCase().contains(lquery);
                }
            }
        }
    }

    /**
     * Tests one object reference either against one chosen object (is / is not) or against a
     * chosen set (is any / is none). The comparison combo decides which chooser is visible and
     * which test applies.
     */
    private static class SingleObjCompare<MedT extends Mediator, ObjT, RefT> extends guiPanel implements ISimplePropComparisonEd<ObjT, RefT>
    {
        private static final long serialVersionUID = 1L;

        /**
         * single is set when an identity test is given. IS and IS_NOT carry both an identity test
         * and an equals test, while IS_ONE_OF and IS_NONE_OF carry only a set-membership test.
         */
        private enum Comparison
        {
            IS(Intl.intl("is"), Intl.intl("Tests if the object's value is the selected value."),
               (o1, o2) -> o1 == o2, (o1, o2) -> Objects.equals(o1, o2), null),
            IS_NOT(Intl.intl("is not"), Intl.intl("Tests if the object's value is not the selected value."),
               (o1, o2) -> o1 != o2, (o1, o2) -> !Objects.equals(o1, o2), null),
            IS_ONE_OF(Intl.intl("is any"), Intl.intl("Tests if the object's value is one of the selected values."),
               null, null, (v1, v2) -> v2.contains(v1)),
            IS_NONE_OF(Intl.intl("is none"), Intl.intl("Tests if the object's value is none of the selected values."),
               null, null, (v1, v2) -> !v2.contains(v1));

            public final String          desc;
            public final String          tooltip;
            public final boolean         single;
            public final BiPredicate<Object, Object> singleTestIdentity;
            public final BiPredicate<Object, Object> singleTest;
            public final BiPredicate<Object, Set<?>> multiTest;

            private Comparison(String          desc,
                               String          tooltip,
                               BiPredicate<Object, Object> singleTestIdentity,
                               BiPredicate<Object, Object> singleTest,
                               BiPredicate<Object, Set<?>> multiTest)
            {
                this.desc               = desc;
                this.tooltip            = tooltip;
                this.single             = singleTestIdentity != null;
                this.singleTestIdentity = singleTestIdentity;
                this.singleTest         = singleTest;
                this.multiTest          = multiTest;
            }
        }

        private final RefT                d_nullOption;
        private final boolean             d_identityComp;
        private final guiComboBox<Comparison> d_comparisonCb;
        private final IValEditor<RefT>         d_compareSingle;
        private final IValEditor<Set<RefT>>    d_compareMulti;

        public SingleObjCompare(MedT vd, IValEditor<RefT> singleEd, IValEditor<Set<RefT>> multiEd, boolean identityComp, RefT nullOption)
        {
            this.d_identityComp      = identityComp;
            this.d_nullOption        = nullOption;
            this.d_comparisonCb      = guiUtil.newCombo(comp -> new Pair<>(comp.desc, comp.tooltip), Comparison.values());

            this.d_compareMulti      = multiEd;
            // Removing the choosers from the mediator's events means they receive events only
            // through this editor's update method.
            if(this.d_compareMulti instanceof IEventObserver obs)
                vd.getEvents().removeObserver(obs);

            this.d_compareSingle     = singleEd;
            if(this.d_compareSingle instanceof IEventObserver obs)
                vd.getEvents().removeObserver(obs);

            // Exactly one chooser is shown: the single chooser for is / is not, the set chooser
            // for the other two entries. It runs once now for the starting state.
            final Runnable updateControls = () -> {
                final boolean single = this.d_comparisonCb.getSelectedItem().single;
                this.d_compareSingle.getComponent().setVisible(single);
                this.d_compareMulti .getComponent().setVisible(!single);
            };
            updateControls.run();

            // The item listener also fires for the deselected item, but running updateControls
            // twice is harmless because it reads the current selection each time.
            this.d_comparisonCb.addItemListener(e -> updateControls.run());

            final GridBagHelper gb = new GridBagHelper(this);
            addTo(gb);
            gb.finalizeRows();
        }

        private void addTo(GridBagHelper gb)
        {
            gb.addRow(this.d_comparisonCb, this.d_compareSingle, this.d_compareMulti, 1.0);
        }

        @Override
        public guiPanel getUi()
        {
            return this;
        }

        @Override
        public void update(Events events)
        {
            if(this.d_compareMulti instanceof IEventObserver obs)
                obs.update(events);
            if(this.d_compareSingle instanceof IEventObserver obs)
                obs.update(events);
        }

        @Override
        public Predicate<RefT> getSimplePredicate()
        {
            // In single mode the chosen object is read once. If nothing is chosen and the property
            // holds d_nullOption, the property counts as null, so IS passes it and IS_NOT rejects
            // it. Any other property value is compared with the empty choice as it is.
            final Comparison comparison = this.d_comparisonCb.getSelectedItem();
            if(comparison.single)
            {
                final RefT ref = this.d_compareSingle.getValue();
                final BiPredicate<Object, Object> test = this.d_identityComp ? comparison.singleTestIdentity : comparison.singleTest;
                return val -> test.test(ref == null && val == this.d_nullOption ? null : val, ref);
            }
            // Set mode ignores d_identityComp and d_nullOption; membership follows the chosen
            // set's own contains.
            final Set<RefT> objs = this.d_compareMulti.getValue();
            return val -> comparison.multiTest.test(val, objs);
        }
    }

    /**
     * Tests a collection-valued property against a set of chosen objects with exactly / any / all
     * / none semantics.
     */
    private static class MultiObjCompare<ObjT, RefT> extends guiPanel implements ISimplePropComparisonEd<ObjT, Collection<? extends RefT>>
    {
        private static final long serialVersionUID = 1L;

        private enum Comparison
        {
            /**
             * EXACT needs equal sizes and every element of the property collection to be in the
             * selection. Property [a, b] against selection {b, a} passes; [a] against {a, b} fails
             * on size.
             */
            EXACT(Intl.intl("contains exactly"),  Intl.intl("Tests if the object's value set matches the selection."),
               (o1, o2) -> o1.size() == o2.size() && o1.stream().allMatch(o2::contains)),
            ANY(Intl.intl("contains any"), Intl.intl("Tests if the object's value set contains any of the selected values."),
               (o1, o2) -> o1.stream().anyMatch(o2::contains)),
            /**
             * The cheapest check comes first: a collection with fewer elements than the selection
             * cannot hold all of its distinct members. A Set property uses its own containsAll.
             * Otherwise, selections under 10 elements are checked with containsAll on the
             * collection itself, and larger ones against a LinkedIdentityHashSet built from it.
             */
            ALL(Intl.intl("contains all"), Intl.intl("Tests if the object's value set contains all of the selected values."),
               (o1, o2) ->
               {
                   if(o1.size() < o2.size())
                       return false;
                   if(o1 instanceof Set set)
                       return set.containsAll(o2);
                   if(o2.size() < 10)
                       return o1.containsAll(o2);
                   return new LinkedIdentityHashSet<>(o1).containsAll(o2);
               }),
            /**
             * NONE is the negation of ANY. An empty property collection fails ANY, passes NONE,
             * and passes ALL only when the selection is empty too.
             */
            NONE(Intl.intl("contains none"), Intl.intl("Tests if the object's value set doesn't contain any of the selected values."),
               (o1, o2) -> o1.stream().noneMatch(o2::contains));

            public final String          desc;
            public final String          tooltip;
            public final BiPredicate<? super Collection<?>, Set<?>> test;

            private Comparison(String          desc,
                               String          tooltip,
                               BiPredicate<? super Collection<?>, Set<?>> test)
            {
                this.desc    = desc;
                this.tooltip = tooltip;
                this.test    = test;
            }
        }

        private final guiComboBox<Comparison> d_comparisonCb    = guiUtil.newCombo(comp -> new Pair<>(comp.desc, comp.tooltip), Comparison.values());
        private final IValEditor<Set<RefT>>    d_compareMulti;

        public MultiObjCompare(Mediator vd, ObjSource<RefT> source, IValEditor<Set<RefT>> chooser)
        {
            // The chooser is detached from the mediator's events; update forwards events to it
            // instead. The source argument is not read here.
            this.d_compareMulti = chooser;
            if(this.d_compareMulti instanceof IEventObserver obsv)
                vd.getEvents().removeObserver(obsv);

            final GridBagHelper gb = new GridBagHelper(this);
            addTo(gb);
            gb.finalizeRows();
        }

        private void addTo(GridBagHelper gb)
        {
            gb.addRow(this.d_comparisonCb, this.d_compareMulti, 1.0);
        }

        @Override
        public guiPanel getUi()
        {
            return this;
        }

        @Override
        public void update(Events events)
        {
            if(this.d_compareMulti instanceof IEventObserver obsv)
                obsv.update(events);
        }

        @Override
        public Predicate<? super Collection<? extends RefT>> getSimplePredicate()
        {
            final Comparison comparison = this.d_comparisonCb.getSelectedItem();
            // The comparison and the chosen set are captured once per call, so later edits need a
            // new predicate.
            final Set<RefT> selection = this.d_compareMulti.getValue();
            return val -> comparison.test.test(val, selection);
        }
    }

    /**
     * Adapter with no UI of its own. UI, comm and events all go to the wrapped editor; only the
     * predicate changes.
     */
    private static class ConvertedComparison<ObjT, PropValT, CompareValT> implements ISimplePropComparisonEd<ObjT, PropValT>
    {
        private final Function<PropValT, CompareValT> d_valMapper;
        private final ISimplePropComparisonEd<ObjT, CompareValT> d_baseComparisonEd;

        public ConvertedComparison(Function<PropValT, CompareValT> valMapper, ISimplePropComparisonEd<ObjT, CompareValT> baseComparisonEd)
        {
            this.d_valMapper         = valMapper;
            this.d_baseComparisonEd  = baseComparisonEd;
        }

        @Override
        public guiPanel getUi()
        {
            return this.d_baseComparisonEd.getUi();
        }

        @Override
        public Comm getComm()
        {
            return this.d_baseComparisonEd.getComm();
        }

        @Override
        public void update(Events events)
        {
            this.d_baseComparisonEd.update(events);
        }

        @Override
        public Predicate<? super PropValT> getSimplePredicate()
        {
            // The base predicate is built once per call, so it follows the base editor's capture
            // rules, while the mapper runs on each tested value.
            final Predicate<? super CompareValT> basePred = this.d_baseComparisonEd.getSimplePredicate();
            return propVal -> basePred.test(this.d_valMapper.apply(propVal));
        }
    }

    /**
     * Also a java.util.Observer of its color button, so that a color change is reported through
     * the comm.
     */
    private static class ColorComparison<ObjT> extends guiPanel implements ISimplePropComparisonEd<ObjT, Color>, java.util.Observer
    {
        private static final long serialVersionUID = 1L;

        private enum Comparison
        {
            IS(Intl.intl("is"), equal -> equal),
            IS_NOT(Intl.intl("is not"), equal -> !equal);

            public final String          desc;
            public final Predicate<Boolean> test;

            private Comparison(String          desc,
                               Predicate<Boolean> test)
            {
                this.desc = desc;
                this.test = test;
            }
        }

        private final boolean d_includeAlpha;
        private final guiComboBox<Comparison> d_comparisonCb;
        private final ColorButton d_colorBtn;

        public ColorComparison(boolean includeAlpha)
        {
            this.d_includeAlpha = includeAlpha;
            this.d_comparisonCb = guiUtil.newCombo((Comparison c) -> new Pair<>(c.desc, null), Comparison.values());

            // Without alpha, OPT_NO_ALPHA is added to the button's options, matching the
            // predicate, which then ignores alpha.
            int colorOpts = 0;
            if(!includeAlpha)
                colorOpts |= SimpleColorChooser.OPT_NO_ALPHA;
            this.d_colorBtn = new ColorButton(colorOpts);
            d_colorBtn.addObserver(this);

            final GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(d_comparisonCb, d_colorBtn);
            gb.finalizeRows();
        }

        @Override
        public guiPanel getUi()
        {
            return this;
        }

        @Override
        public void update(Events events)
        {
        }

        @Override
        public void update(Observable o, Object arg)
        {
            // Each color change calls touch on the inherited d_comm with this panel. Changes in
            // the is / is not combo do not pass through here.
            this.d_comm.touch(this);
        }

        @Override
        public java.util.function.Predicate<? super Color> getSimplePredicate()
        {
            final Comparison comparison = this.d_comparisonCb.getSelectedItem();
            final Color selColor        = this.d_colorBtn.getColor();

            // With alpha, the colors must be equal through theUtil::equal. Without alpha only red,
            // green and blue are compared, so opaque red and half-transparent red match. Two nulls
            // match; a null against a color does not.
            final BiPredicate<Color, Color> compareColors = this.d_includeAlpha ? theUtil::equal : (c1, c2) ->
            {
                if(c1 == null)
                    return c2 == null;
                if(c2 == null)
                    return false;
                return c1.getRed() == c2.getRed() && c1.getGreen() == c2.getGreen() && c1.getBlue() == c2.getBlue();
            };

            return color -> comparison.test.test(compareColors.test(color, selColor));
        }
    }

    /**
     * Tests distributed values that are ICurve instances: whether the curve ever meets the
     * condition, never does, or has an average that meets it.
     */
    private static class CurveCompare<ObjT> extends guiPanel implements ISimplePropComparisonEd<ObjT, IDistributedVal<UnitDouble>>
    {
        private static final long serialVersionUID = 1L;

        /**
         * Entries only choose between isEver and averageIs, so a subclass that overrides those two
         * changes every query.
         */
        protected enum Query
        {
            EVER(Intl.intl("is ever"),
                 (comparator, value) -> comparator.isEver(value)),
            NEVER(Intl.intl("is never"),
                  (comparator, value) -> !comparator.isEver(value)),
            AVERAGE(Intl.intl("average is"),
                    (comparator, value) -> comparator.averageIs(value));

            public final String       desc;
            public final BiPredicate<CurveCompare, IDistributedVal<UnitDouble>> test;

            private Query(String       desc,
                          BiPredicate<CurveCompare, IDistributedVal<UnitDouble>> test)
            {
                this.desc     = desc;
                this.test     = test;
            }
        }

        /**
         * Unlike the other comparison enums there is no ≠ entry, so a curve cannot be tested for
         * "not equal".
         */
        public enum Comparison
        {
            LT("<",   c -> c <  0),
            LE("\u2264", c -> c <= 0),
            GT(">",   c -> c >  0),
            GE("\u2265", c -> c >= 0),
            EQ("=",   c -> c == 0);

            public final String       desc;
            public final DoublePredicate test;

            private Comparison(String       desc,
                               DoublePredicate test)
            {
                this.desc = desc;
                this.test = test;
            }
        }

        protected final ValueField<UnitDouble> d_field;
        protected final guiComboBox<Comparison> d_comparisonCb;
        protected final guiComboBox<Query> d_queryCb;
        protected final guiLabel d_toleranceLbl;
        protected final ValueField<UnitDouble> d_toleranceField;

        public CurveCompare(ValueField<UnitDouble> field, ValueField<UnitDouble> toleranceField)
        {
            this.d_field       = field;
            // isEver and averageIs read the field's unit, so the field must always hold a value.
            this.d_field.setNullAllowed(false);
            this.d_queryCb     = guiUtil.newCombo((Query c)      -> new Pair<>(c.desc, null), Query.values());
            this.d_comparisonCb= guiUtil.newCombo((Comparison c) -> new Pair<>(c.desc, null), Comparison.values());
            this.d_toleranceField = toleranceField;
            // The tolerance controls start hidden and appear only while = is selected.
            this.d_toleranceField.setVisible(false);

            this.d_toleranceLbl = guiUtil.lbl(Intl.intl("with tolerance:"), "");
            this.d_toleranceLbl.setVisible(false);

            // Reacts only to SELECTED events, so the DESELECTED event sent for the old item on
            // each change is ignored. It is registered on both combos, but only the comparison
            // selection decides whether the tolerance controls show.
            final ItemListener listener = new ItemListener()
            {
                @Override
                public void itemStateChanged(ItemEvent e)
                {
                    if(e.getStateChange() == ItemEvent.SELECTED)
                    {
                        final boolean showTolerance = CurveCompare.this.d_comparisonCb.getSelectedItem() == Comparison.EQ;
                        CurveCompare.this.d_toleranceField.setVisible(showTolerance);
                        CurveCompare.this.d_toleranceLbl.setVisible(showTolerance);
                        repaint();
                    }
                }
            };
            this.d_queryCb.addItemListener(listener);
            this.d_comparisonCb.addItemListener(listener);

            final GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(this.d_queryCb, this.d_comparisonCb, 1.0, this.d_field);
            gb.addRow(this.d_toleranceLbl, this.d_toleranceField, 1.0);
            gb.finalizeRows();
        }

        @Override
        public java.util.function.Predicate<IDistributedVal<UnitDouble>> getSimplePredicate()
        {
            // Only the query is captured. isEver and averageIs read the field, the comparison and
            // the tolerance again on every test.
            final Query query = this.d_queryCb.getSelectedItem();
            return val -> query.test.test(this, val);
        }

        @Override
        public guiPanel getUi()
        {
            return this;
        }

        @Override
        public void update(Events events){}

        protected boolean isEver(IDistributedVal<UnitDouble> dv)
        {
            final UnitDouble udValue = this.d_field.getValue();
            final Comparison comparison = this.d_comparisonCb.getSelectedItem();
            // The tolerance comes from the tolerance field, converted into the target field's
            // unit, but only while that field is visible (comparison =); otherwise 1e-9 is used.
            final double epsilon = this.d_toleranceField.isVisible()
                    ? this.d_toleranceField.getValue().get(this.d_field.getValue().getUnit())
                    : 1e-9;

            // The curve's extremes decide: < and ≤ check the minimum, > and ≥ the maximum, and =
            // holds when the target lies between them within epsilon. For a curve from 2 to 8, = 5
            // and > 7 pass, while < 1 fails because the minimum 2 is not below 1.
            if(dv instanceof ICurve curve)
            {
                return switch(comparison){
                    case  LT -> curve.getMin().lt    (udValue, epsilon);
                    case  LE -> curve.getMin().le    (udValue, epsilon);
                    case  GT -> curve.getMax().gt    (udValue, epsilon);
                    case  GE -> curve.getMax().ge    (udValue, epsilon);
                    case  EQ -> curve.getMin().compareToRel(udValue, epsilon) <= 0
                            && curve.getMax().compareToRel(udValue, epsilon) >= 0;
                    default  -> false;
                };
            }

            assert false : "PrompComparisonsFramework.CurveCompare.isEver was assigned a prop that isn't a curve.";
            return false;
        }

        protected boolean averageIs(IDistributedVal<UnitDouble> dv)
        {
            final UnitDouble udValue = this.d_field.getValue();
            final Comparison comparison = this.d_comparisonCb.getSelectedItem();
            final double tolerance = this.d_toleranceField.isVisible()
                                   ? this.d_toleranceField.getValue().get(this.d_field.getValue().getUnit())
                                   : 1e-9;

            if(dv instanceof ICurve curve)
            {
                // The average is compared by compareTo with the tolerance, and the sign feeds the
                // comparison; average 4 against target 5 passes < and ≤.
                return comparison.test.test(curve.getAvg().compareTo(udValue, tolerance));
            }

            assert false : "PrompComparisonsFramework.CurveCompare.isEver was assigned a type that isn't a curve.";
            return false;
        }
    }

    /**
     * Extends the curve tests to IUrn values by looking at each ball; curves still go to the
     * CurveCompare code.
     */
    private static class DistributedValueCompare<ObjT> extends CurveCompare<ObjT>
    {
        private static final long serialVersionUID = 1L;

        public DistributedValueCompare(ValueField field, ValueField toleranceField)
        {
            super(field, toleranceField);
        }

        @Override
        public boolean isEver(IDistributedVal<UnitDouble> dv)
        {
            final UnitDouble      udValue    = this.d_field.getValue();
            final Comparison comparison = this.d_comparisonCb.getSelectedItem();

            // For an urn, "ever" means at least one ball meets the comparison, judged by compareTo
            // with no tolerance argument, so the tolerance field plays no part. Balls 1, 3 and 6
            // with > 5 pass because of 6.
            if(dv instanceof IUrn<UnitDouble> discrete)
            {
                final Stream<UnitDouble> balls = discrete.stream();
                return balls.anyMatch(ball -> comparison.test.test(ball.compareTo(udValue)));
            }

            return super.isEver(dv);
        }

        @Override
        public boolean averageIs(IDistributedVal<UnitDouble> dv)
        {
            final UnitDouble udValue = this.d_field.getValue();
            final Comparison comparison = this.d_comparisonCb.getSelectedItem();

            if(dv instanceof IUrn<UnitDouble> discrete)
            {
                // The urn's average comes from UrnUtil.getUrnStats, which is given a supplier of
                // UrnStats holding three zeros in the target's unit.
                final UnitDouble average = UrnUtil.getUrnStats(discrete, () -> new UrnUtil.UrnStats(new UnitDouble(0.0, udValue.getUnit()), new UnitDouble(0.0, udValue.getUnit()), new UnitDouble(0.0, udValue.getUnit()))).avg;
                return comparison.test.test(average.compareTo(udValue));
            }

            // Only curves fall back to the parent; any other distributed type trips the assertion
            // and fails.
            if(dv instanceof ICurve curve)
                return super.averageIs(curve);

            assert false : "PrompComparisonsFramework.DistributedValueCompare.averageIs was given a type that isn't a distributed value or curve.";
            return false;
        }
    }

    /**
     * Tests an urn of objects by the weight it gives one chosen object, against a weight entered
     * in the field.
     */
    private static class ObjectUrnCompare<MedT extends Mediator, ObjT, RefT> extends guiPanel implements ISimplePropComparisonEd<ObjT, IUrn<RefT>>
    {
        private static final long serialVersionUID = 1L;

        private enum Comparison
        {
            LT("<",   c -> c <  0),
            LE("\u2264", c -> c <= 0),
            GT(">",   c -> c >  0),
            GE("\u2265", c -> c >= 0),
            EQ("=",   c -> c == 0),
            NEQ("\u2260", c -> c != 0);

            public final String       desc;
            public final DoublePredicate test;

            private Comparison(String            desc,
                               DoublePredicate test)
            {
                this.desc = desc;
                this.test = test;
            }
        }

        private final IValEditor<RefT> d_objectCombo;
        private final guiComboBox<Comparison> d_comparisonCb;
        private final ValueField<UnitDouble> d_weightPercentField;
        private final guiLabel d_weightLabel;

        public ObjectUrnCompare(MedT med, IValEditor<RefT> combo, ValueField<UnitDouble> weightPercentField)
        {
            this.d_objectCombo       = combo;
            this.d_weightLabel = guiUtil.lbl(Intl.intl("with weight"), "");
            this.d_comparisonCb = guiUtil.newCombo((Comparison c) -> new Pair<>(c.desc, null), Comparison.values());
            // Starts on > so the default condition reads as the object having more than the
            // entered weight.
            this.d_comparisonCb.setSelectedItem(Comparison.GT);
            this.d_weightPercentField = weightPercentField;

            if(this.d_objectCombo instanceof IEventObserver obs)
                med.getEvents().removeObserver(obs);

            final GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(this.d_objectCombo, this.d_weightLabel, this.d_comparisonCb, this.d_weightPercentField);
            gb.finalizeRows();
        }

        @Override
        public Predicate<? super IUrn<RefT>> getSimplePredicate()
        {
            final RefT ref = this.d_objectCombo.getValue();
            final Comparison comparison = this.d_comparisonCb.getSelectedItem();
            final UnitDouble weightCompareVal = this.d_weightPercentField.getValue();

            return b -> {
                // An object missing from the weight map counts as weight 0.0, so it fails > 0 and
                // passes = 0. The field is converted to Unit.ONE, so if its unit is percent, 25 %
                // is compared as 0.25. theUtil.compare gets tolerance 1e-9.
                final Double weight = b.getWeights().get(ref);

                final double compared = theUtil.compare(weight != null ? weight : 0.0, weightCompareVal.get(Unit.ONE), 1e-9);
                return comparison.test.test(compared);
            };
        }

        @Override
        public guiPanel getUi()
        {
            return this;
        }

        @Override
        public void update(Events events)
        {
            if(this.d_objectCombo instanceof IEventObserver obsv)
                obsv.update(events);
        }
    }

    /**
     * Tests a variant of UnitDouble values: its initial value, or whether its discrete values
     * ever, never or always meet a comparison against the field.
     */
    private static class UDVariantCompare<ObjT> extends guiPanel implements ISimplePropComparisonEd<ObjT, IVariant<UnitDouble>>
    {
        private static final long serialVersionUID = 1L;

        /**
         * Each range applies the scalar test to getInitialValue or to the val of each entry from
         * getDiscreteValues(true).
         */
        private enum Range
        {
            INITIALLY(Intl.intl("is initially"),
                   (variant, test) -> test.test(variant.getInitialValue())),
            EVER(Intl.intl("is ever"),
                 (variant, test) -> variant.getDiscreteValues(true).stream().map(e -> e.val).anyMatch(test)),
            NEVER(Intl.intl("is never"),
                  (variant, test) -> variant.getDiscreteValues(true).stream().map(e -> e.val).noneMatch(test)),
            ALWAYS(Intl.intl("is always"),
                   (variant, test) -> variant.getDiscreteValues(true).stream().map(e -> e.val).allMatch(test));

            public final String desc;
            public final BiPredicate<IVariant<UnitDouble>, Predicate<UnitDouble>> test;

            private Range(String                                                        desc,
                          BiPredicate<IVariant<UnitDouble>, Predicate<UnitDouble>> test)
            {
                this.desc = desc;
                this.test = test;
            }
        }

        private enum Comparison
        {
            LT("<",   c -> c <  0),
            LE("\u2264", c -> c <= 0),
            GT(">",   c -> c >  0),
            GE("\u2265", c -> c >= 0),
            EQ("=",   c -> c == 0),
            NEQ("\u2260", c -> c != 0);

            public final String       desc;
            public final IntPredicate test;

            private Comparison(String desc,
                               IntPredicate test)
            {
                this.desc = desc;
                this.test = test;
            }
        }

        private final ValueField<UnitDouble> d_field;
        private final guiComboBox<Range> d_rangeCb;
        private final guiComboBox<Comparison> d_comparisonCb;
        private final Comparator<UnitDouble> d_comparator;

        public UDVariantCompare(ValueField<UnitDouble> field, Comparator<UnitDouble> comparator)
        {
            this.d_field = field;
            this.d_field.setNullAllowed(false);
            this.d_rangeCb = guiUtil.newCombo((Range c)      -> new Pair<>(c.desc, null), Range.values());
            this.d_comparisonCb = guiUtil.newCombo((Comparison c) -> new Pair<>(c.desc, null), Comparison.values());
            this.d_comparator = comparator;

            final GridBagHelper gb = new GridBagHelper(this);
            gb.add(this.d_rangeCb, this.d_comparisonCb, this.d_field);
            gb.finalizeRows();
        }

        @Override
        public Predicate<? super IVariant<UnitDouble>> getSimplePredicate()
        {
            final Range range = this.d_rangeCb.getSelectedItem();
            final Comparison comparison = this.d_comparisonCb.getSelectedItem();

            // EVER and NEVER combined with = or ≠ take special paths. EVER = asks whether the
            // target lies between the smallest and largest discrete values, EVER ≠ whether any
            // discrete value differs from it, NEVER = negates EVER =, and NEVER ≠ requires every
            // discrete value to equal the target.
            if(range == Range.EVER)
            {
                if(comparison == Comparison.EQ)
                    return variant -> everEqual(variant, this.d_field.getValue(), this.d_comparator);
                if(comparison == Comparison.NEQ)
                    return variant -> everNotEqual(variant, this.d_field.getValue(), this.d_comparator);
            }
            if(range == Range.NEVER)
            {
                if(comparison == Comparison.EQ)
                    return variant -> !everEqual(variant, this.d_field.getValue(), this.d_comparator);
                if(comparison == Comparison.NEQ)
                    return variant -> Range.ALWAYS.test.test(variant, (Predicate<UnitDouble>)(val -> Comparison.EQ.test.test(this.d_comparator.compare(val, this.d_field.getValue()))));
            }
            // Every other combination applies the selected comparison to each value the range
            // picks. The field is read on every test, so later edits affect existing predicates.
            final Predicate<UnitDouble> compareInstantaneous =
                val ->
                {
                    if(val == null)
                    {
                        assert false : "PropComparisonsFramework.factory().UDVariantCompare does not yet support comparing to null values. Update UDVariantCompare to handle this case.";
                        return false;
                    }
                    final int compared = this.d_comparator.compare(val, this.d_field.getValue());
                    return comparison.test.test(compared);
                };

            return variant -> range.test.test(variant, compareInstantaneous);
        }

        @Override
        public guiPanel getUi()
        {
            return this;
        }

        @Override
        public void update(Events events)
        {
        }

        /**
         * Discrete values 1 and 4 with target 3 give true, since 1 ≤ 3 and 4 ≥ 3 within 1e-9, even
         * though no discrete value is 3. An empty value list makes get() throw
         * NoSuchElementException, which trips the assertion and gives false.
         */
        private static boolean everEqual(IVariant<UnitDouble> variant, UnitDouble value, Comparator comparator)
        {
            try
            {
                return ((UnitDouble)variant.getDiscreteValues(true).stream().map(e -> e.val).min(comparator).get()).le(value, 1e-9)
                    && ((UnitDouble)variant.getDiscreteValues(true).stream().map(e -> e.val).max(comparator).get()).ge(value, 1e-9);
            }
            catch(NoSuchElementException e)
            {
                assert false : "PropComparisonsFramework.factory().UDVariantCompare.everEqual does not yet support comparing to null values. Update UDVariantCompare.everEqual to handle this case.";
                return false;
            }
        }

        /**
         * True as soon as one discrete value differs from the target by eq with 1e-9; if all are
         * equal the result is false. allMatch on an empty stream is true, so an empty list returns
         * false without reaching the catch.
         */
        private static boolean everNotEqual(IVariant<UnitDouble> variant, UnitDouble value, Comparator comparator)
        {
            try
            {
                return !(variant.getDiscreteValues(true).stream().allMatch(e -> e.val.eq(value, 1e-9)));
            }
            catch(NoSuchElementException e)
            {
                assert false : "PropComparisonsFramework.factory().UDVariantCompare.everNotEqual does not yet support comparing to null values. Update UDVariantCompare.everNotEqual to handle this case.";
                return false;
            }
        }
    }

    /**
     * Same range choices as UDVariantCompare, but each value is tested with d_compare against one
     * option picked from a fixed list, and there is no comparison combo.
     */
    private static class OptionsVariant<ObjT, ValT> extends guiPanel implements ISimplePropComparisonEd<ObjT, IVariant<ValT>>
    {
        private static final long serialVersionUID = 1L;

        private enum Range
        {
            INITIALLY(Intl.intl("is initially")),
            EVER(Intl.intl("is ever")),
            NEVER(Intl.intl("is never")),
            ALWAYS(Intl.intl("is always"));

            public final String desc;

            private Range(String desc)
            {
                this.desc = desc;
            }

            /**
             * With no discrete values, EVER gives false while NEVER and ALWAYS give true,
             * following the stream match rules.
             */
            private <ValT> boolean test(IVariant<ValT> variant, Predicate<? super ValT> test)
            {
                return switch(this)
                {
                    case INITIALLY -> test.test(variant.getInitialValue());
                    case EVER      -> variant.getDiscreteValues(true).stream().map(e -> e.val).anyMatch(test);
                    case NEVER     -> variant.getDiscreteValues(true).stream().map(e -> e.val).noneMatch(test);
                    case ALWAYS    -> variant.getDiscreteValues(true).stream().map(e -> e.val).allMatch(test);
                };
            }
        }

        private final guiComboBox<Range> d_rangeCb = guiUtil.newCombo((Range c) -> new Pair<>(c.desc, null), Range.values());
        private final guiComboBox<? extends ValT> d_valuesCb;
        private final BiPredicate<? super ValT, ? super ValT> d_compare;

        public OptionsVariant(Collection<? extends ValT> valuesColl,
                              Function<? super ValT, Pair<String, String>> formatVal,
                              BiPredicate<? super ValT, ? super ValT> compare)
        {
            this.d_valuesCb     = guiUtil.newCombo(formatVal, valuesColl);
            this.d_compare      = compare;

            final GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(this.d_rangeCb, this.d_valuesCb);
            gb.finalizeRows();
        }

        @Override
        public Predicate<? super IVariant<ValT>> getSimplePredicate()
        {
            // The range and the option are captured once, so the predicate keeps them after later
            // edits.
            final Range range = this.d_rangeCb.getSelectedItem();
            final ValT selVal = this.d_valuesCb.getSelectedItem();

            return variant -> range.test(variant, v -> this.d_compare.test(v, selVal));
        }

        @Override
        public guiPanel getUi()
        {
            return this;
        }

        @Override
        public void update(Events events) {}
    }

    /**
     * Resolves the object source for a mediator; singleObj and multiObj call it each time they
     * create an editor.
     */
    public interface ObjSrcSupplier<MedT extends Mediator, RefT>
    {
        public ObjSource<RefT> get(MedT med);
    }
}
