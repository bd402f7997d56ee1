package melvotra.gui;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.swing.Action;
import javax.swing.JPopupMenu;

/**
 * A split-button that shows a menu of actions to choose from.
 *
 */
public class DropDownButton extends SplitButton {
    private static final long serialVersionUID = 1L;
    /**
     * prevent default selection being made sticky
     */
    public static final int OPT_NOT_STICKY = 0x01;
    /**
     * hide the action names from the button (only show icons)
     */
    public static final int OPT_HIDE_BUTTON_NAME = 0x02;
    private final boolean d_stickySelection;
    private final boolean d_hideButtonName;
    private List<Action> d_actions;

    /**
     * create a dropdown button with a list of actions, and set it to the first element
     * @param actions the actions, may contain null to indicate separator
     */
    public DropDownButton(Action... actions) {
        this(Arrays.asList(actions));
    }

    /**
     * create a dropdown button with a list of actions, and set it to the first element
     * @param actions the actions, may contain null to indicate separator
     */
    public DropDownButton(Collection<? extends Action> actions) {
        this(actions, 0);
    }

    /**
     * create a dropdown button with a list of actions, and set it to the first element
     * @param actions the actions, may contain null to indicate separator
     * @param options {@link #OPT_NOT_STICKY}
     */
    public DropDownButton(Collection<? extends Action> actions, int options) {
        // The mask yields 0 or 1, so selection is sticky unless OPT_NOT_STICKY is set.
        d_stickySelection = (options & OPT_NOT_STICKY) <= 0;
        d_hideButtonName = (options & OPT_HIDE_BUTTON_NAME) > 0;
        setAvailableActions(actions);
        // Nulls are separators, so the first non-null entry is selected; with none, no action is
        // set.
        Optional<? extends Action> first = actions.stream().filter(a -> a != null).findFirst();
        if (first.isPresent()) {
            setSelectedAction(first.get());
        }
    }

    public void updateAvailableActions(Collection<? extends Action> actions) {
        // keep selected action if possible
        Action selectedPreUpdate = getSelectedAction();
        setAvailableActions(actions);
        // An empty collection leaves the button's current action in place, even though the menu is
        // now empty.
        if (actions.size() > 0) {
            Action selectedPostUpdate;
            // contains uses equals, so the previous selection survives if an equal action is still
            // present.
            if (selectedPreUpdate != null && actions.contains(selectedPreUpdate)) {
                selectedPostUpdate = selectedPreUpdate;
            } else {
                // not still present, choose first action
                selectedPostUpdate = actions.stream().filter(a -> a != null).findFirst().orElse(null);
            }
            setSelectedAction(selectedPostUpdate);
        }
    }

    protected void setAvailableActions(Collection<? extends Action> actions) {
        // Copied into an ArrayList so addAction can append even when the caller passed a
        // fixed-size list, such as one from Arrays.asList.
        d_actions = new ArrayList<>(actions);
        JPopupMenu menu = new JPopupMenu();
        for (Action action : actions) {
            if (action != null) {
                // Menu entries always show their names; only the button face honours
                // OPT_HIDE_BUTTON_NAME.
                menu.add(new BCAction(action, false));
            } else {
                // null action is separator
                menu.addSeparator();
            }
        }
        setMenu(menu);
    }

    public void addAction(Action action) {
        d_actions.add(action);
        setAvailableActions(d_actions);
        // Selection resets to the first non-null action, not to the one just added.
        d_actions.stream().filter(a -> a != null).findFirst().ifPresent(this::setSelectedAction);
    }

    public Action getSelectedAction() {
        Action action = getAction();
        // Unwraps the button's wrapper so callers get the action they supplied, comparable with
        // the available actions.
        return action instanceof BCAction ? ((BCAction)action).d_baseAction : action;
    }

    public void setSelectedAction(Action action) {
        // wrap the action in another one that handles showing the current selection
        setAction(new BCAction(action, d_hideButtonName));
    }

    /**
     * Delegates listeners, state and values to the base action, so changes to the base action show
     * on the button and menu.
     */
    protected class BCAction implements Action {
        private final Action d_baseAction;
        private final boolean d_hideName;

        /**
         * wraps an action, optionally hiding its name
         */
        public BCAction(Action baseAction, boolean hideName) {
            d_baseAction = baseAction;
            d_hideName = hideName;
        }

        @Override
        public void addPropertyChangeListener(PropertyChangeListener listener) {
            d_baseAction.addPropertyChangeListener(listener);
        }

        @Override
        public void removePropertyChangeListener(PropertyChangeListener listener) {
            d_baseAction.removePropertyChangeListener(listener);
        }

        @Override
        public Object getValue(String key) {
            // Only NAME is masked; putValue still writes the name through to the base action.
            if (d_hideName && key.equals(Action.NAME)) {
                return "";
            }
            return d_baseAction.getValue(key);
        }

        @Override
        public void putValue(String key, Object value) {
            // pass through all puts to the base action
            d_baseAction.putValue(key, value);
        }

        @Override
        public boolean isEnabled() {
            return d_baseAction.isEnabled();
        }

        @Override
        public void setEnabled(boolean b) {
            d_baseAction.setEnabled(b);
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            // When sticky, a chosen menu item becomes the button's action before it runs.
            if (d_stickySelection) {
                setSelectedAction(d_baseAction);
            }
            d_baseAction.actionPerformed(e);
        }
    }
}
