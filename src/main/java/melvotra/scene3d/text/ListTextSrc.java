/*
 * Stores a list of RenderStrings and one TextAttrs. getStrings ignores the display properties and
 * hands back the stored list itself.
 */
package melvotra.scene3d.text;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import melvotra.scene3d.geom.IDisplayProps;

/**
 * An IDisplayableTextSrc whose RenderStrings can be replaced through an explicit call.
 */
public class ListTextSrc implements IDisplayableTextSrc {
    /**
     * Starts as the shared empty list, so getStrings never returns null, even before any
     * setStrings call.
     */
    private List<RenderString> d_strings = Collections.emptyList();
    private TextAttrs d_attrs = new TextAttrs();

    public ListTextSrc() { }

    public ListTextSrc(Collection<RenderString> strings) {
        this(strings, new TextAttrs());
    }

    public ListTextSrc(Collection<RenderString> strings, TextAttrs attrs) {
        setStrings(strings);
        setAttrs(attrs);
    }

    @Override
    public List<RenderString> getStrings(IDisplayProps displayProps) {
        return d_strings;
    }

    public void setStrings(Collection<RenderString> strings) {
        // A null collection throws NullPointerException here.
        if (strings.isEmpty()) {
            // don't keep persistent empty ArrayLists around
            d_strings = Collections.emptyList();
        } else {
            // Copies the input, so later changes to the caller's collection do not alter what is
            // drawn.
            d_strings = new ArrayList<>(strings);
        }
    }

    @Override
    public TextAttrs getAttrs() {
        return d_attrs;
    }

    public void setAttrs(TextAttrs attrs) {
        // Stored as given, with no copy and no null check.
        d_attrs = attrs;
    }
}
