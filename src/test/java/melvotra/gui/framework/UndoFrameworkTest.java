package melvotra.gui.framework;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import org.junit.jupiter.api.Test;

import melvotra.gui.framework.TestDomain.Group;
import melvotra.gui.framework.TestDomain.Model;
import melvotra.gui.framework.TestDomain.Obj;
import melvotra.gui.framework.TestDomain.Wall;
import melvotra.gui.framework.UndoFramework.UndoOp;
import melvotra.util.PropValue;
import melvotra.util.TypedProp;

/** Changes are recorded as undo operations; undo and redo restore and reapply them. */
class UndoFrameworkTest {
	private final Model md = new Model();
	private final UndoFramework<Model, Obj, Group> d_undo = new UndoFramework<>(new UndoFramework.ICallback<>() {
		@Override public UndoFramework.IWriteLock lockWrites(Model m) { return () -> {}; }
		@Override public Class<Group> getGroupType() { return Group.class; }
		@Override public Class<Obj> getObjType() { return Obj.class; }
		@Override public Obj getSelection(Model m) { return m.selection; }
		@Override public Object getParent(Model m, Object child) { return ((Obj)child).parent; }
		@Override public int indexOf(Model m, Group within, Obj elem) { return within.children.indexOf(elem); }
		@Override public void removeAll(Group group, Collection<? extends Obj> objs) { List.copyOf(objs).forEach(group::remove); }
		@Override public void addAll(Group group, Collection<? extends Obj> objs, OptionalInt index) {
			int ix = index.orElse(group.children.size());
			for(Obj o : objs) group.insert(ix++, o);
		}
		@Override public boolean contains(Group group, Obj obj) { return group.children.contains(obj); }
		@Override public boolean canAdd(Group grp, Obj obj) { return true; }
		@Override public String getName(Obj obj) { return obj.name; }
		@Override public Object getRestoreObj(Obj obj) { return obj.name; }
		@Override public void restoreFrom(Obj obj, Object momento) { obj.name = (String)momento; }
		@SuppressWarnings("unchecked")
		@Override public <T> PropValue<T> getWithDetails(Obj obj, TypedProp<T> prop) {
			return prop == Wall.HEIGHT ? PropValue.of((T)Double.valueOf(((Wall)obj).height)) : PropValue.unsupported();
		}
		@Override public <T> void set(Obj obj, TypedProp<T> prop, T val) { ((Wall)obj).height = (Double)val; }
		@Override public Optional<UndoOp> getUndoOpPropRestore(Obj obj, Collection<? extends TypedProp<?>> props) {
			return Optional.of(d_undo.getRestoreProp(md, obj, props));
		}
	});

	@Test
	void undoAndRedoChanges() {
		Wall wall = new Wall("w1", null);
		d_undo.beginUndo("Add Wall");
		md.root.add(wall);
		d_undo.pushEntry_delete(md, md.root, wall); // entries are the inverse operations
		d_undo.endUndo(md);
		assertEquals("Undo Add Wall", d_undo.getUndoName(true));

		// nested operations make one undo step
		d_undo.beginUndo("Edit");
		d_undo.pushEntry_propRestore(md, wall, Wall.HEIGHT);
		wall.height = 5;
		d_undo.beginUndo("Rename");
		d_undo.pushEntry_restore(md, wall);
		wall.name = "big";
		d_undo.endUndo(md);
		d_undo.endUndo(md);
		assertEquals(2, d_undo.getUndoStack().size());

		// an operation ended with keepLast=false is rolled back and not recorded
		d_undo.beginUndo("Oops");
		d_undo.pushEntry_add(md, wall);
		md.root.remove(wall);
		d_undo.endUndo(md, false);
		assertSame(md.root, wall.parent);
		assertEquals(2, d_undo.getUndoStack().size());

		d_undo.undo(md);
		assertEquals(3.0, wall.height);
		assertEquals("w1", wall.name);
		d_undo.undo(md);
		assertFalse(md.root.children.contains(wall));
		assertFalse(d_undo.canUndo());
		assertEquals("Redo Add Wall", d_undo.getRedoName(true));
		d_undo.redo(md);
		d_undo.redo(md);
		assertEquals(List.of(wall), md.root.children);
		assertEquals(5.0, wall.height);
		assertEquals("big", wall.name);

		// selection-only (minor) steps are bounded: one at the top, one under each major step
		d_undo.undo(md);
		for(String sel : List.of("a", "b", "c")) {
			d_undo.beginUndo("Select " + sel);
			md.selection = wall;
			d_undo.pushEntry_restoreSelection(md);
			d_undo.endUndo(md);
		}
		assertEquals(2, d_undo.getUndoStack().size());
		assertEquals("Select c", d_undo.getUndoName(false));
		assertTrue(d_undo.canRedo(), "minor steps keep the redo history");
		d_undo.beginUndo("Height");
		d_undo.pushEntry_propRestore(md, wall, Wall.HEIGHT);
		wall.height = 1;
		d_undo.endUndo(md);
		assertFalse(d_undo.canRedo(), "a major step clears the redo history");
		assertEquals(List.of("Add Wall", "Select c", "Height"), d_undo.getUndoStack().toList().stream().map(CompositeUndo::getName).toList());
		assertSame(d_undo.getUndoStack().peek(), d_undo.lastMajorUndo());
	}
}
