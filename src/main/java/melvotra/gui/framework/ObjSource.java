package melvotra.gui.framework;

import java.util.Comparator;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;
import java.util.stream.Stream;

/**
 * An immutable specification for how an object should be converted to a String
 * for selecting amongst choices.
 */
public record ObjSource<ObjT>(Class<ObjT> type, IFormat<ObjT> format, ToIntFunction<ObjT> getFontStyle,
							  Supplier<? extends Stream<? extends ObjT>> getObjs, boolean identityHashes) {

	/// Helper to support nullable.
	/// If nullName is non-null, null is listed first and formatted as nullName; otherwise only the sorted
	/// non-null objects are listed.
	public static <ObjT> ObjSource<ObjT> includeNull(Class<ObjT> type, String nullName, IFormat<ObjT> nonNullFormat,
													  ToIntFunction<ObjT> getFontStyle, Comparator<ObjT> nonNullComparator, Supplier<? extends Stream<? extends ObjT>> getNonNullObjs,
													  boolean identityHashes) {
		// With nullName set, null is formatted as nullName and listed first, ahead of the sorted
		// objects; the comparator only ever sees non-null objects.
		return new ObjSource<>( type,
								(nullName != null ?  (obj, brief) -> obj == null ? nullName : nonNullFormat.apply(obj, brief)
													  : nonNullFormat),
								getFontStyle, (nullName != null ? () -> Stream.concat(Stream.of((ObjT)null),
														  getNonNullObjs.get()  .sorted(nonNullComparator))
														: () -> getNonNullObjs.get().sorted(nonNullComparator)),
								identityHashes
		);
	}

	/**
	 * elem is prepended unsorted; the stream is rebuilt on every supplier call, so later changes
	 * in the source show up.
	 */
	public static <ObjT> ObjSource<ObjT> concat(ObjSource<ObjT> source, ObjT elem) {
		return new ObjSource<>( source.type, source.format, source.getFontStyle(),
								(() -> Stream.concat(Stream.of(elem), source.getObjs.get())),
								source.identityHashes);
	}

	/** Should format the object as text given an arrangement to
	 * answer whether to provide a brief textual representation.
	 * @param brief if we should try to provide a brief representation
	 */
	public interface IFormat<T> {
		String apply(T obj, boolean brief);
	}
}
