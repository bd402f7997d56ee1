package melvotra.scene3d.picking;

import javax.vecmath.Point3d;

import melvotra.geometry.Util3D;
import melvotra.geometry.objs.transform.TransformInfo;

/** A pick or snap hit: where it lies, on what, and on which kind of geometry */
public class IsectInfo {
    public final GeomType searchType;
    public final Object obj;
    public final Point3d isectPoint;

    public IsectInfo(GeomType searchType, Object obj, Point3d isectPoint) {
        this.searchType = searchType;
        this.obj = obj;
        this.isectPoint = isectPoint;
    }

    /** @return the same hit with its point moved by the transform */
    public IsectInfo transform(TransformInfo ti) {
        if (ti.isIdentity()) return this;
        return new IsectInfo(searchType, obj, Util3D.xform(ti.getMatrix(), isectPoint));
    }
}
