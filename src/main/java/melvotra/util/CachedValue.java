/*
 * Holds a lazily computed value plus a flag, so a computed null is not confused with "not computed
 * yet". get locks the instance and unsafeGet does not. equals locks both instances in a fixed
 * order.
 */
package melvotra.util;

import java.io.Serializable;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * Lazy Value Cache utility class
 */
public class CachedValue<T> implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    /**
     * The flag, not a null check, marks presence, so a supplier that returns null is still not
     * called again.
     */
    private boolean  d_cached = false;
    private T        d_value;

    public CachedValue() {
    }

    /**
     * This instance starts cached even when defValue is null.
     */
    public CachedValue(T defValue) {
        d_cached = true;
        d_value = defValue;
    }

    /**
     * equal iff they're described identically (cache state and value)
     */
    @SuppressWarnings("contracts.precondition.override")
    public boolean equals(CachedValue<T> value) {
        if (System.identityHashCode(value) < System.identityHashCode(this))
            return value.equals(this); // both orders of a pair lock it the same way, so they can't deadlock
        synchronized (this) {
            synchronized (value) {
                if (d_cached != value.d_cached)
                    return false;
                // Two uncached instances are equal whatever d_value holds.
                if (!d_cached)
                    return true;
                return Objects.equals(d_value, value.d_value);
            }
        }
    }

    public void set(T value) {
        d_cached = true;
        d_value = value;
    }

    @SuppressWarnings("unchecked")
    @Override
    public CachedValue<T> clone() {
        try {
            // Object.clone makes a shallow copy: the clone shares the same value reference and
            // copies the cached flag.
            return (CachedValue<T>) super.clone();
        } catch (CloneNotSupportedException e) {
            assert false;
            return null;
        }
    }

    /**
     * After this call, the next get or unsafeGet runs its supplier again.
     */
    public void clear() {
        d_cached = false;
        d_value = null;
    }

    public boolean isCached() {
        return d_cached;
    }

    public synchronized T get(Supplier<T> supplier) {
        return unsafeGet(supplier);
    }

    /**
     * Takes no lock, so callers that share this instance across threads must synchronize on it
     * themselves, as get does.
     */
    public T unsafeGet(Supplier<T> supplier) {
        if (!d_cached) {
            d_value = supplier.get();
            d_cached = true;
        }
        return d_value;
    }

    public T computeIfAbsent(Supplier<T> supplier) {
        return get(supplier);
    }
}
