package melvotra.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** A command written by its {@link #execute()}; as an Action it runs from menus and buttons.
 */
public abstract class AbstractCommand extends AbstractAction implements Command
{
	private static final long serialVersionUID = 1L;

	/** set by {@link #execute()} when the commands run after this one should not run */
	protected boolean d_breakCommandChain = false;

	/**
	 * @param name the command's name
	 * @param iconPath the icon, relative to the gui package's resources ("" for none)
	 */
	public AbstractCommand(String name, String iconPath) {
		super(name, iconPath.isEmpty() ? null : guiUtil.loadTeciIcon(iconPath.replaceFirst("^graphics/", "")));
	}

	@Override
	public String name() {
		return (String)getValue(NAME);
	}

	/** Starts a run of the command; subclasses call this first. */
	@Override
	public void execute() {
		d_breakCommandChain = false;
	}

	/** @return the text that explains the command */
	public String helpText() {
		return "";
	}

	@Override
	public Object getValue(String key) {
		if(SHORT_DESCRIPTION.equals(key)) {
			String help = helpText();
			return help.isEmpty() ? null : help;
		}
		return super.getValue(key);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if(isEnabled()) {
			execute();
		}
	}
}
