package melvotra.util;

/** Receives the changes recorded on an {@link Events} when they are delivered. */
@FunctionalInterface
public interface IEventObserver
{
	public void update(Events events);
}
