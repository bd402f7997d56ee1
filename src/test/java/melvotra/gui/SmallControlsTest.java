package melvotra.gui;

import static melvotra.gui.GuiTestUtil.doModal;
import static melvotra.gui.GuiTestUtil.find;
import static melvotra.gui.GuiTestUtil.onEdt;
import static melvotra.gui.GuiTestUtil.whenShown;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JTree;
import javax.swing.MenuSelectionManager;
import javax.swing.Timer;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.colorscheme.ColorValEditor;
import melvotra.gui.colorscheme.SimpleColorChooser;
import melvotra.gui.dialogs.MeasResultDialog;
import melvotra.gui.framework.property.TeciDisplayProps;
import melvotra.units.ConstantUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.TaskProgress;

class SmallControlsTest
{
	@Test
	void searchFieldFiltersAsYouType() throws Exception {
		onEdt(() -> {
			SearchField<String> fld = new SearchField<>(() -> Stream.of("door1", "door2", "wall"), s -> s, s -> !s.equals("door2"));
			List<Object> events = new ArrayList<>();
			fld.addObserver((src, evt) -> events.add(evt), false);
			find(fld, guiPlaceholderTextField.class).setText("do?r");
			assertTrue(events.contains(SearchField.FILTER_CHANGED));
			assertEquals(List.of("door1", "door2"), Stream.of("door1", "door2", "wall").filter(fld.getFilter()).toList());
			HTMLBtn matches = find(fld, HTMLBtn.class);
			assertTrue(matches.isVisible() && matches.getText().contains("2 matches"), "one match is hidden");
			matches.doClick();
			assertEquals(SearchField.SHOW_ALL_MATCHES, events.get(events.size() - 1));
			find(fld, guiPlaceholderTextField.class).setText("\"door\"");
			assertEquals(0, Stream.of("door1", "door2").filter(fld.getFilter()).count(), "quotes match exactly");
		});
	}

	@Test
	void checkBoxListAndDropDownButton() throws Exception {
		onEdt(() -> {
			TypedCkBoxListPanel<String> list = new TypedCkBoxListPanel<>(String.class, s -> s.toUpperCase());
			list.setItems(List.of("a", "b", "c"));
			list.setFilter(s -> !s.equals("b"));
			assertEquals(2, list.visibleCount());
			list.setSelectedAll(true);
			assertEquals(Set.of("a", "c"), list.getSelection(), "only the shown items");
			JTree tree = list.getTree();
			Object node = tree.getPathForRow(1).getLastPathComponent();
			guiCheckBox rendered = (guiCheckBox)tree.getCellRenderer().getTreeCellRendererComponent(tree, node, false, false, true, 1, false);
			assertTrue(rendered.isSelected());

			List<String> ran = new ArrayList<>();
			AbstractAction a = new guiAction("First", e -> ran.add("first"));
			AbstractAction b = new guiAction("Second", e -> ran.add("second"));
			DropDownButton btn = new DropDownButton(a, null, b);
			JFrame frame = new JFrame();
			frame.add(btn);
			frame.pack();
			frame.setVisible(true);
			btn.doClick();
			// a press on the arrow opens the menu instead of running the action
			btn.dispatchEvent(new MouseEvent(btn, MouseEvent.MOUSE_PRESSED, 0, 0, btn.getWidth() - 5, 5, 1, false, MouseEvent.BUTTON1));
			JPopupMenu menu = (JPopupMenu)MenuSelectionManager.defaultManager().getSelectedPath()[0];
			assertEquals(3, menu.getComponentCount(), "two actions and a separator");
			((javax.swing.JMenuItem)menu.getComponent(2)).doClick();
			assertEquals("Second", btn.getSelectedAction().getValue(AbstractAction.NAME), "the chosen action sticks");
			btn.updateAvailableActions(List.of(a, b));
			assertSame(b, btn.getSelectedAction(), "and stays through an update of the actions");
			btn.doClick();
			assertEquals(List.of("first", "second", "second"), ran);
			frame.dispose();
		});
	}

