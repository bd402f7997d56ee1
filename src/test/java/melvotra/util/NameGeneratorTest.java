package melvotra.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Unique names from a base name against names in use. */
class NameGeneratorTest {
	@Test
	void uniqueNamesAgainstNamesInUse() {
		NameGenerator gen = new NameGenerator("Room");
		gen.registerNames(List.of("Room01", "Room03"));
		assertEquals("Room02", gen.generateAndRegisterName());
		assertEquals(List.of("Room04", "Room05"), gen.generateNames(2));
		assertEquals("Hall", gen.generateValidName("Hall"));
		gen.registerName("Hall");
		assertEquals("Hall01", gen.generateValidName("Hall"));
		assertEquals("Room04", gen.generateValidName("Room01"), "the generator's own base name follows its sequence");
		gen.unregisterName("Room01");
		assertEquals("Room01", gen.generateValidName("Room01"));
		assertTrue(gen.isRegistered("Room02"));
		gen.updateRegisteredName("Room02", "Lobby");
		assertFalse(gen.isRegistered("Room02"));
	}

	@Test
	void duplicatesAllowed() {
		NameGenerator gen = new NameGenerator("Door", 3, true);
		gen.registerName("Door001");
		assertEquals("Door001", gen.generateName());
		assertEquals(List.of("Door", "Door"), gen.generateValidNames(2, "Door", Filters.rejectAll()));
	}
}
