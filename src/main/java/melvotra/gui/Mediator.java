package melvotra.gui;

import melvotra.util.Events;

/**
 * The domain (document model) that domain objects belong to: it owns the {@link Events} on which
 * their additions, removals and changes are recorded and delivered to observers.
 */
public class Mediator
{
	private final Events d_events = new Events();

	public Events getEvents() { return d_events; }

	public boolean isListening() { return d_events.isListening(); }

	/** Pauses event notification; pair each call with {@link #resumeUpdates()}. */
	@SuppressWarnings("deprecation")
	public void pauseUpdates() { d_events.pause(); }

	@SuppressWarnings("deprecation")
	public void pauseUpdates(boolean listenToEvents) { d_events.pause(listenToEvents); }

	/** @return true if this resume fired the pending notifications */
	@SuppressWarnings("deprecation")
	public boolean resumeUpdates() { return d_events.resume(); }

	public boolean willFireOnResume() { return d_events.willFireOnResume(); }
}
