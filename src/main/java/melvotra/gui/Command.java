package melvotra.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A named action of the application (see {@link Application#getCommand}).
 */
public interface Command
{
	/** @return the name the command is looked up by */
	String name();

	/** Runs the command. */
	void execute();

	/** @return the commands of a followed by those of b that a does not hold already */
	static Command[] merge(Command[] a, Command[] b) {
		List<Command> merged = new ArrayList<>(Arrays.asList(a));
		for(Command c : b) {
			if(!merged.contains(c)) {
				merged.add(c);
			}
		}
		return merged.toArray(new Command[merged.size()]);
	}
}
