package melvotra.gui.dialogs;

import static melvotra.gui.GuiTestUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.JList;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import melvotra.geometry.ConvexHull;
import melvotra.gui.*;
import melvotra.gui.framework.ObjSource;
import melvotra.gui.framework.TestDomain;
import melvotra.gui.framework.TestDomain.Model;
import melvotra.gui.framework.TestDomain.Obj;
import melvotra.gui.framework.TestDomain.Wall;
import melvotra.gui.framework.property.*;
import melvotra.gui.value.ObjComboBox;
import melvotra.gui.value.SetChooser;
import melvotra.units.ConstantUnitSrc;
import melvotra.units.UnitPoint3D;
import melvotra.util.PropValue;
import melvotra.util.PropertySet;

/** Find objects by comparing their properties and select the matches. */
class FindAdvancedDialogTest {
	static class Box extends Obj {
		final PropertySet props = new PropertySet();
		Box(String name, double height, double x) {
			super(name);
			props.set(HEIGHT, height);
			props.set(POS, new UnitPoint3D(new Point3d(x, 0, 0), SI.METER));
		}
	}

	static final PropComparisonsFramework<Model, Obj> COMPARE = new PropComparisonsFramework<>();
	static final DisplayProp<Double> HEIGHT = TeciDisplayProps.build("height", 3.0, "Height", "Box height")
			.attrComparisonEditor(COMPARE.dbl()).attrToProp();
	static final DisplayProp<UnitPoint3D> POS = TeciDisplayProps.build("pos", UnitPoint3D.class, null, "Position", "Box position")
			.attrComparisonEditor(COMPARE.unitPoint3D(() -> new ConstantUnitSrc(SI.METER))).attrFormatValueWithToString().attrToProp();
	static final PropertyDefsFramework<Model, Obj> DEFS = new PropertyDefsFramework<>(
			new PropertyDefsFramework.Storage<>(o -> ((Box)o).props, o -> ((Box)o).props, o -> {}));
	static {
		DEFS.storeAsPlainOldData(HEIGHT);
		DEFS.storeAsPlainOldData(POS);
	}

	private final Model md = new Model();
	private final Box b1 = md.root.add(new Box("b1", 2, 0)), b2 = md.root.add(new Box("b2", 5, 1)), b3 = md.root.add(new Box("b3", 8, 4));
	private final Wall wall = md.root.add(new Wall("wall", null));
	private final List<Obj> nexts = new ArrayList<>();
	private volatile int d_searchMs;

	private final FindAdvancedDialog.IAppCallback<Model, Obj> d_cb = new FindAdvancedDialog.IAppCallback<>() {
		@Override public Model getDomain() { return md; }
		@Override public Class<Obj> getObjType() { return Obj.class; }
		@Override public FindAdvancedDialog.IReadLock getReadLock() { return () -> {}; }
		@Override public Consumer<Obj> selectNext(String description) { return nexts::add; }
		@Override public Collection<?> getEntryPointChildren() {
			try { Thread.sleep(d_searchMs); } catch(InterruptedException e) { Thread.currentThread().interrupt(); }
			return md.root.children;
		}
		@Override public Collection<Obj> getFlatDescendentsIfComposite(Object path) { return List.of(); }
		@Override public ConvexHull[] getVisibleFloorHulls() { return new ConvexHull[0]; }
		@Override public boolean isVisible(Obj obj, ConvexHull[] visibleHulls) { return true; }
		@Override public PropValue<?> getPropValWithDetails(Obj obj, IDisplayProp<?> prop) {
			return obj instanceof Box ? PropValue.of(DEFS.get(obj, prop.asProp())) : PropValue.unsupported();
		}
		@Override public AObjsList<Obj> makeObjsList(String title, boolean presetSelection, boolean b, Collection<? extends Obj> objs) {
			return TestDomain.newObjsList(md, presetSelection, objs);
		}
		@Override public void selectAllSearchResults(List<Obj> objs, String description) { md.selected = List.copyOf(objs); }
		@Override public IPropComparisonEd<?, ?> getPropertyEditor(Class<?> clazz, IDisplayProp<?> prop, guiPanel panel) {
			return DEFS.getAttrComparisonEditor(prop.asProp()).get(panel, null);
		}
		@Override public ArrayList<Class<?>> getUnsortedObjTypes() { return new ArrayList<>(List.of(Wall.class, Box.class)); }
		@Override public PropertyDefsFramework<?, ?> getProps(Class<?> clazz) { return clazz == Box.class ? DEFS : null; }
		@Override public String getCategoryName(Class clazz) { return clazz.getSimpleName(); }
	};

