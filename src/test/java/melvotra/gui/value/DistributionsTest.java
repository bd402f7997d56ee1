package melvotra.gui.value;

import static melvotra.gui.GuiTestUtil.find;
import static melvotra.gui.GuiTestUtil.onEdt;
import static melvotra.gui.GuiTestUtil.whenShown;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import melvotra.gui.Mediator;
import melvotra.gui.framework.ObjSource;
import melvotra.gui.stat.UrnValEditor;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.leanGuiTable;
import melvotra.units.UnitDouble;
import melvotra.util.Pair;
import melvotra.util.stat.IUrn;
import melvotra.util.stat.InfiniteUrn;
import melvotra.util.stat.UrnUtil;

class DistributionsTest
{
	private static final List<String> MATS = List.of("brick", "glass", "wood");
	private static final ObjSource<String> SRC = new ObjSource<>(String.class, (s, brief) -> s, s -> 0, MATS::stream, false);

	@Test
	void distributionEditorEditsUrnInDialog() throws Exception {
		List<Boolean> valid = new ArrayList<>();
		onEdt(() -> {
			DistributionEditor<String> ed = new DistributionEditor<>(new Mediator(), "Material", SRC, (src, avail) -> avail.iterator().next());
			assertEquals(Map.of("brick", 1.0), ed.getValue().getWeights(), "all on the default object at first");
			whenShown(DistributionDialog.class, d -> {
				JTable t = find(d.getDialogPane(), leanGuiTable.class);
				t.getModel().setValueAt(0.0, 0, 0);
				t.getModel().setValueAt(25.0, 1, 0);
				valid.add(d.validateData(false, false)); // 25% is not a distribution
				t.getModel().setValueAt(75.0, 2, 0);
				d.getButton(1).doClick();
			});
			assertTrue(ed.editValue());
			assertEquals(List.of(false), valid);
			IUrn<String> urn = ed.getValue();
			assertEquals(0.25, urn.getWeights().get("glass"), 1e-9);
			assertEquals("wood", UrnUtil.getDominant(urn));
		});
	}

	@Test
	void urnValEditorAndUrnToBall() throws Exception {
		onEdt(() -> {
			UrnValEditor<String> ed = new UrnValEditor<>(String.class, "Colour", "Weights in percent", 100, null, new DefaultTableCellRenderer());
			ed.setValue(new InfiniteUrn<>(Map.of("red", 0.25, "blue", 0.75)));
			guiTable t = find(ed, guiTable.class);
			assertEquals(2, t.getRowCount());
			t.setValueAt(50.0, t.getValueAt(0, 1).equals("red") ? 0 : 1, 0);
			assertFalse(ed.validateData(false, false), "the weights must add to 100%");
			t.setValueAt(50.0, t.getValueAt(0, 1).equals("red") ? 1 : 0, 0);
			assertTrue(ed.validateData(false, false));
			assertEquals(Map.of("red", 0.5, "blue", 0.5), ed.getValue().getWeights());

			DiscreteValEditor<String> base = new DiscreteValEditor<>(String.class, s -> new Pair<>(s, null), "red", "blue");
			UrnToBallEditor<String> ball = new UrnToBallEditor<>(base);
			ball.setValue(new InfiniteUrn<>(Map.of("red", 0.25, "blue", 0.75)));
			assertEquals("blue", base.getValue(), "the most likely ball is edited");
			base.getCombo().setSelectedItem("red");
			assertEquals(Map.of("red", 1.0), ball.getValue().getWeights());
		});
	}

	@Test
	void point3dListEditorConvertsUnits() throws Exception {
		onEdt(() -> {
			Point3dListEditor ed = new Point3dListEditor(SI.CENTIMETER, SI.METER, "Empty rows are placed at random.");
			ed.setValue(Arrays.asList(new Point3d(1, 2, 3), null));
			guiTable t = find(ed, guiTable.class);
			assertEquals(2, t.getRowCount());
			assertNull(t.getValueAt(1, 0));
			t.setValueAt(new UnitDouble(50, SI.CENTIMETER), 1, 0);
			t.setValueAt(new UnitDouble(0, SI.CENTIMETER), 1, 1);
			assertNull(ed.getValue().get(1), "a row with an empty cell stays an empty point");
			t.setValueAt(new UnitDouble(2, SI.MILLIMETER), 1, 2);
			Point3d p = ed.getValue().get(1);
			assertEquals(0.002, p.z, 1e-9);
		});
	}
}
