package melvotra.gui;

/** Edits a document through commands, which it adds to the application (see {@link Application#addEditor}).
 */
public interface Editor
{
	/** @return the commands of this editor */
	Command[] getCommands();
}
