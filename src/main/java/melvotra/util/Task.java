package melvotra.util;

/** An undoable unit of work. */
public interface Task extends Runnable
{
	public boolean canUndo();

	public void undo();

	/** @return estimated cost of running the task (compared between tasks only) */
	public int getEst();

	/** @return whether the task is a major change (one the user sees as its own step) */
	public boolean isMajor();
}
