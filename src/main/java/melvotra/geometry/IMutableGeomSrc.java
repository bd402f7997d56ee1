package melvotra.geometry;

import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.IDisplayableGeomSrc;

/**
 * A displayed object whose geometry can be replaced, e.g. by editing it with handles.
 */
public interface IMutableGeomSrc extends IDisplayableGeomSrc, Cloneable {
	IGeomNode getGeom();

	void setGeom(IGeomNode geom);

	/** @return a copy of this object, whose geometry can be changed independently */
	Object clone();
}
