package melvotra.gui;

import static melvotra.gui.GuiTestUtil.onEdt;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.FileChooser;

import javax.swing.JList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;

import melvotra.gui.framework.TestDomain.Material;
import melvotra.gui.framework.TestDomain.Model;
import melvotra.util.TypedProp;
import melvotra.util.TypedProps;

/** A library dialog loads a library file, copies objects both ways and saves the library. */
class ALibraryDlgTest {
	/** A material library kept in JSON files (*.mlib): {"materials": ["name", ...]}. */
	static class MaterialLibraryDlg extends ALibraryDlg<Material> {
		private static final long serialVersionUID = 1L;
		final Model md;
		final File predefined;
		List<Material> lib = new ArrayList<>();

		MaterialLibraryDlg(Application app, Model md, File predefined) {
			super(null, app, "Material Library", "mlib");
			this.md = md;
			this.predefined = predefined;
		}

		void refreshModel() { loadList(md.root.children.stream().map(o -> (Material)o).toList(), d_modelObjs, Material.class); }
		@Override protected List<Material> getLibModel() { return lib; }
		@Override protected void resetLibModel() { lib = new ArrayList<>(); }
		@Override protected void decorateCells(ManagerRenderer r, JList list, Object value, int index, boolean sel, boolean focus) {
			r.setText(((Material)value).name);
		}
		@Override protected void loadFromLibrary() {
			d_libObjs.getSelectedValuesList().forEach(m -> md.root.add(new Material(m.name)));
			refreshModel();
		}
		@Override protected void saveToLibrary() {
			d_modelObjs.getSelectedValuesList().forEach(m -> lib.add(new Material(m.name)));
			d_libUnsaved = true;
			loadList(lib, d_libObjs, Material.class);
		}
		@Override protected void deleteModObjs() {}
		@Override protected void deleteLibObjs() {}
		@Override protected List<Material> deserialize(String filename, boolean showWarnings) {
			try(Reader in = new FileReader(filename)) {
				JSONArray names = (JSONArray)((JSONObject)new JSONParser().parse(in)).get("materials");
				lib = new ArrayList<>();
				names.forEach(n -> lib.add(new Material((String)n)));
				return lib;
			}
			catch(Exception e) {
				return null;
			}
		}
		@SuppressWarnings("unchecked")
		@Override protected File serialize(List<Material> model) {
			JSONArray names = new JSONArray();
			model.forEach(m -> names.add(m.name));
			JSONObject json = new JSONObject();
			json.put("materials", names);
			File f = new File(d_currentLib);
			try(FileWriter out = new FileWriter(f)) {
				json.writeJSONString(out);
				return f;
			}
			catch(IOException e) {
				return null;
			}
		}
		@Override protected Mediator getDomain() { return md; }
		@Override protected FileChooser.ExtensionFilter[] getFileFilter() {
			return new FileChooser.ExtensionFilter[] { new FileChooser.ExtensionFilter("Material Libraries", "*.mlib") };
		}
		@Override protected String getPredefinedPath() { return predefined.getPath(); }
		@Override protected String getAppDataPath() { return predefined.getPath(); }
	}

	@Test
	void loadCopyAndSaveLibrary() throws Exception {
		File dir = Files.createTempDirectory("mlib").toFile();
		File predefined = new File(dir, "predefined");
		predefined.mkdir();
		Files.writeString(new File(predefined, "basic.mlib").toPath(), "{\"materials\":[\"concrete\"]}");
		File libFile = new File(dir, "woods.mlib");
		Files.writeString(libFile.toPath(), "{\"materials\":[\"oak\",\"pine\"]}");
		TypedProp<String> lastLib = TypedProps.newProp("test.lastLib", libFile.getPath());
		TypedProp<String> lastDir = TypedProps.newProp("test.lastDir", dir.getPath());

		Application app = new Application("ALibraryDlgTest", dir.getPath(), new javax.swing.JFrame()) {
			@Override protected void loadLibraries() {}
			@Override public boolean isInstallFolder(File folder) { return false; }
		};
		Model md = new Model();
		md.root.add(new Material("steel"));
		MaterialLibraryDlg[] dlg = {null};
		onEdt(() -> {
			dlg[0] = new MaterialLibraryDlg(app, md, predefined);
			dlg[0].init(lastLib, lastDir, Material.class);
			dlg[0].refreshModel();
		});
		MaterialLibraryDlg d = dlg[0];
		onEdt(() -> {
			assertEquals(List.of("oak", "pine"), names(d.d_libObjs), "the last library was loaded");
			assertEquals(libFile.getPath(), d.d_currentLib);
			assertEquals(2, GuiTestUtil.find(d, guiComboBox.class).getItemCount(), "the predefined library and Custom");

			d.d_libObjs.setSelectedIndex(1);
			assertTrue(d.d_loadFromLibBtn.isEnabled());
			d.d_loadFromLibBtn.doClick();
			assertEquals(List.of("steel", "pine"), names(d.d_modelObjs));

			d.d_modelObjs.setSelectedIndex(0);
			assertTrue(d.d_saveToLibBtn.isEnabled(), "a .mlib library is writable");
			d.d_saveToLibBtn.doClick();
			d.d_saveLibBtn.doClick();
			assertFalse(d.d_libUnsaved);
		});
		assertEquals("{\"materials\":[\"oak\",\"pine\",\"steel\"]}", Files.readString(libFile.toPath()));
		assertEquals(dir.getPath(), app.getPrefs().get(lastDir));
		onEdt(() -> d.dispose());
	}

	private static List<String> names(JList<Material> list) {
		List<String> names = new ArrayList<>();
		for(int i = 0; i < list.getModel().getSize(); i++) names.add(list.getModel().getElementAt(i).name);
		return names;
	}
}
