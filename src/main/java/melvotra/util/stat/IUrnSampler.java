package melvotra.util.stat;

/** Draws balls from an urn one after another. */
public interface IUrnSampler<T>
{
	/** @return the ball drawn last */
	public T getCurrentSample();

	/** Draws the next ball. @return the sample that was current before this call */
	public T sampleNext();
}
