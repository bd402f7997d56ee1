package melvotra.util;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Object for handling Optional-like operations on preference/property/settings values and their metadata.<br><br>
 * Can be empty, NULL, unsupported, non-uniform, normal.
 */
public final class PropValue<T> {
	/**
	 * The one shared NULL instance; of(null) always returns it.
	 */
	private static final PropValue<?> NULL = new PropValue<>(null);
	
	//value and two special values which can be checked by reference
	private final Object d_val; //value, null or SpecialType
	
	/**
	 * d_val is a plain value, null, or a SpecialType marker. Each marker has one shared instance.
	 */
	private PropValue(Object val) { d_val = val; }

	//equals and hashcode compare underlying values
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		// Markers are enum constants, so special values are equal only to the same marker.
		if (!(obj instanceof PropValue<?> other)) return false;
		return Objects.equals(d_val, other.d_val);
	}

	@Override
	public int hashCode() { return Objects.hashCode(d_val); }

//Query methods
	/** Whether this value represents a known value (that is not a special value; may be NULL) */
	public boolean isPresent() { return d_val instanceof SpecialType == false; }
	/** Whether this is empty (not {@link #isPresent()}) */
	public boolean isEmpty() { return !isPresent(); }
	/** Whether this is present and not NULL (non-special and non-null value) */
	public boolean isPresentAndNonNull() { return isPresent() && d_val != null; }
	/** Whether this is empty or NULL */
	public boolean isEmptyOrNull() { return isEmpty() || d_val == null; }
	
	/**
	 * Whether the underlying value is the same for all of this type (not a special value)
	 */
	public boolean isUniform() { return !(d_val instanceof SpecialType); }
	/**
	 * Whether the underlying value varies by instances of this type
	 */
	public boolean isNonUniform() { return d_val == SpecialType.NON_UNIFORM; }
	
	/** Whether this value is not unsupported */
	public boolean isSupported() { return d_val != SpecialType.UNSUPPORTED; }
	/** Whether this value is unsupported */
	public boolean isUnsupported() { return d_val == SpecialType.UNSUPPORTED; }
	
//non-lambda operations
	/** Retrieve the underlying value if present, else throw a {@link NoSuchElementException} <br>Identical to {@link #orElseThrow()} */
	@SuppressWarnings("unchecked")
	public T get() {
		// A NULL value returns null here; only special values throw.
		if (d_val instanceof SpecialType) throw new NoSuchElementException("No value present");
		return (T)d_val;
	}
	
	/** Convert to an {@link Optional} */
	@SuppressWarnings("unchecked")
	public Optional<T> asOption() {
		if (d_val instanceof SpecialType) return Optional.empty();
		// NULL becomes Optional.empty(), so NULL and special values are no longer distinguishable.
		return Optional.ofNullable((T)d_val);
	}
	
	/** Return either the underlying value if present, or other */
	@SuppressWarnings("unchecked")
	public T orElse(T other) {
		if (d_val instanceof SpecialType) return other;
		return (T)d_val;
	}
	/**
	 * Return either the underlying value if present, or invoke the {@link Supplier} and return the result
	 */
	@SuppressWarnings("unchecked")
	public T orElseGet(Supplier<T> otherSupplier) {
		if (d_val instanceof SpecialType) return otherSupplier.get();
		return (T)d_val;
	}
	
	/** Return the underlying value if present, else throw an exception from the provided {@link Supplier} */
	@SuppressWarnings("unchecked")
	public<X extends Throwable> T orElseThrow(Supplier<X> exceptionSupplier) throws X {
		if (d_val instanceof SpecialType) throw exceptionSupplier.get();
		return (T)d_val;
	}
	
	/** Return the underlying value if present, else throw a {@link NoSuchElementException}.<br>Identical to {@link #get()}. */
	@SuppressWarnings("unchecked")
	public T orElseThrow() {
		if (d_val instanceof SpecialType) throw new NoSuchElementException("No value present");
		return (T)d_val;
	}
	
	/** If uniform, pass a consumer the underlying value */
	@SuppressWarnings("unchecked")
	public void ifUniform(Consumer<T> consumer) {
		// UNSUPPORTED is also treated as not uniform. NULL passes null to the consumer.
		if (isUniform()) consumer.accept((T)d_val);
	}
	
	/** Represent the underlying value as a stream in the case that a value is present */
	@SuppressWarnings("unchecked")
	public Stream<T> stream(){
		// A NULL value yields a one-element stream containing null.
		if (isEmpty()) return Stream.empty();
		else return Stream.of((T)d_val);
	}
	
