package melvotra.util.value;

import static org.junit.jupiter.api.Assertions.*;

import java.text.ParseException;
import java.util.List;
import java.util.Locale;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.junit.jupiter.api.Test;

import melvotra.units.UnitDouble;
import melvotra.util.Global;
import melvotra.util.Pair;
import melvotra.util.theUtil;
import melvotra.util.value.DiscreteVariant.Entry;

/** Variant values with their units, and the unit conversions they rest on. */
class VariantTest {
	static UnitDouble min(double v) { return new UnitDouble(v, NonSI.MINUTE); }

	@Test
	void constAndDiscreteVariants() {
		IVariant<String> always = VariantUtil.newVariant("open");
		assertInstanceOf(ConstVariant.class, always);
		assertTrue(always.isAlways("open"));
		assertEquals(new UnitDouble(0, SI.SECOND), always.getDiscreteValues(true).get(0).t);

		// entries are sorted by time; an entry at t=0 (in any time unit) becomes the initial value
		IVariant<String> v = VariantUtil.newVariant("closed", new Entry<>(min(2), "open"), new Entry<>(min(0), "ajar"));
		DiscreteVariant<String> dv = assertInstanceOf(DiscreteVariant.class, v);
		assertEquals("ajar", dv.initVal);
		assertEquals(List.of(new Entry<>(new UnitDouble(120, SI.SECOND), "open")), v.getDiscreteValues(false));
		assertFalse(v.isAlways("ajar"));
		assertInstanceOf(ConstVariant.class, VariantUtil.setInitialValue(always, "shut"));
		assertEquals("shut", VariantUtil.setInitialValue(v, "shut").getInitialValue());

		IVariant<UnitDouble> len = VariantUtil.newVariant(new UnitDouble(1, NonSI.FOOT));
		assertEquals("Always 0.3048 m", VariantUtil.describeUDVariant(len, () -> SI.METER));
		assertEquals(VariantUtil.newVariant(new UnitDouble(0.3048, SI.METER)), len, "equal values in other units");
	}

	@Test
	void cyclicValuesCompareWithoutEndlessRecursion() {
		Object[] h1 = new Object[2], h2 = new Object[2], h3 = new Object[2];
		var v1 = VariantUtil.newVariant(new Pair<Object, Object>("x", h1));
		var v2 = VariantUtil.newVariant(new Pair<Object, Object>("x", h2));
		var v3 = VariantUtil.newVariant(new Pair<Object, Object>("x", h3));
		h1[0] = v1; // v1 -> pair -> array -> v1
		h2[0] = v2;
		h3[0] = v3;
		h3[1] = "y";
		assertTrue(theUtil.equal(v1, v2));
		assertFalse(theUtil.equal(v1, v3));
		assertTrue(theUtil.equal(new Pair<>(1, new int[] {2}), new Pair<>(1, new int[] {2})));
		assertFalse(theUtil.equal(new Pair<>(1, 2), new Pair<>(1, 3)));
	}

	@Test
	void unitValuesParseAndFormat() throws ParseException {
		assertEquals(new UnitDouble(0.002, SI.METER), Global.parseUnitDouble("2mm", null, Locale.US));
		assertEquals(new UnitDouble(3, NonSI.FOOT), Global.parseUnitDouble("3 ft", SI.METER, Locale.US));
		assertEquals(new UnitDouble(20, SI.CELSIUS), Global.parseUnitDouble("20 C", SI.KELVIN, Locale.US),
				"C is read as °C");
		assertEquals(new UnitDouble(5, Unit.ONE), Global.parseUnitDouble("5", null, Locale.US));
		assertThrows(ParseException.class, () -> Global.parseUnitDouble("3 s", SI.METER, Locale.US));
		assertThrows(ParseException.class, () -> Global.parseUnitDouble("3 parsec", null, Locale.US));

		UnitDouble rate = new UnitDouble(3, SI.MEGA(SI.BIT).divide(SI.SECOND));
		assertEquals(rate, Global.parseUnitDouble(rate.toString(), null, Locale.US), "toString parses back");
		assertEquals("1.5 m", Global.format(new UnitDouble(1.5, SI.METER)));
		assertEquals("3.28084 ft", Global.format(new UnitDouble(1, SI.METER), NonSI.FOOT));
	}
}
