/*
 * Behaves as a PropertySet whose backing map comes from ListMap through the newMap override.
 */
package melvotra.util;

import java.util.Map;

public class LWPropertySet extends PropertySet
{
	private static final long serialVersionUID = 1L;

	public LWPropertySet() { }

	public LWPropertySet(Map<Object, Object> values) { super(values); }

	protected @Override Map<Object, Object> newMap() { return new ListMap<>(); }
}
