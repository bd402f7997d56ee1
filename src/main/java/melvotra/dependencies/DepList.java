package melvotra.dependencies;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import melvotra.gui.IDomainObject;
import melvotra.gui.Mediator;

/**
 * List of all dependencies for a particular mediator.
 */
public class DepList<MedT extends Mediator> {
    private final MedT d_domain;
    private final DepSnapshot.ICallback d_snapshotCallback;

    private final List<Entry<MedT>> d_links;

    //Constructors// --------------------------------------------------------------------------------------------------------------------------------------------------
    public DepList(MedT domain, DepSnapshot.ICallback snapshotCallback) {
        d_domain = domain;
        d_snapshotCallback = snapshotCallback;
        d_links = new ArrayList<>(5);
    }
    //Constructors// --------------------------------------------------------------------------------------------------------------------------------------------------

    //Interface// --------------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * @param src       the source object
     * @param container the object holding the dependent references of <tt>src</tt>
     * @param callback  the callback handler for src
     * @param <SrcT>    the type of the source object
     * @param <ValT>    the type of the container object
     */
    public <SrcT, ValT, T> void
    add(final SrcT src, final ValT container, final DepCallback<MedT, SrcT, ValT, T> callback) {
        if (container == null) {
            //a null container means there are no dependencies to record
            return;
        }
        assert (callback != null);
        assert (!callback.link().requiresDomainObj || (src instanceof IDomainObject))
                : String.format("Use of %s.%s requires the source object to be an %s. Instead, it was a %s",
                DLink.class.getSimpleName(),
                callback.link().name(),
                IDomainObject.class.getSimpleName(),
                src.getClass().getSimpleName()
        );
        assert (callback.link() != DLink.STRONG || !d_snapshotCallback.getDomainRequiresAtLeastOne(src))
                : String.format("%s cannot use %s.%s for its dependencies, because the domain requires at least one %s instance.",
                src.getClass().getSimpleName(),
                DLink.class.getSimpleName(),
                callback.link().name(),
                src.getClass().getSimpleName()
        );

        callback.streamRefs().stream(d_domain, src, container)
                .filter(Objects::nonNull)
                .map(ref -> new Entry<>(src, ref, callback))
                .forEach(d_links::add);
    }

    public List<Entry<MedT>> getLinks() {
        return d_links;
    }

    public void reset() {
        d_links.clear();
    }
    //Interface// --------------------------------------------------------------------------------------------------------------------------------------------------

    //Classes// --------------------------------------------------------------------------------------------------------------------------------------------------
    public static record Entry<MedT extends Mediator>(Object src, Object ref, DepCallback<MedT, ?, ?, ?> callback) {
    }
    //Classes// --------------------------------------------------------------------------------------------------------------------------------------------------
}
