package melvotra.gui;

import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/** A window showing an image in the middle of the screen while the application starts.
 */
public class SplashScreen
{
	private final JWindow d_window = new JWindow();

	public SplashScreen(URL image) {
		SwingUtilities.invokeLater(() -> {
			d_window.getContentPane().add(new JLabel(new ImageIcon(image)));
			d_window.pack();
			d_window.setLocationRelativeTo(null);
			d_window.setVisible(true);
		});
	}

	public void hideSplash() {
		SwingUtilities.invokeLater(d_window::dispose);
	}
}
