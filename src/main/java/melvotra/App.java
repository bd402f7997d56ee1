package melvotra;

import java.awt.EventQueue;
import java.io.File;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

import melvotra.gui.Application;
import melvotra.gui.ThemeChooserMenu;
import melvotra.io.nativexfer.NativeManager;
import melvotra.scene3d.gui.RenderPrefs;
import melvotra.util.TeciProps;

/** Starts the application: java melvotra.App [-Dname=value ...] (preferences, saved on exit).
 */
public class App extends Application
{
	public static final String APP_NAME = "melvotra";

	public App(String[] args) {
		super(APP_NAME, args, App.class.getResource("splash.png"), OPT_OPENGL);
	}

	/** Loads the renderer's native library. */
	@Override
	protected void loadLibraries() {
		loadLib(NativeManager.LIB_NAME);
	}

	/** Safe mode also sets the render preferences to their safe values. */
	@Override
	protected void loadSafeModeProps(TeciProps props) {
		super.loadSafeModeProps(props);
		RenderPrefs.loadSafeModeProps(props);
	}

	/** An installation (lib and third-party folders) or the project's build folder. */
	@Override
	public boolean isInstallFolder(File folder) {
		return isInstallFolderDefault(folder) || new File(folder, "pom.xml").isFile();
	}

	@Override
	public JMenuBar createMenuBar() {
		JMenuBar bar = super.createMenuBar();
		JMenu file = new JMenu(Intl.intl("File"));
		file.add(CLOSE_ALL_FRAMES_CMD);
		file.add(OPTIONS_CMD);
		file.addSeparator();
		file.add(APP_QUIT_CMD);
		bar.add(file);
		JMenu view = new JMenu(Intl.intl("View"));
		view.add(new ThemeChooserMenu());
		bar.add(view);
		return bar;
	}

	public static void main(String[] args) {
		App app = new App(args);
		EventQueue.invokeLater(() -> app.getMainFrame().setVisible(true));
	}
}
