/*
 * Parses a dot-separated revision string into three integers, read in order from its first three
 * parts.
 */
package melvotra.util;

/** Converts revision string to 3 integer parts */
public class RevisionToInt {
	public final int yyyy, n, mmdd;
	
	public RevisionToInt(String yyyy_n_mmdd) {
		// The dot is escaped because split takes a regex; fewer than three parts throws
		// ArrayIndexOutOfBoundsException.
		String[] parts = yyyy_n_mmdd.split("\\.");
		yyyy = Integer.parseInt(parts[0]);
		n    = Integer.parseInt(parts[1]);
		mmdd = Integer.parseInt(parts[2]);
	}
}
