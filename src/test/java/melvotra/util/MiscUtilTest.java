package melvotra.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import melvotra.gui.colorscheme.ColorScheme;
import melvotra.util.WebUrls.SupportDoc;
import melvotra.util.WebUrls.SupportProduct;
import melvotra.util.WebUrls.SupportVersion;

/** WebUrls, RevisionToInt, SemaphoreLock, CachedValue/SoftCachedValue, ColorScheme. */
class MiscUtilTest {
	@Test
	void webUrlsByProductDocAndVersion() {
		String latest = WebUrls.getSupportUrl(SupportProduct.Pathfinder, SupportDoc.Manual, null);
		assertTrue(latest.contains("/latest/"));
		String v = WebUrls.getSupportUrl(SupportProduct.Pathfinder, SupportDoc.Manual, SupportVersion.get(2024, 2));
		assertEquals(latest.replace("/latest/", "/2024-2/"), v);
		List<String> ventus = WebUrls.getAllUrls(SupportProduct.Ventus, null);
		assertEquals(2, ventus.size());
		assertEquals(10, WebUrls.getAllUrls().size());
	}

	@Test
	void revisionAndSemaphoreLock() {
		RevisionToInt rev = new RevisionToInt("2025.3.1127");
		assertEquals(List.of(2025, 3, 1127), List.of(rev.yyyy, rev.n, rev.mmdd));
		assertThrows(NumberFormatException.class, () -> new RevisionToInt("2025.x.1"));

		Semaphore sem = new Semaphore(1);
		try (SemaphoreLock lock = new SemaphoreLock(sem)) {
			assertTrue(lock.isValid());
			assertFalse(SemaphoreLock.whileHeld(sem, () -> fail("must not run while held")));
		}
		assertEquals(1, sem.availablePermits());
		AtomicInteger runs = new AtomicInteger();
		assertTrue(SemaphoreLock.whileHeld(sem, runs::incrementAndGet));
		assertEquals(1, runs.get());
	}

	@Test
	void cachedValuesComputeOnce() {
		AtomicInteger calls = new AtomicInteger();
		CachedValue<String> cv = new CachedValue<>();
		assertEquals("v1", cv.get(() -> "v" + calls.incrementAndGet()));
		assertEquals("v1", cv.get(() -> "v" + calls.incrementAndGet()));
		CachedValue<String> copy = cv.clone();
		cv.clear();
		assertEquals("v2", cv.computeIfAbsent(() -> "v" + calls.incrementAndGet()));
		assertTrue(copy.equals(new CachedValue<>("v1")));

		SoftCachedValue<String> soft = new SoftCachedValue<>();
		assertEquals("s", soft.get(() -> "s"));
		assertTrue(soft.isCached());
		assertEquals("s", soft.get(() -> "other"));
		soft.cache(null);
		assertNull(soft.get(() -> "other"), "a cached null is kept");
		soft.clear();
		assertFalse(soft.isCached());
	}

	@Test
	void colorSchemeStoresAndLoadsColors() {
		IPropertySet.Prop<Color> bg = new IPropertySet.Prop<>("background", Color.WHITE);
		ColorScheme cs = new ColorScheme("Dark");
		assertEquals(Color.WHITE, cs.getColor(bg));
		cs.setColor(bg, new Color(0x10, 0x20, 0x30));
		Properties props = new Properties();
		cs.store(props, "colors.");
		assertEquals("0x102030", props.getProperty("colors.Dark.background"));
		props.setProperty("colors.Dark.bad", "not a colour");

		ColorScheme loaded = new ColorScheme("Dark");
		loaded.load(props, "colors.Dark.");
		assertEquals(new Color(0x102030), loaded.getColor(bg));
		assertArrayEquals(new String[] {"background"}, loaded.getColorNames());
		assertEquals("", ColorScheme.encodeColor(null));

		ColorScheme copy = (ColorScheme) loaded.clone("Copy");
		copy.setColor(bg, Color.RED);
		assertEquals(new Color(0x102030), loaded.getColor(bg), "the clone changes alone");
	}
}
