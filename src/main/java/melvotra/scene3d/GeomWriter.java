package melvotra.scene3d;

import java.io.IOException;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;

/**
 * Writes geometry for display: the flattened nodes, each with its transform and its primitives
 * tessellated (faces into triangles, curves into line segments), each primitive with its display props.
 */
public class GeomWriter {

	public static void write(ObjectOutput out, IGeomNode node, IPropsSrc props, double curveError, double faceError) throws IOException {
		List<IGeomNode> nodes = new ArrayList<>();
		for (Iterator<IGeomNode> it = node.flatIterator(); it.hasNext();)
			nodes.add(it.next());
		out.writeInt(nodes.size());
		int primIx = 0;
		for (IGeomNode n : nodes) {
			writeMatrix(out, n.getLocalTransform().toMatrix(false));
			List<IPrimitive> prims = new ArrayList<>();
			n.getLocalGeom().getAll((prim, ctmt) -> prims.add(prim));
			out.writeInt(prims.size());
			for (IPrimitive prim : prims) {
				writeProps(out, props != null ? props.getPrimProps(primIx) : null);
				writePrim(out, prim, curveError, faceError);
				++primIx;
			}
		}
	}

	private static void writeProps(ObjectOutput out, IPrimProps props) throws IOException {
		out.writeBoolean(props != null);
		if (props == null)
			return;
		out.writeInt(props.getColor() == null ? 0 : props.getColor().getRGB());
		out.writeObject(props.getMaterial());
		out.writeFloat((float) props.getEdgeWidth());
		out.writeInt(props.getStipple());
		out.writeFloat((float) props.getVertexSize());
		out.writeInt(props.getLayer());
	}

	private static void writePrim(ObjectOutput out, IPrimitive prim, double curveError, double faceError) throws IOException {
		int type = prim.getPrimType();
		out.writeByte(type);
		if (type == IPrimitive.FACE) {
			writeMesh(out, ((IFace) prim).triangulate(faceError));
		} else if (type == IPrimitive.CURVE) {
			writeMesh(out, ((ICurve) prim).getSegments(curveError));
		} else {
			Point3d p = prim instanceof Point ? ((Point) prim).loc : prim.getBoundingBox(new AABox()).getMin();
			writePoint(out, p);
		}
	}

	private static void writeMesh(ObjectOutput out, Mesh mesh) throws IOException {
		out.writeByte(mesh.type);
		out.writeInt(mesh.vertices.length);
		for (Point3d p : mesh.vertices)
			writePoint(out, p);
		out.writeInt(mesh.indices.length);
		for (int ix : mesh.indices)
			out.writeInt(ix);
	}

	private static void writePoint(ObjectOutput out, Point3d p) throws IOException {
		out.writeFloat((float) p.x);
		out.writeFloat((float) p.y);
		out.writeFloat((float) p.z);
	}

	private static void writeMatrix(ObjectOutput out, Matrix4d m) throws IOException {
		for (int i = 0; i < 4; ++i)
			for (int j = 0; j < 4; ++j)
				out.writeFloat((float) m.getElement(i, j));
	}
}
