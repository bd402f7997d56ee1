package melvotra.dependencies;

public enum DLink {
    /**
     * If <tt>src</tt> decides to remove an <tt>x</tt> from a container, then <tt>x</tt> should also be deleted from
     * <tt>src</tt>.
     */
    REQUIRED(true, true, false),

    /**
     * Similar to {@link #REQUIRED}, except that the domain doesn't state that the container must contain at least one
     * object. Therefore, deleting a ref from the container doesn't always require that the parent also be deleted.
     */
    STRONG(true, false, true),

    /**
     * If <tt>ref</tt> is deleted, then <tt>src</tt> doesn't care.
     */
    WEAK(true, true, false),

    /**
     * If <tt>src</tt> is removed from a container, then it should also be removed from <tt>container</tt>.
     */
    CONTAINED_BY(false, false, true),
    ;

    public final boolean supportsReplacement;
    public final boolean requiresReplacementSupport;
    public final boolean requiresDomainObj;

    DLink(boolean supportsReplacement, boolean requiresReplacementSupport, boolean requiresDomainObj) {
        assert (!requiresReplacementSupport || supportsReplacement);//anything that requires replacement support must also support replacement

        this.supportsReplacement = supportsReplacement;
        this.requiresReplacementSupport = requiresReplacementSupport;
        this.requiresDomainObj = requiresDomainObj;
    }
}
