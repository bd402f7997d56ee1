package melvotra.gui;

import java.awt.event.ActionListener;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import melvotra.Intl;
import melvotra.util.IObservable;
import melvotra.util.IObserver;
import melvotra.util.ObservableProxy;
import melvotra.util.Predicates;
import melvotra.util.theUtil;

/**
 * A field with a placeholder in which the user can type a set of search criteria. The displayed text so far is compared with the list of supplied objects and matches are returned.
 *
 * @param <T> The type of objects to be filtered
 */
public class SearchField<T> extends guiPanel implements IObservable {

    private static final long serialVersionUID = 1L;
    /** 
     * The event type to represent that the filter has changed.
     */
    public static final Object FILTER_CHANGED = new Object();
    
    /** 
     * The event type to represent that all the search results should be shown.
     */
    public static final Object SHOW_ALL_MATCHES = new Object();
    /**
     * Gets all the items to be filtered.
     */
    private final Supplier<Stream<? extends T>> d_getItems;
    private final Function<T, String> d_getName;
    private final guiPlaceholderTextField d_filter;
    private final HTMLBtn d_contextLbl;
    private final ObservableProxy d_observers;
    private final Predicate<? super T> d_isVisible;
    
    // Interim 'changed' handlers for use until the user presses the context button.
    private ActionListener d_currContextAction = null;
    private ActionListener d_currFilterAction = null;
    
    /**
     * @param getItems Method to get all the items to be filtered.
     * @param getName The name of a given object
     * @param isVisible Whether the given object is currently visible
     */
    public SearchField(Supplier<Stream<? extends T>> getItems, Function<T, String> getName, Predicate<? super T> isVisible) {
        d_getItems = getItems;
        d_getName = getName;
        d_isVisible = isVisible;
        
        d_filter = new guiPlaceholderTextField(Intl.intl("Search..."));
        d_filter.setToolTipText("<html>"+Intl.intl("Enter a search term to filter the rows in the list. Wildcards are accepted.<br>"
                + "* matches any number of characters.<br>"
                + "? matches a single character.<br>"
                + "Surround in quotes to match exactly (e.g. \"Door01\")"));
        d_observers = new ObservableProxy(this);
        // clear() also passes through here, so clearing the text notifies observers with
        // FILTER_CHANGED. changedUpdate reports attribute changes only, not text.
        d_filter.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                update(true);
            }
            
            @Override
            public void insertUpdate(DocumentEvent e) {
                update(true);
            }
            
            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
        d_contextLbl = new HTMLBtn("");
        
        GridBagHelper gbf = new GridBagHelper(this);
        gbf.addRow(d_filter, 1, 1, d_contextLbl);
        // Sets the initial button state; no observers exist yet to notify.
        update(false);
    }
    
    /**
     * Number of matching items and how many of them are currently visible.
     */
    private static record ObjStats(long count, long visible) {
    }
    
    public void update() {
        update(false);
    }
    
    private void update(boolean notifyObservers) {
        // Enter stays inert unless the search below finds matches and attaches an action again.
        d_filter.removeActionListener(d_currFilterAction); // only a search with matches gives Enter an action
        final var filter = getFilter();
        // Empty text yields the always-true filter, which hides the context button.
        if (!Predicates.alwaysTrue(filter)) {
            // Counts matches and visible matches in one pass; with no items both are 0.
            final var stats = d_getItems.get().filter(filter)
                .map((obj) -> new ObjStats(1, d_isVisible.test(obj) ? 1 : 0))
                .reduce((stats1, stats2) -> new ObjStats(stats1.count + stats2.count, stats1.visible + stats2.visible))
                .orElse(new ObjStats(0, 0));
            
            // With no matches the button is hidden and Enter keeps no action.
            if (stats.count > 0) {
                // Update the context lbl and clear/replace the current actions where appropriate
                if (d_currContextAction != null) {
                    d_contextLbl.removeActionListener(d_currContextAction);
                    d_currContextAction = null;
                }
                if (d_currFilterAction != null) {
                    d_filter.removeActionListener(d_currFilterAction);
                    d_currFilterAction = null;
                }
                // If every match is already shown, the button clears the search. Otherwise it
                // shows the match count and, like Enter, asks observers to show all matches.
                if (stats.visible == stats.count) {
                    d_contextLbl.setText(Intl.intl("Clear"));
                    d_contextLbl.setToolTipText(Intl.intl("Clear the search."));
                    d_currContextAction = (evt) -> {
                        clear();
                        d_observers.modified(FILTER_CHANGED);
                    };
                    d_currFilterAction = (evt) -> {
                        d_observers.modified(FILTER_CHANGED);
                    };
                } else {
                    if (stats.count == 1) {
                        d_contextLbl.setText(Intl.intl("1 match"));
                    } else {
                        d_contextLbl.setText(String.format("%d matches", stats.count));
                    }
                    // For example, 5 matches with 2 visible reads "3 currently hidden".
                    d_contextLbl.setToolTipText(String.format(Intl.intl("Show all search results (%d currently hidden)."), stats.count - stats.visible));
                    d_currContextAction = (e) -> {
                        d_observers.modified(SHOW_ALL_MATCHES);
                    };
                    d_currFilterAction = d_currContextAction;
                }
                d_contextLbl.addActionListener(d_currContextAction);
                d_filter.addActionListener(d_currFilterAction);
            }
            d_contextLbl.setVisible(stats.count > 0);
        } else {
            d_contextLbl.setVisible(false);
        }
        
        if (notifyObservers) {
            d_observers.modified(FILTER_CHANGED);
        }
    }
    
    /**
     * Gets a string predicate to filter any displayed objects.
     */
    public Predicate<T> getFilter() {
        // Text in quotes, e.g. "Door01", must equal the whole name. Any other text is wrapped in *
        // as needed, so "door" becomes "*door*" and matches anywhere in the name.
        String nameFilter = d_filter.getText();
                
        if (!nameFilter.isEmpty()) {
            // Requiring at least three characters keeps a lone quote or an empty pair "" on the
            // wildcard path.
            if (nameFilter.length() >= 3 && nameFilter.startsWith("\"") && nameFilter.endsWith("\"")) {
                // Remove quotes and search for exact match
                final var matchName = nameFilter.substring(1, nameFilter.length() - 1);
                return (obj) -> d_getName.apply(obj).equals(matchName);
            }
            if (!nameFilter.startsWith("*"))
                nameFilter = "*" + nameFilter;
            if (!nameFilter.endsWith("*"))
                nameFilter = nameFilter + "*";
            final var pattern = nameFilter;
            return (obj) -> {
                final var name = d_getName.apply(obj);
                return theUtil.wildcardMatch(name, pattern, true);
            };
        }
        return Predicates.alwaysTrue();
    }
    
    public boolean isEmpty() {
        return d_filter.getText().isEmpty();
    }
    
    /**
     * Clear the current search criteria
     */
    public void clear() {
        d_filter.setText("");
    }
    
    /**
     * Get the hint text being used by this component
     */
    public String getPlaceholder() {
        return d_filter.getPlaceholder();
    }
    
    /**
     * Set the hint text to be used by this component
     * @param placeholder The hint text
     */
    public void setPlaceholder(String placeholder) {
        d_filter.setPlaceholder(placeholder);
    }
    
    @Override
    public void addObserver(IObserver observer, boolean weakRef) {
        d_observers.addObserver(observer, weakRef);
    }

    @Override
    public void deleteObserver(IObserver observer) {
        d_observers.deleteObserver(observer);
    }
}
