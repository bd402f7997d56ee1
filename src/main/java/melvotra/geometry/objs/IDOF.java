package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.vecmath.Matrix4d;

import melvotra.geometry.objs.transform.TransformInfo;

/** Degrees of freedom: the transforms a geometry accepts */
@FunctionalInterface
public interface IDOF {
	boolean accept(TransformInfo ti);

	/** Any transform */
	IDOF FREE = ti -> true;

	/** Transforms keeping axis aligned geometry axis aligned: each axis is mapped onto an axis */
	IDOF ALIGNED = ti -> {
		Matrix4d m = ti.getMatrix();
		if (m.m30 != 0 || m.m31 != 0 || m.m32 != 0) return false;
		double[][] rows = {{m.m00, m.m01, m.m02}, {m.m10, m.m11, m.m12}, {m.m20, m.m21, m.m22}};
		double scale = 0;
		for (double[] row : rows)
			for (double v : row) scale = Math.max(scale, Math.abs(v));
		double tol = 1e-9 * scale;
		int colsUsed = 0;
		for (double[] row : rows) {
			int nonzero = -1;
			for (int c = 0; c < 3; c++) {
				if (Math.abs(row[c]) <= tol) continue;
				if (nonzero >= 0) return false;
				nonzero = c;
			}
			if (nonzero < 0 || (colsUsed & (1 << nonzero)) != 0) return false;
			colsUsed |= 1 << nonzero;
		}
		return true;
	};

	/** Only the identity */
	IDOF NONE = ti -> ti.isIdentity();

	/** @return true if the dof restricts transforms to axis aligned ones */
	static boolean isAligned(IDOF dof) {
		return dof == ALIGNED || (dof instanceof Group && ((Group)dof).dofs.stream().anyMatch(IDOF::isAligned));
	}

	/** @return the dof accepting only what all the dofs accept */
	static IDOF group(Set<IDOF> dofs) {
		List<IDOF> restricting = new ArrayList<>(dofs.size());
		for (IDOF dof : dofs) {
			if (dof == NONE) return NONE;
			if (dof != FREE) restricting.add(dof);
		}
		if (restricting.isEmpty()) return FREE;
		if (restricting.size() == 1) return restricting.get(0);
		return new Group(restricting);
	}

	/** Accepts what all its dofs accept */
	final class Group implements IDOF {
		public final List<IDOF> dofs;

		private Group(List<IDOF> dofs) {
			this.dofs = dofs;
		}

		@Override
		public boolean accept(TransformInfo ti) {
			for (IDOF dof : dofs)
				if (!ti.isAccepted(dof)) return false;
			return true;
		}
	}
}
