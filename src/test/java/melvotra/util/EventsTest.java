package melvotra.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Events are recorded and delivered to observers. */
class EventsTest {
	static class Shape {}
	static class Box extends Shape {}
	static class Ball extends Shape {}

	@Test
	void changesAreRecordedAndDelivered() {
		Events evts = new Events();
		List<String> seen = new ArrayList<>();
		IEventObserver obs = e -> {
			IEventRecord<Shape> rec = e.getEvents(Shape.class);
			seen.add(rec.getAddedObjs().size() + "/" + rec.getChangedObjs("color").size() + "/" + rec.getChanges());
		};
		evts.addObserver(obs);
		Box box = new Box();
		Ball ball = new Ball();
		try (var pause = evts.openPause()) {
			evts.added(box);
			evts.changed(ball, "color");
			evts.changed(box, "color"); // already added: stays an add
			assertTrue(evts.isAdded(box));
			assertTrue(evts.isChanged(ball, "color"));
			assertTrue(evts.isChannelAffected(Box.class));
			assertTrue(seen.isEmpty(), "nothing is delivered while paused");
		}
		assertEquals(List.of("1/1/[color]"), seen);
		assertFalse(evts.isChanged(ball), "events are cleared once delivered");

		evts.changed(ball); // no change named: a general change
		assertEquals("0/0/[" + Events.EVT_GENERAL + "]", seen.get(1));
		evts.removeObserver(obs);
		evts.removed(box);
		assertEquals(2, seen.size());
	}

	@Test
	void compositeAndFilteredRecords() {
		EventChannel<Box> boxes = new EventChannel<>(Box.class, true);
		EventChannel<Ball> balls = new EventChannel<>(Ball.class, true);
		Box b1 = new Box(), b2 = new Box();
		Ball ball = new Ball();
		boxes.added(b1);
		boxes.changed(b2, "size");
		balls.changed(ball, "color", "size");
		balls.removed(ball); // a removal drops its changes

		IEventRecord<Shape> all = new CompositeEvtRec<Shape>(List.of(boxes, balls));
		assertEquals(Set.of(b1), all.getAddedObjs());
		assertEquals(Set.of(ball), all.getRemovedObjs());
		assertEquals(Set.of("size"), all.getChanges());
		assertTrue(all.areChangesExclusiveTo("size"));
		assertSame(EmptyEventRec.INSTANCE, all.filter(Predicates.alwaysFalse()));
		IEventRecord<Shape> onlyB2 = all.filter(s -> s == b2);
		assertTrue(onlyB2.getAddedObjs().isEmpty());
		assertEquals(Set.of(b2), onlyB2.getChangedObjs("size"));
		assertFalse(EmptyEventRec.INSTANCE.isModified());
	}

	@Test
	void inDomainObserversSeeMatchingChangesOnly() {
		Events evts = new Events();
		List<Events> calls = new ArrayList<>();
		IEventObserver obs = calls::add;
		evts.addObserverInDomain(obs, Box.class, false, false, "size");
		evts.changed(new Box(), "color");
		evts.changed(new Ball(), "size");
		assertTrue(calls.isEmpty());
		evts.changed(new Box(), "size");
		assertEquals(1, calls.size());
		assertTrue(evts.removeObserverInDomain(obs));
	}
}
