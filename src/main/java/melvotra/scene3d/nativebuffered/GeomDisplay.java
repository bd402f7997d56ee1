/*
 * Scene object that mirrors a geometry source and a text source to the native side. Changing
 * either source only marks the object dirty. The data itself is produced in writeNativeData, which
 * asks both sources for their current content using the shared display props and streams the
 * geometry, then the text. Selection and the transform animation are sent as immediate native
 * calls, and each is skipped when the value has not changed.
 */
package melvotra.scene3d.nativebuffered;

import java.io.IOException;
import java.util.List;

import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.INativelyMirrored;
import melvotra.io.nativexfer.Native;
import melvotra.scene3d.GeomWriter;
import melvotra.scene3d.TextWriter;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.text.EmptyTextSrc;
import melvotra.scene3d.text.IDisplayableTextSrc;
import melvotra.scene3d.text.RenderString;
import melvotra.scene3d.text.TextAttrs;

/**
 * Scene object that mirrors geometry and text from its sources to the native side.
 */
public class GeomDisplay extends ISceneObject implements INativelyMirrored {

	private static final long serialVersionUID = -5532815377322717550L;
	private enum Methods {
		setSelected,
		setTransformAnim
	};

	/**
	 * Java-side copy of the selection state, used to skip redundant native calls.
	 */
	private boolean d_selected = false;
	private final INativeDisplayProps d_dispProps;
    private IDisplayableGeomSrc d_geomSrc;
    private IPrimTransformAnim d_transformAnim;
	private IDisplayableTextSrc d_textSource;

	public GeomDisplay(INativeDisplayProps dispProps, IDisplayableGeomSrc source) {
	    this(dispProps, source, null, new EmptyTextSrc());
	}

	public GeomDisplay(INativeDisplayProps dispProps, IDisplayableGeomSrc source, IPrimTransformAnim anim) {
        this(dispProps, source, anim, EmptyTextSrc.INSTANCE);
    }

	public GeomDisplay(INativeDisplayProps dispProps, IDisplayableGeomSrc geomSrc, IDisplayableTextSrc textSrc) {
	    this(dispProps, geomSrc, null, textSrc);
	}

	public GeomDisplay(INativeDisplayProps dispProps, IDisplayableGeomSrc geomSrc, IPrimTransformAnim anim, IDisplayableTextSrc textSrc) {
		d_dispProps = dispProps;
		d_geomSrc = geomSrc;
		// The field starts out null, so a null animation returns early here and construction makes
		// no native call for it.
		setTransformAnim(anim);
        d_textSource = textSrc;
        nativeConstructed(GeomDisplay.class);
	}

	@Override public Class resolveNativeClass() {
			return GeomDisplay.class;
	}

	@Override public void markNativeClean() {

	}

	public IPrimTransformAnim getTransformAnim() {
		return d_transformAnim;
	}

	public void setTransformAnim(IPrimTransformAnim anim) {
		// Compared by identity: setting the same instance again sends nothing.
		if (d_transformAnim == anim) {
			return;
		}
		d_transformAnim = anim;
		Native.manager.execMethod(GeomDisplay.class, this, Methods.setTransformAnim, new Object[] {anim});
	}

	public IDisplayable[] getDisplayObjs() {
		return new IDisplayable[] {this};
	}

	public INativeDisplayProps getDisplayProps() {
		return d_dispProps;
	}

    public void setSelected(boolean selected) {
    	if (d_selected == selected) {
    		return;
    	}
    	d_selected = selected;
		Native.manager.execMethod(GeomDisplay.class, this, Methods.setSelected, new Object[] {selected});
    }

    public boolean isSelected() {
        return d_selected;
    }

    public IDisplayableGeomSrc getSource() {
        return d_geomSrc;
    }

    public void setSource(IDisplayableGeomSrc geomSrc) {
    	// The new source is not sent now; update only marks the native mirror dirty, and the data
    	// itself is written by writeNativeData.
    	d_geomSrc = geomSrc;
        update();
    }

    public IDisplayableTextSrc getTextSource() {
        return d_textSource;
    }

    public void setTextSource(IDisplayableTextSrc textSrc) {
        d_textSource = textSrc;
        update();
    }

    public void update() {
        markNativeDirty();
    }

	@Override
	public void writeNativeData(INativeStream writer) {
		// Geometry and text are fetched fresh on every write with the same display props, so each
		// write reflects the current state of the sources.
		DisplayGeom dg = d_geomSrc.getDisplayGeom(d_dispProps);
		List<RenderString> strings = d_textSource.getStrings(d_dispProps);
		TextAttrs attrs = d_textSource.getAttrs();

		try {
		    // Any material met while writing is replaced by the native material the display props
		    // map it to; every other object is written as is.
		    NativeGeomWriterOutput nwriter = new NativeGeomWriterOutput(writer) {
		        @Override
		        public void writeObject(Object obj) throws IOException {
		            if (obj instanceof IMaterial) {
		                obj = d_dispProps.getNativeMat((IMaterial) obj);
		            }
		            super.writeObject(obj);
		        }
		    };
			// Geometry goes first, using the curve and face error from the display props, then the
			// text. An IOException is printed and not rethrown, so the caller is not told that a
			// write failed.
			GeomWriter.write(nwriter, dg.node, dg.props, d_dispProps.getCurveError(), d_dispProps.getFaceError());
			TextWriter.write(nwriter, strings, attrs);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