	@Test
	void findBySelectedProperties() throws Exception {
		@SuppressWarnings("unchecked")
		FindAdvancedDialog<Model, Obj>[] dlg = new FindAdvancedDialog[1];
		onEdt(() -> dlg[0] = new FindAdvancedDialog<>(null, "Find", d_cb, null));
		waitForResults(dlg[0], "4 Results");

		// add the height property through the property chooser, then ask for heights > 4
		onEdt(() -> {
			whenShown(guiDialog.class, d -> {
				SearchableComboBox<Map.Entry<String, ?>> combo = find(d, SearchableComboBox.class);
				assertEquals(List.of("Height", "Position"), List.of(combo.getItemAt(0).getKey(), combo.getItemAt(1).getKey()));
				d.getButton(1).doClick();
			});
			button(dlg[0], "+").doClick();
			guiPanel editor = find(find(dlg[0], javax.swing.JScrollPane.class).getViewport(), guiPanel.class);
			find(editor, guiComboBox.class).setSelectedIndex(2); // ">"
			find(editor, ValueField.class).setValue(4.0);
		});
		waitForResults(dlg[0], "2 Results");
		onEdt(() -> {
			assertEquals(List.of(b2, b3), listed(dlg[0]));
			button(dlg[0], "Select All").doClick();
			assertEquals(List.of(b2, b3), md.selected);
			for(int i = 0; i < 3; i++) button(dlg[0], "Find/Next").doClick();
			assertEquals(List.of(b2, b3, b2), nexts);
			assertTrue(hasLabel(dlg[0], "Search Wrapped"));
			find(dlg[0], SearchableComboBox.class).setSelectedItem(Wall.class); // walls have no height: the test goes
		});
		waitForResults(dlg[0], "1 Results");
		onEdt(() -> assertEquals(List.of(wall), listed(dlg[0])));
		d_searchMs = 800; // a slow search finding the same objects shows them again
		onEdt(() -> md.getEvents().changed(wall));
		Thread.sleep(1300);
		waitForResults(dlg[0], "1 Results");
		onEdt(() -> assertEquals(List.of(wall), listed(dlg[0])));

		// a composite property joins the values of its members
		CompositeProp size = CompositeProps.build("Size", "Height and position", HEIGHT, POS).attrToProp();
		PropertySet same = new PropertySet();
		same.set(HEIGHT, 3.0);
		same.set(POS, null);
		assertEquals(new CompositeValue(same), size.getDefaultVal());
		assertTrue(size.formatValue(b1, size.getDefaultVal()).startsWith("[3"));
	}

	@Test
	void isNotTheNullChoice() throws Exception {
		onEdt(() -> {
			ObjSource<String> mats = ObjSource.includeNull(String.class, "<none>", (s, brief) -> s, s -> 0, Comparator.naturalOrder(), () -> Stream.of("steel"), false);
			ISimplePropComparisonEd<Obj, String> ed = COMPARE.singleObj(m -> mats, m -> new ObjComboBox<>(m, mats, null),
					m -> new SetChooser<>(m, "Materials", "None", 0, mats), "NONE").get(null, md);
			find(ed.getUi(), guiComboBox.class).setSelectedIndex(1); // "is not"
			find(ed.getUi(), ObjComboBox.class).setValue(null);
			assertFalse(ed.getSimplePredicate().test("NONE"), "an object without one is the null choice");
			assertTrue(ed.getSimplePredicate().test("steel"));
		});
	}

	private static List<Object> listed(FindAdvancedDialog<?, ?> dlg) {
		JList<?> list = find(dlg, JList.class);
		List<Object> objs = new ArrayList<>();
		for(int i = 0; i < list.getModel().getSize(); i++) objs.add(list.getModel().getElementAt(i));
		return objs;
	}

	private static boolean hasLabel(FindAdvancedDialog<?, ?> dlg, String text) {
		return all(dlg, guiLabel.class).stream().anyMatch(l -> text.equals(l.getText()));
	}

	private static void waitForResults(FindAdvancedDialog<?, ?> dlg, String text) throws Exception {
		boolean[] ok = {false};
		for(int i = 0; i < 100 && !ok[0]; i++) {
			Thread.sleep(50);
			onEdt(() -> ok[0] = hasLabel(dlg, text));
		}
		assertTrue(ok[0], text);
	}
}
