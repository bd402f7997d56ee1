package melvotra.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.formdev.flatlaf.FlatLightLaf;

import melvotra.App;
import melvotra.scene3d.gui.RenderPrefs;

/** The program starts from its preferences and command line, and its commands act on its frames.
 * Needs the APPDATA and PROGRAMDATA folders set in the environment, as the program does. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ApplicationTest {
	private static App s_app;
	private static File s_propsFile;

	@BeforeAll
	static void start() throws Exception {
		s_propsFile = new File(Application.getPrefsFilename(App.APP_NAME));
		s_propsFile.getParentFile().mkdirs();
		Properties saved = new Properties();
		saved.setProperty("Application.size.width", "700");
		saved.setProperty("Application.size.height", "500");
		saved.setProperty("color", "red");
		try(FileOutputStream out = new FileOutputStream(s_propsFile)) {
			saved.store(out, null);
		}
		s_app = new App(new String[] {"-Dcolor=blue", "-Dverbose", "plain=1"});
		SwingUtilities.invokeAndWait(() -> s_app.getMainFrame().setVisible(true));
	}

	@Test
	@Order(0)
	void startsFromSavedAndCommandLinePreferences() throws Exception {
		assertEquals("blue", s_app.getPreference("color"), "command line wins over the file");
		assertEquals("", s_app.getPreference("verbose"));
		assertNull(s_app.getPreference("plain"), "only -D arguments are preferences");
		assertFalse(s_app.isSafeMode());

		JFrame frame = s_app.getMainFrame();
		assertEquals(FlatLightLaf.class, UIManager.getLookAndFeel().getClass());
		assertTrue(frame.getTitle().endsWith(App.APP_NAME), "titled by the program");
		assertEquals(700, frame.getWidth());
		assertEquals(500, frame.getHeight());
		assertEquals("File", frame.getJMenuBar().getMenu(0).getText());
		assertSame(Application.APP_QUIT_CMD, s_app.getCommand(Application.APP_QUIT_CMD.name()));
		assertFalse(Application.OPTIONS_CMD.isEnabled());

		// what quit saves: the frame's bounds and the session's preferences
		SwingUtilities.invokeAndWait(() -> frame.setSize(640, 480));
		SwingUtilities.invokeAndWait(() -> s_app.savePreferences());
		Properties stored = new Properties();
		try(FileInputStream in = new FileInputStream(s_propsFile)) {
			stored.load(in);
		}
		assertEquals("640", stored.getProperty("Application.size.width"));
		assertEquals("blue", stored.getProperty("color"));
	}

	@Test
	@Order(0)
	void resourcesWithoutTheirFolderAreSoughtInTheInstallFolder() {
		List<String> found = new ArrayList<>();
		s_app.getResourcePaths().find((dir, name) -> name.equals("pom.xml"), f -> found.add(f.getName()));
		assertEquals(List.of("pom.xml"), found, "no lib folder here");
		ResourcePaths paths = new ResourcePaths(Path.of("").toAbsolutePath());
		paths.addDirs("src");
		assertEquals(Path.of("src", "main").toAbsolutePath(), paths.get(Path.of("main")), "a folder added by name is searched");
	}

	@Test
	@Order(0)
	void closeAllFramesKeepsTheMainFrame() throws Exception {
		guiFrame[] other = new guiFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			other[0] = s_app.createFrame();
			other[0].setVisible(true);
			Application.CLOSE_ALL_FRAMES_CMD.execute();
		});
		assertFalse(other[0].isDisplayable());
		assertTrue(s_app.getMainFrame().isDisplayable());
	}

	@Test
	@Order(0)
	void errorShowsADialog() throws Exception {
		SwingUtilities.invokeLater(() -> s_app.error("Broken", "Something failed."));
		JDialog shown = null;
		for(int i = 0; i < 100 && shown == null; i++) {
			Thread.sleep(50);
			for(Window w : Window.getWindows()) {
				if(w instanceof JDialog d && d.isShowing() && "Broken".equals(d.getTitle())) {
					shown = d;
				}
			}
		}
		assertNotNull(shown, "error dialog shown");
		JDialog dlg = shown;
		SwingUtilities.invokeAndWait(dlg::dispose);
	}

	@Test
	@Order(1) // last: the new application replaces the first one
	void safeModeUsesSafeSettings() {
		Application safe = new App(new String[] {"-D" + Application.PROP_SAFEMODE});
		try {
			assertTrue(safe.isSafeMode());
			assertNull(safe.getPrefs().getProperty(Application.PROP_SAFEMODE));
			assertFalse(safe.getPrefs().get(Application.PROP_SHOWSPLASH));
			assertEquals(RenderPrefs.PROP_GL_DRIVER.safeVal, safe.getPrefs().get(RenderPrefs.PROP_GL_DRIVER));
		}
		finally {
			safe.getMainFrame().dispose();
		}
	}
}
