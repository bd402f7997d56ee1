package melvotra.dependencies;

import java.util.function.Predicate;
import java.util.stream.Stream;

import melvotra.gui.Mediator;

/**
 * Contains all sorts of functional interfaces to register a source with its dependency.
 * The callbacks include a way to stream the dependent reference(s) contained by the source,
 * a predicate for filtering the refs that can be replaced,
 * and a function for replacing each reference.
 *
 * @param <MedT>  the type of mediator class associated with the dependency
 * @param <SrcT>  the type of the source object
 * @param <ValT>  the type of container that holds the dependent reference(s). This is fed back into the replacement function
 * @param <RefT>  the type of dependent reference value
 * @param link    the type of link between src and ref
 * @param refType the type of the dependent references
 */
public record DepCallback<MedT extends Mediator, SrcT, ValT, RefT>(
        DLink link,
        Class<RefT> refType,
        DepCallback.StreamRefs<MedT, SrcT, ValT, RefT> streamRefs,
        DepCallback.GetReplacementFilter<MedT, SrcT, RefT> getReplFilter,
        DepCallback.IReplaceDep<MedT, SrcT, ValT, RefT> replDep
) {
    public DepCallback {
        assert (!link.requiresReplacementSupport || replDep != null)//no null replacement function
                : String.format("When constructing a %s with %s.%s, the replacement function must be non-null.",
                DepCallback.class.getSimpleName(),
                DLink.class.getSimpleName(),
                link.name()
        );
        assert (link.supportsReplacement || replDep == null && getReplFilter == null)//link doesn't support replacement
                : String.format("When constructing a %s with %s.%s, the replacement function and filter should be null.",
                DepCallback.class.getSimpleName(),
                DLink.class.getSimpleName(),
                link.name()
        );
        assert (replDep != null || getReplFilter == null)//no null replacement filter
                : String.format("When constructing a %s with a null replacement function, the replacement filter should also null.",
                DepCallback.class.getSimpleName()
        );
        assert (replDep == null || getReplFilter != null || link == DLink.WEAK)//no null replacement filter for weak refs
                : String.format("When constructing a %s with %s.%s and a non-null replacement function, the replacement filter must not be null.",
                DepCallback.class.getSimpleName(),
                DLink.class.getSimpleName(),
                link.name()
        );
    }

    public DepCallback(DLink link, Class<RefT> type, StreamRefs<MedT, SrcT, ValT, RefT> streamRefs, Predicate<? super RefT> replFilter, IReplaceDep<MedT, SrcT, ValT, RefT> replDep) {
        this(link, type, streamRefs, replFilter != null ? (md, src) -> replFilter : null, replDep);
    }

    //Interfaces// --------------------------------------------------------------------------------------------------------------------------------------------------
    public interface StreamRefs<MedT extends Mediator, SrcT, ValT, RefT> {
        Stream<RefT> stream(MedT mediator, SrcT src, ValT parameter);
    }

    /**
     * Filter applied to the stream of dependents associated with a source object.
     * If <tt>true</tt>, the item of the stream will be replaced.
     *
     * @param <MedT> as specified by {@link DepCallback}
     * @param <SrcT> as specified by {@link DepCallback}
     * @param <RefT> as specified by {@link DepCallback}
     */
    public interface GetReplacementFilter<MedT extends Mediator, SrcT, RefT> {
        Predicate<? super RefT> getReplacementFilter(MedT mediator, SrcT src);
    }

    public interface GetValue<MedT extends Mediator, SrcT, ValT> {
        ValT get(MedT mediator, SrcT src);
    }

    public interface InsertUndoEntry<MedT extends Mediator, SrcT, RefT> {
        void insert(MedT mediator, SrcT src, RefT undo);
    }

    public interface SetValue<MedT extends Mediator, SrcT, ValT> {
        void set(MedT mediator, SrcT src, ValT value);
    }

    public interface ReplaceDependencyVal<MedT extends Mediator, SrcT, ValT, RefT> {
        ValT replace(MedT mediator, SrcT src, ValT value, RefT old, RefT new_);
    }

    /**
     * Implementation of {@link IReplaceDep} that delegates each operation to a separate functional interface.
     *
     * @param <MedT> as specified by {@link DepCallback}
     * @param <SrcT> as specified by {@link DepCallback}
     * @param <ValT> as specified by {@link DepCallback}
     * @param <RefT> as specified by {@link DepCallback}
     */
    public record ReplaceDep<MedT extends Mediator, SrcT, ValT, RefT>
            (
                    GetValue<MedT, SrcT, ValT> getValue,
                    InsertUndoEntry<MedT, SrcT, RefT> insertUndoEntry,
                    SetValue<MedT, SrcT, ValT> setValue,
                    ReplaceDependencyVal<MedT, SrcT, ValT, RefT> replaceVal
            ) implements IReplaceDep<MedT, SrcT, ValT, RefT> {

        @Override
        public ValT get(MedT mediator, SrcT src) {
            return getValue.get(mediator, src);
        }

        @Override
        public void insertUndoEntry(MedT mediator, SrcT src, RefT ref) {
            insertUndoEntry.insert(mediator, src, ref);
        }

        @Override
        public void set(MedT mediator, SrcT src, ValT val) {
            setValue.set(mediator, src, val);
        }

        @Override
        public ValT replace(MedT md, SrcT src, ValT val, RefT old, RefT replacement) {
            return replaceVal.replace(md, src, val, old, replacement);
        }
    }

    /**
     * Callbacks used to retrieve, replace and set a source's dependent object references.
     *
     * @param <MedT> as specified by {@link DepCallback}
     * @param <SrcT> as specified by {@link DepCallback}
     * @param <ValT> as specified by {@link DepCallback}
     * @param <RefT> as specified by {@link DepCallback}
     */
    public interface IReplaceDep<MedT extends Mediator, SrcT, ValT, RefT> {

        ValT get(MedT mediator, SrcT src);

        void insertUndoEntry(MedT mediator, SrcT src, RefT ref);

        void set(MedT mediator, SrcT src, ValT val);

        ValT replace(MedT mediator, SrcT src, ValT val, RefT old, RefT new_);

        default void replaceDependency(MedT md, SrcT src, RefT old, RefT new_) {
            ValT currVal = get(md, src);
            ValT replacedVal = replace(md, src, currVal, old, new_);
            set(md, src, replacedVal);
        }
    }
    //Interfaces// --------------------------------------------------------------------------------------------------------------------------------------------------
}
