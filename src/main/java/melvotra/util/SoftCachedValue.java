/*
 * Holds a lazily computed value behind a SoftReference and recomputes it through a supplier after
 * the collector clears it. A null value is remembered by the d_isNull flag rather than by a
 * reference, so it is returned without calling the supplier again. get and cache synchronize on
 * the instance, while unsafeGet does the same work without locking.
 */
package melvotra.util;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Caches a value with a soft-reference. Can be used in serialized and used deterministically in multithreaded environments
 * @param <T>
 */
public class SoftCachedValue<T> implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    /**
     * Transient, so after deserialization only a cached null survives; any other value is
     * recomputed on the next get.
     */
    private transient SoftReference<T> d_value;
    /**
     * Tells a cached null apart from nothing cached; clear resets it together with the reference.
     */
    private boolean d_isNull = false;
    
    public SoftCachedValue() {}
    
    public SoftCachedValue(T defValue) {
    	cache(defValue);
    }
    
    public boolean equals(SoftCachedValue<T> value) {
        if (System.identityHashCode(value) < System.identityHashCode(this))
            return value.equals(this); // both orders of a pair lock it the same way, so they can't deadlock
        synchronized (this) {
            synchronized (value) {
                if (d_isNull && value.d_isNull)
                    return true;
                else if (d_isNull != value.d_isNull)
                    return false;
                
                // Either side may have lost its value to the collector, and then it compares as
                // null.
                final T val1 = d_value != null ? d_value.get() : null;
                final T val2 = value.d_value != null ? value.d_value.get() : null;
                return Objects.equals(val1, val2);
            }
        }
    }
    
    public synchronized void cache(T value) {
        if (value == null) {
            d_isNull = true;
            d_value = null;
        } else {
            d_isNull = false;
            d_value = new SoftReference<T>(value);
        }
    }
    
    @Override
    public SoftCachedValue<T> clone() {
        try {
            // A shallow copy that shares the same SoftReference until either side calls cache or
            // clear.
            return (SoftCachedValue<T>) super.clone();
        } catch (CloneNotSupportedException e) {
            assert false;
            return null;
        }
    }
    
    public synchronized void clear() {
        d_isNull = false;
        d_value = null;
    }
    
    public boolean isCached() {
        return d_isNull || (d_value != null && d_value.get() != null);
    }
    
    public synchronized T get(Supplier<T> supplier) {
        return unsafeGet(supplier);
    }
    public synchronized T get(Supplier<T> supplier, Consumer<T> updator) {
        return unsafeGet(supplier, updator);
    }

    public T unsafeGet(Supplier<T> supplier) {
        return unsafeGet(supplier, v -> {});
    }
    /**
     * updator runs only on a cache hit, never on a value the supplier just produced; a null from
     * the supplier is cached as null.
     */
    public T unsafeGet(Supplier<T> supplier, Consumer<T> updator) {
        if (d_isNull)
            return null;
        if (d_value != null) {
            final T val = d_value.get();
            if (val != null) {
                updator.accept(val);
                return val;
            }
        }
        final T val = supplier.get();
        cache(val);
        return val;
    }
    
	public T computeIfAbsent(Supplier<T> supplier) {
		return get(supplier);
	}

}
