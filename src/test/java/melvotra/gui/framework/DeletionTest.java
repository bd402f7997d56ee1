package melvotra.gui.framework;

import static melvotra.gui.GuiTestUtil.find;
import static melvotra.gui.GuiTestUtil.onEdt;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;

import melvotra.dependencies.DepSnapshot;
import melvotra.gui.Application;
import melvotra.gui.GuiTestUtil;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.framework.Deletion.DelInfo;
import melvotra.gui.framework.Deletion.DelStatus;
import melvotra.gui.framework.TestDomain.Group;
import melvotra.gui.framework.TestDomain.Material;
import melvotra.gui.framework.TestDomain.Model;
import melvotra.gui.framework.TestDomain.Obj;
import melvotra.gui.framework.TestDomain.Snap;
import melvotra.gui.framework.TestDomain.Wall;

/** Deleting finds what depends on the objects, warns, offers replacements and deletes or replaces. */
class DeletionTest {
	private final Model md = new Model();
	private final Material steel = md.root.add(new Material("steel")), wood = md.root.add(new Material("wood"));
	private final Material locked = md.root.add(new Material("locked")), spare = md.root.add(new Material("spare"));
	private final Wall w1 = md.root.add(new Wall("w1", steel));

	private final Deletion<Model, Obj> d_del = new Deletion<>(new Deletion.IAppCallback<>() {
		@Override public Model getDomain() { return md; }
		@Override public DepSnapshot<Model> takeDependencySnapshot() { return new Snap(md); }
		@Override public Class<Obj> getObjType() { return Obj.class; }
		@Override public boolean isGroup(Object obj) { return obj instanceof Group; }
		@Override public Object getRoot(Obj obj) { return md.root; }
		@Override public Obj getParent(Object obj) { return obj instanceof Obj o ? o.parent : null; }
		@Override public int getNumChildren(Object obj) { return obj instanceof Group g ? g.children.size() : 0; }
		@Override public Collection<? extends Obj> getChildren(Obj obj) { return obj instanceof Group g ? g.children : List.of(); }
		@Override public String getDisplayName(Obj obj) { return obj.name; }
		@Override public boolean isDeletionUndoable(Obj obj) { return true; }
		@Override public boolean isAutoDeleteGroup(Obj obj) { return false; }
		@Override public Collection<? extends Obj> flatten(Collection<?> objs) { return objs.stream().flatMap(this::leaves).toList(); }
		private Stream<Obj> leaves(Object o) { return o instanceof Group g ? g.children.stream().flatMap(this::leaves) : Stream.of((Obj)o); }
		@Override public <T extends Obj> Comparator<T> getSorter(Collection<? extends T> objs) { return Comparator.comparing(o -> o.name); }
		@Override public <T> Collection<? extends T> flatten(Collection<?> objs, Class<T> type) {
			return flatten(objs).stream().filter(type::isInstance).map(type::cast).toList();
		}
		@Override public String getCategoryName(Obj obj) { return obj.getClass().getSimpleName(); }
		@Override public Exception getDeletionError(Object obj) { return obj == locked ? new Exception("Locked by the test.") : null; }
		@Override public <T> Class<? super T> getDomainRequiredType(T obj) { return null; }
		@Override public Predicate<? super Obj> getUiDependentObjFilter() { return o -> true; }
		@Override public void showObjects(Window parent, String title, Collection<? extends Obj> objs) {}
		@Override public <T extends Obj> guiComboBox<Obj> newComboBox(List<T> items, String newName) { return new guiComboBox<>(items); }
		@Override public Collection<? extends Obj> gatherAddObjs(DelInfo<Model, Obj> delInfo) { return List.of(); }
		@Override public void performDelete(Collection<? extends Obj> selection, DelInfo<Model, Obj> delInfo,
				Collection<? extends Obj> addObjs, boolean undoable) { delete(delInfo); }
		@Override public void delete(DelInfo<Model, Obj> delInfo) {
			for(Map.Entry<Obj, Obj> e : delInfo.replacements().entrySet()) {
				delInfo.deps().getDependents(e.getKey()).forEach(dep -> dep.replaceDependency(md, e.getKey(), e.getValue()));
			}
			delInfo.delObjs().forEach(o -> o.parent.remove(o));
		}
	});

	@Test
	void deleteWarnsAndReplaces() throws Exception {
		// headless: a required reference without a replacement stops the deletion; an unused object goes
		assertEquals(DelStatus.DEL_FAILED, d_del.headlessDelete(md, List.of(steel), false));
		assertSame(md.root, steel.parent);

		Application app = new Application("DeletionTest", new File(".").getAbsolutePath(), new javax.swing.JFrame()) {
			@Override protected void loadLibraries() {}
			@Override public boolean isInstallFolder(File folder) { return false; }
		};
		// the UI offers the remaining material in its ReplaceDlg
		List<String> titles = new ArrayList<>();
		GuiTestUtil.whenShown(guiDialog.class, d -> {
			titles.add(d.getTitle());
			find(d, guiComboBox.class).setSelectedItem(wood);
			d.getButton(1).doClick();
		});
		DelStatus[] status = {null};
		onEdt(() -> status[0] = d_del.uiDelete(app, List.of(steel), false));
		assertEquals(List.of("Replace Material"), titles);
		assertEquals(DelStatus.SUCCESS, status[0]);
		assertNull(steel.parent);
		assertSame(wood, w1.mat, "replaced with the chosen material");

		// an object that can't be deleted is reported; the others are deleted on Yes
		Material unused = md.root.add(new Material("unused"));
		List<String> rows = new ArrayList<>();
		GuiTestUtil.whenShown(guiDialog.class, d -> {
			titles.add(d.getTitle());
			JTable table = find(d, JTable.class);
			for(int c = 0; c < table.getColumnCount(); c++) rows.add(String.valueOf(table.getValueAt(0, c)));
			d.getButton(1).doClick();
		});
		onEdt(() -> status[0] = d_del.uiDelete(app, List.of(locked, unused), false));
		assertEquals("Failed Deletions", titles.get(1));
		assertEquals(List.of("<html>Material: locked</html>", "<html>Locked by the test.</html>"), rows);
		assertEquals(DelStatus.SUCCESS, status[0]);
		assertNull(unused.parent);
		assertSame(md.root, locked.parent);
	}
}
