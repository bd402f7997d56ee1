package melvotra.scene3d.tools.transform;

import java.util.function.IntFunction;

import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.transform.ITransform;

/**
 * Holds one transform in progress on a selection. Tools set it through modify and end it with
 * commit or cancel.
 */
public interface ITransformMgr {
    public boolean getCopyMode();
    public void setCopyMode(boolean copyMode);
    public boolean isTransforming();
    public boolean isTransforming(Object scn);
    // if scn == proxy, returns shallow copy of source to which xform is being applied,
    // otherwise, null
    // use this to map from transform preview objects back to original objects which they represent
    public Object getProxySource(Object scn);
    /**
     * Tools check candidate transforms against this before applying them.
     */
    public IDOF getDOF();
    // composes a transform xform onto every part of the modification
    public void modify(IntFunction<ITransform> xform);
    public boolean isTransformValid();
    public void commit(Runnable onCommit);
    public void cancel();
    // should be called to indicate that transform tool has granted
    // permission to some input to modify the transform,
    // so that impl can reset property accumulation state
    public void inputChanged();
}
