package melvotra.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Typed properties with defaults, set, copy. */
class PropertySetTest {
	static final RWProp<Integer> COUNT = new RWProp<>("count", Integer.class, 3);
	static final RWProp<String> NAME = new RWProp<>("name", String.class, "none");
	static final RProp<Double> SCALE = new RProp<>("scale", Double.class);

	@Test
	void typedValuesWithDefaultsSetAndCopy() {
		for (PropertySet set : new PropertySet[] {new PropertySet(), new LWPropertySet()}) {
			assertEquals(3, set.get(COUNT));
			assertFalse(set.isDefined(COUNT));
			assertNull(set.get(SCALE));
			set.set(COUNT, 7);
			set.setIfNotDefault(NAME, "none"); // default: left undefined
			assertEquals(7, set.get(COUNT));
			assertFalse(set.isDefined(NAME));

			PropertySet copy = set.clone();
			copy.set(COUNT, 9);
			assertEquals(7, set.get(COUNT), "the copy has its own values");
			assertEquals(set.getClass(), copy.getClass());

			PropertySet target = new LWPropertySet(Map.of("name", "x"));
			target.merge(set, Stream.of(COUNT, NAME));
			assertEquals(7, target.get(COUNT));
			assertFalse(target.isDefined(NAME), "merge removes what the source does not define");
			assertTrue(target.compare(set, COUNT, NAME));
			assertTrue(target.surrogateCompare(set, Stream.of(COUNT, NAME)));

			set.remove(COUNT);
			assertEquals(3, set.get(COUNT));
			assertTrue(set.isEmpty());
		}
	}

	@Test
	void declaredPropsAndPropValues() {
		assertTrue(IPropertySet.getAllDeclaredPublicStaticProps(PropertySetTest.class).isEmpty(), "only public fields are listed");
		assertEquals(2, IPropertySet.getAllDeclaredPublicStaticProps(Holder.class).size());
		assertEquals("x", PropValue.of("x").orElse("y"));
		assertTrue(PropValue.<String>nullIsNonUniform(null).isNonUniform());
		assertTrue(PropValue.ofNull().isPresent());
		assertTrue(PropValue.unsupported().isEmpty());
	}

	public static class Holder {
		public static final RWProp<Integer> A = new RWProp<>("a", Integer.class, 1);
		public static final RProp<String> B = new RProp<>("b", String.class);
		public static final String NOT_A_PROP = "c";
		public final RWProp<Integer> notStatic = new RWProp<>("d", Integer.class);
	}
}
