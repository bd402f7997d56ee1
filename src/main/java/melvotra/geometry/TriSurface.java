/*
 * Collects triangles with sampling weights, each defaulting to its area from
 * Util3D.simplePolygonArea, and keeps a running total of those weights. Zero-weight triangles are
 * refused by addTri. getPointGenerator returns a supplier that draws a triangle by weight and then
 * a random point inside it.
 */
package melvotra.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Supplier;

import javax.vecmath.Point3d;

import melvotra.util.WeightedRng;

public class TriSurface {
	public List<Tri> tris = new ArrayList<>();
	public double totalWeight = 0;

	public static class Tri {
		private final Point3d p1, p2, p3;
		private final double weight;

		public Tri(Point3d p1, Point3d p2, Point3d p3) {
			this(p1, p2, p3, Util3D.simplePolygonArea(Arrays.asList(p1, p2, p3)));
		}

		public Tri(Point3d p1, Point3d p2, Point3d p3, double weight) {
			this.p1 = p1;
			this.p2 = p2;
			this.p3 = p3;
			this.weight = weight;
		}

		public boolean isEmpty() {
			return weight == 0;
		}
	}

	public boolean addTri(Point3d p1, Point3d p2, Point3d p3) {
		return addTri(new Tri(p1, p2, p3));
	}

	public boolean addTri(Tri tri) {
		if (tri.weight == 0) return false;

		tris.add(tri);
		totalWeight += tri.weight;
		return true;
	}

	public boolean addTris(Collection<Tri> tris) {
		boolean added = false;

		for (var tri : tris) {
			added |= addTri(tri);
		}

		return added;
	}

	public boolean addTris(Point3d[] points, int[] tris) {
		boolean added = false;

		int m = 0;
		// Reads the index array three entries at a time, each triple naming vertices in points, so
		// its length must be a multiple of 3.
		while (m < tris.length) {
			var p1 = points[tris[m++]];
			var p2 = points[tris[m++]];
			var p3 = points[tris[m++]];
			added |= addTri(p1, p2, p3);
		}

		return added;
	}

	/**
	 * Appends the other surface's list as it is and adds its total, without the zero-weight check
	 * that addTri applies.
	 */
	public void addTris(TriSurface tris) {
		this.tris.addAll(tris.tris);
		totalWeight += tris.totalWeight;
	}

	public boolean isEmpty() {
		return tris.isEmpty();
	}

	public Supplier<Point3d> getPointGenerator(Random rgen) {
		if (tris.isEmpty()) {
			// An empty surface yields a supplier that always returns null.
			return () -> null;
		} else if (tris.size() == 1) {
			var tri = tris.get(0);
			return () -> Util3D.getRandomPointInTri(tri.p1, tri.p2, tri.p3, rgen);
		}

		// The map is built from the triangles present at this call, so triangles added later are
		// never sampled. LinkedHashMap keeps them in insertion order.
		Map<Tri, Double> rngWeights = new LinkedHashMap<>();
		for (var t : tris) {
			rngWeights.put(t, t.weight);
		}
		WeightedRng<Tri> wtRngTris = new WeightedRng<>(rngWeights);

		return () -> {
			var tri = wtRngTris.nextValue(rgen);
			return Util3D.getRandomPointInTri(tri.p1, tri.p2, tri.p3, rgen);
		};
	}
}
