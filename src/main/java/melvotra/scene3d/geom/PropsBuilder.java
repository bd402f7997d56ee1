package melvotra.scene3d.geom;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the display properties of primitives in primitive order.
 */
public class PropsBuilder {
	private final List<IPrimProps> d_props = new ArrayList<>();

	/** Add the properties of the next primitive. */
	public void add(IPrimProps props) {
		d_props.add(props);
	}

	/** @return the properties added, by primitive index (the last ones for primitives beyond) */
	public IPropsSrc finalizeProps() {
		List<IPrimProps> props = new ArrayList<>(d_props);
		return primIx -> props.isEmpty() ? null : props.get(Math.min(primIx, props.size() - 1));
	}
}
