package melvotra.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** A command written as a Swing action: running it performs the action.
 */
public abstract class CommandAction extends AbstractAction implements Command
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param name the command's name
	 * @param iconPath the icon, relative to the gui package's resources ("" for none)
	 */
	public CommandAction(String name, String iconPath) {
		super(name, iconPath.isEmpty() ? null : guiUtil.loadTeciIcon(iconPath.replaceFirst("^graphics/", "")));
	}

	@Override
	public String name() {
		return (String)getValue(NAME);
	}

	@Override
	public void execute() {
		actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, name()));
	}
}
