package melvotra.scene3d;

import java.util.Collection;

/**
 * Manages the displays of objects in a scene.
 * @param <T> type of the objects displayed
 */
public interface IDisplayMgr<T> {
	/** Create displays for the objects and show them. */
	void addDisplays(Collection<? extends T> objs);

	/** Remove the objects' displays. */
	void removeDisplays(Collection<? extends T> objs);

	/** Show the objects' displays again after the objects changed. */
	void updateDisplays(Collection<? extends T> objs);

	/** Show the existing displays of the objects in the scene again. */
	void addToScene(Collection<? extends T> objs);

	/** Take the displays of the objects out of the scene, keeping them. */
	void removeFromScene(Collection<? extends T> objs);
}
