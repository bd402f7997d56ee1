package melvotra.dependencies;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import melvotra.gui.IDomainObject;
import melvotra.gui.Mediator;

/** Find and follow what depends on a domain object. */
class DepSnapshotTest {
	static class Model extends Mediator {}

	static abstract class Obj implements IDomainObject<Model> {
		private Model d_domain;
		@Override public void setDomain(Model domain) { d_domain = domain; }
		@Override public Model getDomain() { return d_domain; }
	}

	static class Material extends Obj {}

	static class Wall extends Obj implements IDirectDependent<Model> {
		Material mat;
		@SkipDep Material hidden;
		Wall(Material mat) { this.mat = mat; }

		static final DepCallback<Model, Wall, Wall, Material> MAT = new DepCallback<>(DLink.WEAK, Material.class,
				(md, src, wall) -> Stream.of(wall.mat), m -> true,
				new DepCallback.ReplaceDep<>((md, src) -> src, (md, src, old) -> {}, (md, src, val) -> {},
						(md, src, val, old, repl) -> { val.mat = repl; return val; }));

		@Override public void takeDepSnapshot(DepList<Model> deps) { deps.add(this, this, MAT); }
	}

	/** A holder that refers to a material only through a plain field (found by reflection). */
	static class Note extends Obj { Object ref; }

	public static class Snap extends DepSnapshot<Model> {
		static final ICallback CALLBACK = new ICallback() {
			@Override public Iterable<?> getChildren(Object ser) { return List.of(); }
			@Override public boolean getDomainRequiresAtLeastOne(Object ser) { return false; }
			@Override public boolean isSkippable(Class<?> clazz) { return false; }
		};
		public Snap(Predicate<Object> interesting) { super(null, CALLBACK, interesting); }
	}

	@Test
	void findAndFollowDependents() {
		Model model = new Model();
		Material steel = new Material(), wood = new Material(), glass = new Material();
		Wall w1 = new Wall(steel), w2 = new Wall(wood);
		w2.hidden = steel;
		Note note = new Note();
		note.ref = List.of(steel);
		List<Obj> all = List.of(w1, w2, note, steel, wood, glass);

		assertEquals(Set.of(w1, note), Set.copyOf(DepUtil.findUsing(Snap.class, model, all, steel)),
				"direct, reflected and nested references count; @SkipDep fields do not");

		Set<Dependency<Model, ? extends IDirectDependent<Model>, ? super Object, ? super Material>> deps =
				DepUtil.findUsingDirectDependent(Snap.class, model, all, steel);
		assertEquals(1, deps.size());
		var dep = deps.iterator().next();
		assertSame(w1, dep.source);
		assertTrue(dep.supportsReplacement());
		dep.replaceDependency(model, steel, glass);
		assertSame(glass, w1.mat);

		Snap snap = new Snap(new melvotra.util.TypeFilter<>(Material.class));
		DepUtil.findDependencies(snap, all);
		assertEquals(Set.of(glass, wood), Set.copyOf(snap.getAllDirectDependedOn()));
		assertEquals(Set.of(w2), snap.getSources(Wall.class, w -> true, Material.class, m -> m == wood));
		assertEquals(Set.of(note), snap.findAllDependents(Note.class, steel));
		assertTrue(snap.getHierarchy(Wall.class, Material.class).isReferenced(wood, w2));
	}

	@Test
	void ancestorWalksEndOnReferenceCycles() {
		Material steel = new Material();
		Wall wall = new Wall(steel);
		Note a = new Note(), b = new Note();
		a.ref = new Object[] {wall, b};
		b.ref = a;
		Snap snap = new Snap(new melvotra.util.TypeFilter<>(Material.class));
		DepUtil.findDependencies(snap, List.of(a, b, wall, steel));
		List<Object> found = new ArrayList<>();
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
			found.addAll(snap.getAncestors(Material.class, steel));
			snap.getAncestors(Material.class, steel, dep -> true, found::add);
		});
		assertEquals(List.of(), found, "no ancestor of the type, through two notes that refer to each other");
		assertEquals(Set.of(a), snap.getAncestors(Note.class, steel));
	}
}
