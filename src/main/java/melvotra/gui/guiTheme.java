package melvotra.gui;

import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.OceanTheme;

/** The application's Metal theme: Ocean, with plain instead of bold text in controls and menus.
 */
public class guiTheme extends OceanTheme
{
	@Override
	public String getName() {
		return "melvotra";
	}

	private static FontUIResource plain(FontUIResource f) {
		return new FontUIResource(f.deriveFont(java.awt.Font.PLAIN));
	}

	@Override
	public FontUIResource getControlTextFont() {
		return plain(super.getControlTextFont());
	}

	@Override
	public FontUIResource getMenuTextFont() {
		return plain(super.getMenuTextFont());
	}

	@Override
	public FontUIResource getWindowTitleFont() {
		return plain(super.getWindowTitleFont());
	}
}
