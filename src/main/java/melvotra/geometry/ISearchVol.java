package melvotra.geometry;

/**
 * A bounding volume an {@link ARTree} can index.
 */
public interface ISearchVol
{
	boolean isValid();

	/** grow this volume to enclose {@code vol} */
	void add(ISearchVol vol);

	/** volume, with every extent widened by a small epsilon so flat volumes still compare */
	double volumeEps();

	Object clone();
}
