package melvotra.util;

/** A task that does nothing; {@link CompositeTask} drops it. */
public final class EmptyTask implements Task
{
	public static final EmptyTask INSTANCE = new EmptyTask();

	private EmptyTask() {}

	@Override public void run() {}
	@Override public boolean canUndo() { return true; }
	@Override public void undo() {}
	@Override public int getEst() { return 0; }
	@Override public boolean isMajor() { return false; }
}
