package melvotra.geometry.objs.transform;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.NoninvertibleTransformException;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.Plane3d;
import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Quad;

class TransformTest {
	static void assertNear(Point3d expected, Point3d actual) {
		assertTrue(expected.epsilonEquals(actual, 1e-12), "expected " + expected + " got " + actual);
	}

	@Test
	void transformsComposeAndInvert() throws NoninvertibleTransformException {
		ITransform rot = TransformUtil.rotate(0, 0, 2, Math.PI / 2); // axis need not be unit length
		ITransform move = TransformUtil.translate(1, 0, 0);
		assertNear(new Point3d(0, 1, 0), rot.getTransformer().transformNew(new Point3d(1, 0, 0)));

		// concatenate applies its argument first
		ITransform rotThenMove = move.concatenate(rot);
		assertNear(new Point3d(1, 1, 0), rotThenMove.getInfo().getTransformer().transformNew(new Point3d(1, 0, 0)));
		assertNear(new Point3d(0, 2, 0), rot.concatenate(move).getTransformer().transformNew(new Point3d(1, 0, 0)));
		assertNear(new Point3d(1, 0, 0), rotThenMove.invert().getTransformer().transformNew(new Point3d(1, 1, 0)));
		// rotations compose as rotations; vectors ignore translation
		assertTrue(rot.concatenate(rot) instanceof RotateXform);
		assertEquals(Math.PI, ((RotateXform)rot.concatenate(rot)).getAngle(), 1e-12);
		for(double angle : new double[] {Math.PI, 3 * Math.PI / 2}) // the axis of a half turn or more
			assertTrue(new Vector3d(0, 0, 1).epsilonEquals(new RotateXform(0, 0, 1, angle).getAxis(), 1e-12));
		Vector3d v = new Vector3d(1, 0, 0);
		rotThenMove.getTransformer().transform(v);
		assertTrue(new Vector3d(0, 1, 0).epsilonEquals(v, 1e-12));

		// identity short cuts
		assertSame(move, TransformUtil.IDENTITY.concatenate(move));
		assertSame(move, move.concatenate(IdentityXform.INSTANCE));
		assertSame(IdentityXform.INSTANCE, new MatrixXform(TransformUtil.IDENTITY.toMatrix(true)).optimize());
		assertTrue(TransformUtil.IDENTITY_INFO.isIdentity());

		// geometry follows, keeping axis alignment where the transform allows it
		LineSeg seg = new LineSeg(new Point3d(1, 0, 0), new Point3d(2, 0, 0)).transform(rotThenMove.getInfo(), 0);
		assertNear(new Point3d(1, 2, 0), seg.p2);
		AARectangle rect = new AARectangle(AARectangle.Z, 0, 0, 0, 2, 1, false);
		AARectangle turned = (AARectangle)rect.transform(rotThenMove.getInfo(), 1);
		assertArrayEquals(new double[] {0, 0, 1, 2}, new double[] {turned.d_minx, turned.d_miny, turned.d_maxx, turned.d_maxy}, 1e-12);
		assertTrue(rect.transform(rotThenMove.getInfo(), 0) instanceof Quad);
		assertTrue(rect.transform(TransformUtil.rotate(0, 0, 1, Math.PI / 4).getInfo(), 1) instanceof Quad);
	}

	@Test
	void dofMirrorAndSingularMatrix() {
		TransformInfo quarter = TransformUtil.rotate(1, 0, 0, Math.PI / 2).getInfo();
		TransformInfo eighth = TransformUtil.rotate(1, 0, 0, Math.PI / 4).getInfo();
		assertTrue(quarter.isAccepted(IDOF.ALIGNED));
		assertFalse(eighth.isAccepted(IDOF.ALIGNED));
		assertTrue(eighth.isAccepted(IDOF.FREE));
		assertFalse(eighth.isAccepted(IDOF.NONE));
		IDOF both = IDOF.group(java.util.Set.of(IDOF.FREE, IDOF.ALIGNED));
		assertSame(IDOF.ALIGNED, both);
		assertTrue(IDOF.isAligned(both));

		// mirror through x = 1
		TransformInfo mirror = TransformUtil.mirror(new Plane3d(2, 0, 0, -2)).getInfo();
		assertNear(new Point3d(-1, 5, 0), mirror.getTransformer().transformNew(new Point3d(3, 5, 0)));
		assertTrue(mirror.hasNegativeScale());
		assertFalse(quarter.hasNegativeScale());
		assertTrue(mirror.isAccepted(IDOF.ALIGNED));

		MatrixXform flat = new MatrixXform(new Matrix4d(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1));
		assertFalse(flat.isInvertible());
		assertThrows(NoninvertibleTransformException.class, flat::invert);
	}
}
