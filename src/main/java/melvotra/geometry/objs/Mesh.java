package melvotra.geometry.objs;

import java.io.Serializable;

import javax.vecmath.Point3d;

/** Indexed line segments or triangles, as used for display */
public class Mesh implements Serializable {
	private static final long serialVersionUID = 1L;

	/** {@link #type} values: indices in pairs (segments) or triples (triangles) */
	public static final byte LINES = 1, TRIANGLES = 2;

	public final Point3d[] vertices;
	public final int[] indices;
	public final byte type;

	public Mesh(Point3d[] vertices, int[] indices, byte type) {
		this.vertices = vertices;
		this.indices = indices;
		this.type = type;
	}

	/** @return the meshes (all of one type) joined into one */
	public static Mesh merge(Mesh... meshes) {
		if (meshes.length == 1) return meshes[0];
		int nverts = 0, nindices = 0;
		for (Mesh mesh : meshes) {
			nverts += mesh.vertices.length;
			nindices += mesh.indices.length;
		}
		Point3d[] vertices = new Point3d[nverts];
		int[] indices = new int[nindices];
		int voffset = 0, ioffset = 0;
		for (Mesh mesh : meshes) {
			System.arraycopy(mesh.vertices, 0, vertices, voffset, mesh.vertices.length);
			for (int ix : mesh.indices)
				indices[ioffset++] = voffset + ix;
			voffset += mesh.vertices.length;
		}
		return new Mesh(vertices, indices, meshes.length == 0 ? LINES : meshes[0].type);
	}
}
