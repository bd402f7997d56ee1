package melvotra.geometry.objs;

/** Direction of travel along a curve */
public enum Orient {
	POSITIVE,
	NEGATIVE
}
