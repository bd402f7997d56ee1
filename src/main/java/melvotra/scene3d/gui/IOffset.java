package melvotra.scene3d.gui;

import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/**
 * An offset typed into a value editor: a distance along the current direction, or a point given
 * relative to the start or as an absolute location.
 */
public interface IOffset {

	class Distance implements IOffset {
		public final UnitDouble dist;

		public Distance(UnitDouble dist) {
			this.dist = dist;
		}
	}

	class DirOffset implements IOffset {
		public final UnitPoint3D offset;
		/** true if offset is relative to the start, false if it is a location */
		public final boolean relative;

		public DirOffset(UnitPoint3D offset, boolean relative) {
			this.offset = offset;
			this.relative = relative;
		}
	}
}
