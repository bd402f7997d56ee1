/*
 * Counts one model's unshared elements and how many of them lie inside the other model.
 */
package melvotra.geometry.nmt;

record ElementContainment(int numNonShared, int numInsideOther)
{
    public boolean completelyInsideOther()
    {
        return numNonShared > 0 && numNonShared == numInsideOther;
    }
}
