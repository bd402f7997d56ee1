/*
 * Wraps an ITransform and caches its derived properties, computing each one on first request under
 * the instance lock and reusing it afterward. Some constructors seed a cache entry from a value
 * the caller already knows: a matrix, or whether the transform mirrors. Equality and hashing
 * depend only on the wrapped transform, not on anything cached.
 */
package melvotra.geometry.objs.transform;

import java.util.Map;

import javax.vecmath.Matrix4d;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.IGeom;
import melvotra.util.ListMap;

public class TransformInfo {

	// sync'd decorator:
	public final ITransform xform;

	private ITransform.ITransformer d_transformer;
	private Matrix4d d_matrix;
	private Matrix4d d_vectorMatrix;
	private Double d_determinant;
	private Boolean d_isIdentity;
	private Boolean d_hasNegativeScale;
	private Map<IDOF, Boolean> d_dofCompatibility;
	private Boolean d_isInvertible;

	protected TransformInfo(ITransform xform) {
		this(xform, null);
	}
	public TransformInfo(Matrix4d matrix) {
		// The matrix becomes both the wrapped transform and the cached matrix, so getMatrix
		// returns this same instance.
		this(new MatrixXform(matrix), matrix);
	}

	protected TransformInfo(ITransform xform, Matrix4d matrix) {
		this.xform = xform;
		d_matrix = matrix;
	}
	protected TransformInfo(ITransform xform, boolean hasNegativeScale) {
		this.xform = xform;
		d_matrix = null;
		d_hasNegativeScale = hasNegativeScale;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (obj == null || !obj.getClass().equals(getClass())) return false;
		TransformInfo ti = (TransformInfo) obj;
		return ti.xform.equals(this.xform); 
	}

	@Override
	public int hashCode() {
		return 11106547 + xform.hashCode();
	}

	public synchronized Matrix4d getMatrix() { 
		// Requests the non-modifiable form, so the cached matrix may be shared with the transform
		// and must not be altered.
		if (d_matrix == null) d_matrix = xform.toMatrix(false);
		return d_matrix; 
	}
	
	/**
	 * Get the matrix representing the transform's effect
	 * on a vector.
	 */
	public synchronized Matrix4d getVectorMatrix() {
		if (d_vectorMatrix == null) d_vectorMatrix = xform.toVectorMatrix(false);
		return d_vectorMatrix;
	}

	public synchronized double getDeterminant() {
		if (d_determinant == null) d_determinant = getMatrix().determinant();
		return d_determinant;
	}
	public synchronized boolean isIdentity() {
		if (d_isIdentity == null) d_isIdentity = xform.isIdentity();
		return d_isIdentity;
	}
	public synchronized boolean isInvertible() {
		if (d_isInvertible == null) d_isInvertible = xform.isInvertible();
		return d_isInvertible;
	}

	public synchronized ITransform.ITransformer getTransformer() {
		if (d_transformer == null) d_transformer = xform.getTransformer();
		return d_transformer;
	}
	public synchronized boolean isAccepted(IDOF dof) {
		if (dof == IDOF.FREE) return true;
		if (d_dofCompatibility == null) d_dofCompatibility = new ListMap<IDOF, Boolean>();
		// FREE is answered before the cache is touched, so it never gets an entry. Other answers
		// come from dof.accept, which runs while this object's lock is held.
		return d_dofCompatibility.computeIfAbsent(dof, d -> d.accept(this));
	}

	public TransformInfo concatenate(ITransform xform){
		ITransform newXform = this.xform.concatenate(xform);
		// When combining leaves the transform object unchanged, this info and its caches are kept;
		// otherwise the new transform supplies a fresh info.
		if (newXform == this.xform)
			return this;
		else
			return newXform.getInfo();
	}

	public synchronized boolean hasNegativeScale() {
		if (d_hasNegativeScale == null) {
			double det = getDeterminant();
			// A NaN determinant counts as no negative scale. For example, the mirror matrix
			// diag(-1,1,1,1) has determinant -1 and yields true.
			d_hasNegativeScale = Double.isNaN(det) ? false : det < 0d;
		}
		return d_hasNegativeScale;
	}


	public AABox getBounds(IGeom geom, AABox bounds) {
		return GeomUtil.getTransformedBounds(this, geom, bounds);
	}

}