//mapping operations
	/**
	 * Map the current {@link PropValue} to a {@link PropValue} containing a different type<br>
	 * A NULL value is passed to the mapper as {@code null}; special values are returned unchanged
	 */
	@SuppressWarnings("unchecked")
	public <U> PropValue<U> map(Function<? super T,? extends U> mapper) {
		// Special values return their shared instance. The unchecked cast is harmless because
		// markers carry no T. A null mapper result becomes NULL through of.
		return switch (d_val) {
			case null: yield PropValue.of(mapper.apply(null));
			case SpecialType n: yield (PropValue<U>)n.propValue;
			default: yield PropValue.of(mapper.apply((T)d_val));
		};
	}
	
	/**
	 * Retrieve the underlying result from this method (useful when a simpler conversion isn't practical)<br>
	 * If empty, this function is not invoked
	 */
	@SuppressWarnings("unchecked")
	public <U> PropValue<U> flatMap(Function<? super T,PropValue<U>> mapper) {
		return switch (d_val) {
			case null: yield mapper.apply(null);
			case SpecialType n: yield (PropValue<U>)n.propValue;
			default: yield mapper.apply((T)d_val);
		};
	}
	
	//filter operations
	/**
	 * If test succeeds, return {@code this}, else orElse
	 */
	@SuppressWarnings("unchecked")
	public PropValue<T> filter(Predicate<? super T> filter, PropValue<T> orElse) {
		return switch (d_val) {
			case null: yield filter.test(null) ? this : orElse;
			// Special values are never tested and are always returned as they are.
			case SpecialType __: yield this;
			default: yield filter.test((T)d_val) ? this : orElse;
		};
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public String toString() {
		return switch (d_val) {
			case null: yield "PropValue[null]";
			case SpecialType n: yield n.name;
			default: yield "PropValue[" + (T)d_val + ']';
		};
	}

//factory methods

	/** Construct a PropValue with V.<br><br>If V is null, the NULL instance is returned. */
	public static<T> PropValue<T> of(T val) { return val == null ? PropValue.ofNull() : new PropValue<>(val); }
	/** Get an instance which represents a NULL value */
	@SuppressWarnings("unchecked")
	public static<T> PropValue<T> ofNull() { return (PropValue<T>)NULL; }
	/** Construct a PropValue with V, which checks if V is non-null.<br><br>If V is null, then the value is non-uniform. */
	public static<T> PropValue<T> nullIsNonUniform(T val) {
		if (val == null) return nonUniform();
		else return of(val);
	}
	
	/** Construct a PropValue to represent that values are not uniform */
	@SuppressWarnings("unchecked")
	public static<T> PropValue<T> nonUniform() { return (PropValue<T>)SpecialType.NON_UNIFORM.propValue; }
	
	/** Construct a PropValue to represent that this property is not supported */
	@SuppressWarnings("unchecked")
	public static<T> PropValue<T> unsupported() { return (PropValue<T>)SpecialType.UNSUPPORTED.propValue; }
	
	private enum SpecialType {
		UNSUPPORTED("PropValue.unsupported"),
		NON_UNIFORM("PropValue.nonuniform");
		
		private final String name;
		private final PropValue<?> propValue;
		
		private SpecialType(String name) {
			this.name = name;
			// Each marker wraps itself once, so nonUniform() and unsupported() return shared
			// instances.
			this.propValue = new PropValue<>(this);
		} 
	}
}
