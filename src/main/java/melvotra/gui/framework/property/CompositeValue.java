package melvotra.gui.framework.property;

import java.io.Serializable;

import melvotra.util.PropertySet;

/**
 * The value of a {@link CompositeProp}: the values of its member properties, keyed by their props.
 * Two composite values are equal when they hold equal values for the same properties.
 */
public record CompositeValue(PropertySet vals) implements Serializable {

	@Override
	public boolean equals(Object obj) {
		return obj == this || (obj instanceof CompositeValue cv && vals.getMap().equals(cv.vals.getMap()));
	}

	@Override
	public int hashCode() {
		return vals.getMap().hashCode();
	}
}
