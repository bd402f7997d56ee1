package melvotra.geometry.objs;

/** A primitive found in a geometry, with its index there */
public class FoundPrimitive {
	public final int primIx;
	public final IPrimitive prim;

	public FoundPrimitive(int primIx, IPrimitive prim) {
		this.primIx = primIx;
		this.prim = prim;
	}
}
