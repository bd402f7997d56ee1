package melvotra.geometry.nmt;

import java.util.Arrays;
import java.util.stream.IntStream;

/**
 * Helpers for the group ids of {@link AModelObj}s.
 */
public class NmtUtil
{
    static final int[] NO_GROUPS = {};

    /** @return true if both hold the same group ids */
    public static boolean equal(int[] groups1, int[] groups2)
    {
        if (groups1.length != groups2.length)
            return false;
        int[] s1 = groups1.clone(), s2 = groups2.clone();
        Arrays.sort(s1);
        Arrays.sort(s2);
        return Arrays.equals(s1, s2);
    }

    /** @return the sorted ids in either */
    static int[] union(int[] groups1, int[] groups2)
    {
        return IntStream.concat(IntStream.of(groups1), IntStream.of(groups2)).sorted().distinct().toArray();
    }
}
