package melvotra.scene3d.navtools;

import java.awt.event.MouseEvent;

/**
 * Tool function that selects what is under the cursor.
 */
public interface ISelector {
	void select(CursorTool tool, MouseEvent evt);
}
