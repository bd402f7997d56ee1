package melvotra.gui.value;

import static melvotra.gui.GuiTestUtil.find;
import static melvotra.gui.GuiTestUtil.onEdt;
import static melvotra.gui.GuiTestUtil.whenShown;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JLabel;
import javax.swing.JList;


import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import melvotra.gui.Mediator;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.format.StringFormat;
import melvotra.gui.framework.ObjSource;
import melvotra.gui.framework.property.DisplayProp;
import melvotra.gui.framework.property.TeciDisplayProps;
import melvotra.units.ConstantUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.PropValue;
import melvotra.util.PropertySet;
import melvotra.util.ValueRange;

class ValueEditorsTest
{
	private static ValueFieldEditor<String> textEditor(String init) {
		return new ValueFieldEditor<>(String.class, new ValueField<>(new StringFormat(), init));
	}

	@Test
	void editorsShowEditAndReportValues() throws Exception {
		onEdt(() -> {
			BooleanValEditor inverted = new BooleanValEditor(true);
			inverted.setValue(true);
			assertEquals(false, inverted.getCombo().getSelectedItem(), "an inverted editor shows the opposite");
			List<Object> reported = new ArrayList<>();
			inverted.addValueListener(e -> reported.add(e.getNewValue()));
			inverted.getCombo().setSelectedItem(true);
			assertEquals(List.of(false), reported);

			DiscreteValEditor<String> discrete = new DiscreteValEditor<>(String.class, s -> new melvotra.util.Pair<>(s.toUpperCase(), null), "a", "b");
			discrete.setValue(null);
			assertEquals(-1, discrete.getCombo().getSelectedIndex(), "no choice shown for a mixed value");
			discrete.getCombo().setSelectedItem("b");
			assertEquals("b", discrete.getValue());

			FixedValEditor<String> fixed = new FixedValEditor<>(String.class, "fixed");
			assertEquals("fixed", fixed.commit(null), "commits its fixed value");

			ValueField<UnitDouble> fld = ValueFields.udFld(new UnitDouble(1, SI.METER), ValueRange.unbounded(), new ConstantUnitSrc(SI.METER));
			UDValEditor ud = new UDValEditor(fld);
			fld.setText("250 cm");
			assertEquals(2.5, ud.getValue().get(SI.METER), 1e-9);

			// a PropValue editor over a text field, seen as a plain value editor
			ValueFieldEditor<String> text = textEditor("x");
			PropValueToValEditor<String> pv = new PropValueToValEditor<>(String.class,
				new MappedValEditor<PropValue<String>, String>((Class)PropValue.class, text, PropValue::of, v -> v.orElse(null)));
			pv.setValue("y");
			assertEquals("y", find(pv.getComponent(), ValueField.class).getText());
			find(pv.getComponent(), ValueField.class).setText("z");
			assertEquals("z", pv.getValue());

			Mediator md = new Mediator();
			ObjSource<String> src = new ObjSource<>(String.class, (s, brief) -> s, s -> 0, () -> Stream.of("p", "q"), false);
			ObjComboBox<String> combo = new ObjComboBox<>(md, src, null);
			List<Object> picked = new ArrayList<>();
			combo.addValueListener(e -> picked.add(e.getNewValue()));
			combo.setSelectedItem("q");
			assertEquals(List.of("q"), picked);
			assertEquals("q", combo.getValue());
			combo.setSource(new ObjSource<>(String.class, (s, brief) -> s.toUpperCase(), s -> 0, () -> Stream.of("p", "q"), false));
			JLabel drawn = (JLabel)combo.getRenderer().getListCellRendererComponent(new JList<>(), "p", 0, false, false);
			assertEquals("P", drawn.getText(), "drawn by the source set last");
		});
	}

	@Test
	void multiValEditorShowsMixedValues() throws Exception {
		onEdt(() -> {
			@SuppressWarnings("unchecked")
			MultiValEditor<String> ed = new MultiValEditor<>(String.class,
				new MultiValEditor.Entry<String, String>("Red", "red", String.class, "r"),
				new MultiValEditor.Entry<String, String>("Green", "green", String.class, "g"));
			ed.setValue("g");
			assertEquals("Green", ed.getComboBox().getSelectedItem());
			ed.setValue(null); // the edited objects differ
			assertNull(ed.getComboBox().getSelectedItem());
			assertNull(ed.getValue());
		});
	}

	@Test
	void popupEditorEditsInDialog() throws Exception {
		PopupValEditor<String> ed = new PopupValEditor<>(PopupValEditor.Mode.BUTTON, String.class, "Name",
			() -> textEditor(""), s -> "<" + s + ">");
		ed.setValue("old");
		onEdt(() -> {
			whenShown(EditValDlg.class, dlg -> {
				find(dlg.getDialogPane(), ValueField.class).setText("new");
				dlg.getButton(1).doClick();
			});
			assertTrue(ed.editValue());
			whenShown(EditValDlg.class, dlg -> {
				find(dlg.getDialogPane(), ValueField.class).setText("ignored");
				dlg.getButton(8).doClick();
			});
			assertFalse(ed.editValue());
		});
		assertEquals("new", ed.getValue());
	}

	@Test
	void propertySetEditorEditsDisplayProps() throws Exception {
		DisplayProp<String> name = TeciDisplayProps.build("name", "none", "Name", "The name").attrToProp();
		onEdt(() -> {
			PropertySetEditor ed = new PropertySetEditor(new Mediator(), List.of(name));
			find(ed, ValueField.class).setText("Door");
			PropertySet props = ed.getValue();
			assertEquals("Door", props.get(name));
			ed.setValue(new PropertySet());
			assertEquals("none", find(ed, ValueField.class).getText(), "an unset property shows its default");
		});
	}
}
