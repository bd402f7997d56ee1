package melvotra.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;

import melvotra.scene3d.gui.RenderPrefs;
import melvotra.util.stat.InfiniteUrn;
import melvotra.util.stat.Urn;

/** Typed preferences stored to a file and read back; number formatting and urn draws. */
class PrefsAndFormatsTest {
	static final TypedProp<Integer> COUNT = TypedProps.newProp("Test.count", 3);
	static final TypedProp<Double> RATIO = TypedProps.newProp("Test.ratio", 0.5);
	static final TypedProp<Boolean> FLAG = TypedProps.newProp("Test.flag", false);
	static final TypedProp<Color> COLOR = TypedProps.newProp("Test.color", Color.class, Color.BLACK);

	@Test
	void typedPreferencesSurviveAFile() throws Exception {
		TeciProps shared = new TeciProps();
		shared.set(RATIO, 0.25);
		TeciProps local = new TeciProps(shared);
		assertEquals(3, local.get(COUNT), "undefined: the default");
		assertEquals(0.25, local.get(RATIO), "from the shared preferences");
		local.set(COUNT, 7);
		local.set(FLAG, true);
		local.set(COLOR, new Color(10, 20, 30));

		ByteArrayOutputStream file = new ByteArrayOutputStream();
		local.store(file, null);
		TeciProps read = new TeciProps();
		read.load(new ByteArrayInputStream(file.toByteArray()));
		assertEquals(7, read.get(COUNT));
		assertTrue(read.get(FLAG));
		assertEquals(new Color(10, 20, 30), read.get(COLOR));
		assertEquals(0.5, read.get(RATIO), "shared values are not stored with the local ones");

		read.setProperty(COUNT.key.toString(), "seven");
		assertEquals(3, read.get(COUNT), "unparsable: the default");
		read.set(COUNT, null);
		read.set(FLAG.key.toString(), null);
		assertFalse(read.containsKey(COUNT.key.toString()) || read.containsKey(FLAG.key.toString()), "set to null: cleared");
	}

	@Test
	void systemPropertiesAndSafeModeOverridePreferences() {
		TeciProps prefs = new TeciProps();
		prefs.set(COUNT, 7);
		System.setProperty(COUNT.key.toString(), "9");
		try {
			assertEquals(9, prefs.getSystemOverLocal(COUNT));
		}
		finally {
			System.clearProperty(COUNT.key.toString());
		}
		assertEquals(7, prefs.getSystemOverLocal(COUNT));

		Prefs.loadSafeModeProps(RenderPrefs.class, prefs);
		assertEquals(RenderPrefs.OpenGlDriver.getSafeDriver().ordinal(), prefs.get(RenderPrefs.PROP_GL_DRIVER));
	}

	@Test
	void numbersFormatAndParseInTheLocale() throws ParseException {
		assertEquals(1234.5, Global.parseDouble("1,234.5", Locale.US));
		assertEquals(1234.5, Global.parseDouble("1.234,5", Locale.GERMANY));
		assertThrows(ParseException.class, () -> Global.parseDouble("12x", Locale.US));
		assertEquals("1.0E05", Global.formatGraph(100000));
		assertEquals("12.35", Global.formatGraph(12.3456));
		Locale def = Locale.getDefault();
		try {
			Global.setLocale(Locale.US);
			assertEquals("3.14159", Global.format(Math.PI));
			assertEquals("3.14", Global.format(Math.PI, 3));
		}
		finally {
			Global.setLocale(def);
		}
	}

	@Test
	void urnDrawsByItsWeights() {
		InfiniteUrn<String> urn = new InfiniteUrn<>(Map.of("red", 0.75, "blue", 0.25));
		Random rand = new Random(7);
		int red = 0;
		for(int i = 0; i < 4000; i++) {
			if(urn.getValue(rand).equals("red")) red++;
		}
		assertEquals(3000, red, 150);
		Urn<String> balls = urn.distribute(8);
		assertEquals(Map.of("red", 0.75, "blue", 0.25), balls.getWeights());
		assertEquals("[red=75 %, ...]", new InfiniteUrn<String>("red", 0.75, new Object[] {"blue", 0.25}).format2(s -> s));
	}
}
