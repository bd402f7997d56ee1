/*
 * A lookup for the per-primitive element values of a primitive, with a transform step, plus a NONE
 * constant for primitives that have no elements.
 */
package melvotra.geometry.objs.elem;

import java.util.Optional;

import melvotra.geometry.objs.transform.TransformInfo;

public interface IPrimElements {
    <T> Optional<T> getElement(Elements.ElemProp<T> element);
    IPrimElements transform(TransformInfo ti);

    /**
     * NONE answers every lookup with an empty Optional and stays unchanged under any transform.
     */
    public static final IPrimElements NONE = new IPrimElements() {
        @Override
        public <T> Optional<T> getElement(Elements.ElemProp<T> element) {
            return Optional.empty();
        }

        @Override
        public IPrimElements transform(TransformInfo ti) {
            return this;
        }
    };
}
