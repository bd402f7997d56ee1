package melvotra.gui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Components that are enabled or shown together.
 * @param <T> the type of the components
 */
public class ComponentGroup2<T extends Component>
{
	private final List<T> d_members;

	public ComponentGroup2(Collection<T> members) {
		d_members = new ArrayList<>(members);
	}

	public void setEnabled(boolean enabled) {
		d_members.forEach(c -> c.setEnabled(enabled));
	}

	public void setVisible(boolean visible) {
		d_members.forEach(c -> c.setVisible(visible));
	}
}
