package melvotra.gui;

import java.awt.Color;
import java.awt.Window;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

import melvotra.Intl;

/** Menu of the installed look and feels. Choosing one applies it to every window and saves it in
 * the application's preferences, where it is read at the next start.
 */
public class ThemeChooserMenu extends JMenu
{
	private static final long serialVersionUID = 1L;

	/** preference holding the class name of the chosen look and feel */
	public static final String PREF_LAF = "Theme.LaFPackageName";

	private static final Color DEF_LINK_COLOR = new Color(0x2060c0);

	public ThemeChooserMenu() {
		super(Intl.intl("Theme"));
		ButtonGroup group = new ButtonGroup();
		String current = UIManager.getLookAndFeel().getClass().getName();
		for(UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(info.getName(), info.getClassName().equals(current));
			item.addActionListener(e -> choose(info.getClassName()));
			group.add(item);
			add(item);
		}
	}

	private void choose(String lafName) {
		try {
			UIManager.setLookAndFeel(lafName);
		}
		catch(Exception e) {
			Application.getApp().error(String.format(Intl.intl("Cannot use the theme %s: %s"), lafName, e));
			return;
		}
		updateUIKeys(lafName);
		for(Window w : Window.getWindows()) {
			SwingUtilities.updateComponentTreeUI(w);
		}
		Application.getApp().setPreference(PREF_LAF, lafName);
	}

	/** Puts the UI keys the application's components read, that the given look and feel lacks. */
	public static void updateUIKeys(String lafName) {
		// the look and feel's own value wins; else the application's default
		boolean own = UIManager.getLookAndFeelDefaults().getColor(guiUtil.KEY_LINK_COLOR) != null;
		UIManager.put(guiUtil.KEY_LINK_COLOR, own ? null : new ColorUIResource(DEF_LINK_COLOR));
	}
}
