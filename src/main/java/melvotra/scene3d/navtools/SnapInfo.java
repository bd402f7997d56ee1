package melvotra.scene3d.navtools;

import java.util.Collection;
import java.util.Collections;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IsectInfo;

/**
 * Where the cursor snaps: the screen location, the reference point under it, the geometry snapped to,
 * and the snaps after applying the tool's constraint (the first being the final snap).
 */
public class SnapInfo {
	/** View-screen location of the cursor. */
	public final Point2d referenceSnapSc;
	/** Point the snap started from: the nearest geometry snap, or where the cursor ray meets the constraint. */
	public final Point3d referenceSnap;
	/** Geometry the cursor snapped to, best first. */
	public final Collection<IsectInfo> snaps;
	/** Snaps that satisfy the constraint, best first; empty if the cursor gives no valid point. */
	public final Collection<IsectInfo> constrained;

	public SnapInfo(Point2d referenceSnapSc, Point3d referenceSnap, Collection<IsectInfo> snaps, Collection<IsectInfo> constrained) {
		this.referenceSnapSc = referenceSnapSc;
		this.referenceSnap = referenceSnap;
		this.snaps = snaps;
		this.constrained = constrained;
	}

	/** Snap info of a point given exactly (e.g. typed in), shown at the given screen location. */
	public static SnapInfo of(Point3d p, Point2d screen) {
		return new SnapInfo(screen, p, Collections.emptyList(),
				Collections.singletonList(new IsectInfo(GeomType.VERTEX, null, p)));
	}

	public IsectInfo getFinalSnap() {
		return constrained.isEmpty() ? null : constrained.iterator().next();
	}

	public Point3d getFinalSnapLocation() {
		IsectInfo snap = getFinalSnap();
		return snap != null ? snap.isectPoint : referenceSnap;
	}
}