	@Test
	void sliderColorsAndMeasurement() throws Exception {
		onEdt(() -> {
			guiSliderVal slider = new guiSliderVal();
			List<Object> changes = new ArrayList<>();
			slider.addValueChangeListener(e -> changes.add(e.getNewValue()));
			slider.setValue(0.4f);
			assertTrue(changes.isEmpty(), "setting the value does not notify");
			find(slider, JSlider.class).setValue(70);
			assertEquals(List.of(0.7f), changes);

			ColorValEditor<Color> colorEd = ColorValEditor.awtColorEditor(true);
			Color seeThrough = new Color(10, 20, 30, 128);
			colorEd.setValue(seeThrough);
			assertEquals(seeThrough, find(colorEd, ColorButton.class).getColor());

			// a click on the colour button opens the chooser; the chosen colour is reported
			if(Application.getApp() == null) {
				new Application("SmallControlsTest", new java.io.File(".").getAbsolutePath(), new JFrame()) {
					@Override protected void loadLibraries() {}
					@Override public boolean isInstallFolder(java.io.File folder) { return false; }
				};
			}
			List<Object> chosen = new ArrayList<>();
			colorEd.addValueListener(e -> chosen.add(e.getNewValue()));
			whenShown(SimpleColorChooser.class, d -> {
				find(d, JColorChooser.class).setColor(Color.ORANGE);
				d.getButton(1).doClick();
			});
			find(colorEd, ColorButton.class).doClick();
			assertEquals(Color.ORANGE, colorEd.getValue());
			assertTrue(chosen.contains(Color.ORANGE), chosen.toString());
			whenShown(SimpleColorChooser.class, d -> {
				find(d, JColorChooser.class).setColor(Color.CYAN);
				d.getButton(1).doClick();
			});
			find(colorEd, ColorButton.class).editColor();
			assertEquals(Color.CYAN, colorEd.getValue(), "the colour chosen is the value, however the chooser opened");
		});

		UnitDouble len = new UnitDouble(2.5, SI.METER);
		MeasResultDialog meas = new MeasResultDialog(null, len);
		String[] text = {null};
		assertEquals(1, doModal(meas, d -> {
			guiUnitDoubleField fld = find(d.getDialogPane(), guiUnitDoubleField.class);
			text[0] = fld.isEditable() + " " + fld.getText();
			find(d.getDialogPane(), JButton.class).doClick(); // Copy
			d.getButton(1).doClick();
		}));
		assertTrue(text[0].startsWith("false 2.5"), text[0]);
		assertEquals(len.toString(), Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

		String cm = TeciDisplayProps.build("len", len, "Length", "", new ConstantUnitSrc(SI.CENTIMETER)).attrToProp().formatValue(null, len);
		assertTrue(cm.startsWith("250"), cm);
	}

	@Test
	void progressMonitorShowsProgressAndCancels() throws Exception {
		TaskProgress progress = new TaskProgress();
		guiProgressMonitor mon = new guiProgressMonitor(null, "Working", true, progress, 0);
		int[] shown = {-1, -1};
		onEdt(() -> {
			whenShown(guiDialog.class, d -> {
				Timer later = new Timer(300, e -> {
					JProgressBar bar = find(d.getDialogPane(), JProgressBar.class);
					shown[0] = bar.getValue();
					shown[1] = bar.getMaximum();
					d.getButton(8).doClick();
				});
				later.setRepeats(false);
				later.start();
			});
			assertThrows(CancellationException.class, () -> mon.exec(() -> {
				progress.setMessage("Step 3");
				progress.setProgress(3, 10);
				while(progress.isRunning()) Thread.sleep(10);
				throw new CancellationException();
			}));
		});
		assertArrayEquals(new int[] {3, 10}, shown);
		assertFalse(progress.isRunning());

		guiProgressMonitor again = new guiProgressMonitor(null, "Again", false, new TaskProgress(), 0);
		for(int task = 0; task < 2; task++) {
			boolean[] seen = {false};
			onEdt(() -> again.exec(() -> {
				for(int i = 0; i < 200 && !seen[0]; i++) {
					Thread.sleep(10);
					seen[0] = Stream.of(Window.getWindows()).anyMatch(w -> w instanceof guiDialog d && d.isShowing() && "Again".equals(d.getTitle()));
				}
			}));
			assertTrue(seen[0], "a dialog for each task");
		}
	}

	@Test
	void seriesBoundsFollowData() {
		Series s = new Series(new double[] {1, 3, Double.NaN}, new double[] {-2, 5, 0}, "s", Color.RED, 0, 0, 1);
		assertEquals(1, s.getMinX());
		assertEquals(3, s.getMaxX());
		assertEquals(-2, s.getMinY());
		s.setData(new double[] {1, 2, 10}, new double[] {0, 0, 7});
		assertEquals(10, s.getMaxX());
		assertEquals(7, s.getMaxY());

		double[] xs = {4, 8};
		LWSeries lw = new LWSeries(() -> IntStream.range(0, xs.length), () -> i -> xs[i], () -> i -> -xs[i], "lw", Color.BLUE, 0, 0, 1);
		assertEquals(8, lw.getMaxX(), "the data is opened once to find the bounds");
		assertFalse(lw.isOpen());
		xs[1] = 20; // more points' data: bounds follow once the data is set again
		lw.setData(lw.getIndexesSrc(), lw.getXSrc(), lw.getYSrc());
		assertEquals(20, lw.getMaxX());
		assertArrayEquals(new double[] {4, 20}, lw.toSeries().getXVals());
	}
}
