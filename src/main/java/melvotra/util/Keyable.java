package melvotra.util;

/**
 * An object identified by an integer key, e.g. the key of its native mirror.
 */
public interface Keyable {

	/** @return the key, or null if the object has none */
	public Integer getKey();

}
