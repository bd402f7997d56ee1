/*
 * Binds the generic R-tree to AABoxi bounds. getBoundingBox hands an inverted, empty AABoxi to the
 * superclass, and clone builds an empty tree with the same fill limits for the superclass to copy
 * into using cloneMap.
 */
package melvotra.geometry;

import java.io.Serializable;
import java.util.Map;

public class RTreei<T> 
	extends ARTree<T, AABoxi> 
	implements Serializable
{
	private static final long serialVersionUID = -1731202112810510243L;

	public RTreei() {}
	public RTreei(int minFill, int maxFill) {
		super(minFill, maxFill);
	}
	
	public AABoxi getBoundingBox() {
		AABoxi bb = new AABoxi();
		super.getBoundingBox(bb);
		return bb;
	}
	

	public RTreei<T> clone(Map<T,T> cloneMap) {
		RTreei<T> result = new RTreei<T>(getMinFill(), getMaxFill());
		super.clone(result, cloneMap);
		return result;
	}
}
