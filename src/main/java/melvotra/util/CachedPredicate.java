/*
 * Wraps a predicate so that each distinct argument is tested once, then answered from a map while
 * holding the instance lock.
 */
package melvotra.util;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

public class CachedPredicate<T> implements Predicate<T> {
    private final Predicate<T> d_function;
    private final Map<T, Boolean> d_cache;

    public CachedPredicate(Predicate<T> predicate) {
        d_function = predicate;
        d_cache = new HashMap<>();
    }

    @Override
    public synchronized boolean test(T t) {
        // If the predicate throws, nothing is stored for that argument.
        return d_cache.computeIfAbsent(t, v -> d_function.test(v));
    }
}
