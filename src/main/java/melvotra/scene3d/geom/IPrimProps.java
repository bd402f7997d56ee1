package melvotra.scene3d.geom;

import java.awt.Color;

/**
 * Display properties of one primitive: its color and material, and how wide its edges and
 * how big its vertices are drawn.
 */
public interface IPrimProps {
	/** Line stipple pattern of solid lines. */
	int DEF_STIPPLE = 0xFFFF;

	Color getColor();

	/** Material of faces, or null to shade them in the color. */
	IMaterial getMaterial();

	/** Width of edges, in pixels. */
	double getEdgeWidth();

	/** 16-bit line stipple pattern of edges. */
	int getStipple();

	/** Size of vertices, in pixels. */
	double getVertexSize();

	/** Drawing layer: primitives of higher layers are drawn over those of lower ones. */
	int getLayer();

	class GenericProps implements IPrimProps {
		private final Color d_color;
		private final IMaterial d_material;
		private final double d_edgeWidth;
		private final int d_stipple;
		private final double d_vertexSize;
		private final int d_layer;

		public GenericProps(Color color, IMaterial material, double edgeWidth, int stipple, double vertexSize, int layer) {
			d_color = color;
			d_material = material;
			d_edgeWidth = edgeWidth;
			d_stipple = stipple;
			d_vertexSize = vertexSize;
			d_layer = layer;
		}

		@Override public Color getColor() { return d_color; }
		@Override public IMaterial getMaterial() { return d_material; }
		@Override public double getEdgeWidth() { return d_edgeWidth; }
		@Override public int getStipple() { return d_stipple; }
		@Override public double getVertexSize() { return d_vertexSize; }
		@Override public int getLayer() { return d_layer; }
	}

	/** Properties of an edge (line) primitive. */
	class Edge extends GenericProps {
		public Edge(Color color, double width, int stipple, int layer) {
			super(color, null, width, stipple, 1.0, layer);
		}
	}

	/** Properties of a vertex (point) primitive. */
	class Vertex extends GenericProps {
		public Vertex(Color color, double size) {
			super(color, null, 1.0, DEF_STIPPLE, size, 0);
		}
	}
}
