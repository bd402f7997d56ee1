package melvotra.scene3d.geom;

/**
 * Source of the display properties of a scene object, handed to geometry that needs
 * them to build its pickable form (see IElemSource#isPropsSourceRequired).
 */
public interface IPropsSrc {
    /** @return the display properties of the primitive of the given index */
    IPrimProps getPrimProps(int primIx);
}
