package melvotra.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;

import melvotra.util.Predicates;

/**
 * Shows items as a flat list of check boxes in a JTree with a hidden root. Check state lives in
 * d_selected, not in the tree's own selection, and changes are announced as EvtSelected and
 * EvtUnselected.
 */
public class TypedCkBoxListPanel<T> extends guiPanel {

    private static final long serialVersionUID = 3629565284712328956L;

    private final Class<? extends T> d_clazz;
    private final Function<T, String> d_describeItem;
    private final JTree d_tree;
    private int d_overRow;
    private int d_mouseDown;
    private int d_mouseUp;
    /**
     * Check state per item. After setItems, the key order is the order the items were given.
     */
    private Map<T, Boolean> d_selected;
    private Predicate<T> d_visFilter = Predicates.alwaysTrue();

    /**
     * Creates a TypedCkBoxListPanel.
     *
     * @param clazz The class of the objects being shown. CheckBox capture attempts will only succeed on objects matching this class.
     */
    public TypedCkBoxListPanel(Class<? extends T> clazz) {
        this(clazz, Object::toString);
    }

    /**
     * Creates a TypedCkBoxListPanel.
     *
     * @param clazz The class of the objects being shown. CheckBox capture attempts will only succeed on objects matching this class.
     * @param describeItem A method to describe each object in the list.
     */
    @SuppressWarnings("deprecation")
    public TypedCkBoxListPanel(Class<? extends T> clazz, Function<T, String> describeItem) {
        d_clazz = clazz;

        d_describeItem = describeItem;
        d_tree = new JTree();
        // Binds Ctrl+A and Ctrl+C to a key with no action, so the tree's own select-all and copy
        // do nothing.
        d_tree.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK), new Object());
        d_tree.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK), new Object());
        // Row indexes, where -1 means no row.
        d_overRow = -1;
        d_mouseDown = -1;
        d_mouseUp = -1;
        d_selected = new HashMap<>();

        d_tree.setRootVisible(false);
        d_tree.setCellRenderer(new LayerCkRenderer(d_tree.getBackground()));

        MouseHandler mouseLogic = new MouseHandler(d_tree);
        d_tree.addMouseListener(mouseLogic);
        d_tree.addMouseMotionListener(mouseLogic);

        JScrollPane jsp = new JScrollPane(d_tree);
        // A height of 0 leaves the height to the layout.
        jsp.setPreferredSize(new Dimension(115, 0));

        setLayout(new GridBagLayout());

        GridBagUtil.add(this, jsp, 0, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1, 1);
    }

    public void setItems(Collection<T> items) {
        // Replaces all items, unchecked, without firing an event; equal items collapse to one.
        d_selected = new LinkedHashMap<>(); // start all as unselected.
        for (T obj : items) {
            d_selected.put(obj, false);
        }
        updateTreeModel();
    }

    public Set<T> getItems() {
        // A live view of the keys, so removing from it removes the item from d_selected.
        return d_selected.keySet();
    }

    /**
     * Sets a predicate used to filter the items being displayed at a given moment.
     *
     * @param filter The filter predicate
     */
    public void setFilter(Predicate<T> filter) {
        d_visFilter = filter;
        updateTreeModel();
    }

    public int visibleCount() {
        return d_tree.getRowCount();
    }

    /**
     * Rebuilds the whole list from d_selected; hidden items keep their check state.
     */
    private void updateTreeModel() {
        Node root = new Node("root");
        for (T obj : d_selected.keySet()) {
            if (d_visFilter.test(obj)) {
                root.add(new Node(obj));
            }
        }
        d_tree.setModel(new DefaultTreeModel(root));
    }

    public JTree getTree() {
        return d_tree;
    }

    /**
     * Only items passing the current filter change. The event lists just those whose state
     * actually changed, and it fires even when that set is empty.
     */
    public void setSelectedAll(boolean flag) {
        Set<T> changed = new LinkedHashSet<>();
        d_selected.replaceAll((key, val) -> {
            if (d_visFilter.test(key)) {
                if (val != flag) {
                    changed.add(key);
                }
                return flag;
            }
            return val;
        });
        d_comm.touch(flag
                ? new EvtSelected<>(changed)
                : new EvtUnselected<>(changed));
    }

    /**
     * An unknown item is added, though it is not shown until the list is rebuilt. The event fires
     * even if the state was already flag.
     */
    public void setSelected(T val, boolean flag) {
        d_selected.put(val, flag);
        d_comm.touch(flag
                ? new EvtSelected<>(Set.of(val))
                : new EvtUnselected<>(Set.of(val)));
    }

    /**
     * Gets the set of selected objects.
     */
    public Set<T> getSelection() {
        return d_selected.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    /**
     * Sets the set of selected objects.
     * @param selected The set of objects to be selected.
     */
    public void setSelection(Set<T> selected) {
        // Find any foreign selected
        Set<T> unselected = new LinkedHashSet<>();
        // Every known item not in selected becomes unchecked. Items in selected that are not yet
        // known are added as checked, but are not shown until the list is rebuilt. The unselected
        // event carries only items that were checked before, while the selected event carries the
        // whole given set.
        d_selected.replaceAll((key, val) -> {
            boolean nowSelected = selected.contains(key);
            if (val && !nowSelected) {
                unselected.add(key);
            }
            return nowSelected;
        });

        // Include any foreign unselected
        selected.forEach(obj -> {
            d_selected.put(obj, true);
        });

        d_comm.touch(new EvtUnselected<>(unselected));
        d_comm.touch(new EvtSelected<>(selected));
    }

    private void toggleSelected(T val) {
        // Unknown items are ignored and fire no event.
        Boolean flag = d_selected.computeIfPresent(val, (key, old) -> !old);
        if (flag != null) {
            d_comm.touch(flag 
                    ? new EvtSelected<>(Set.of(val))
                    : new EvtUnselected<>(Set.of(val)));
        }
    }

    public boolean isSelected(T val) {
        // Unknown items read as unchecked.
        return d_selected.getOrDefault(val, false);
    }

    public static record EvtSelected<T>(Set<T> selected) {

    }

    public static record EvtUnselected<T>(Set<T> unselected) {

    }

    private static class Node extends DefaultMutableTreeNode {

        private static final long serialVersionUID = -2667491060802698479L;

        public Node() {
        }

        public Node(Object o) {
            super(o);
        }

        public Node(Object o, boolean allowChildren) {
            super(o, allowChildren);
        }
    }

    /**
     * Inner class to track actions and update the list, mouseover state, etc.
     */
    private class MouseHandler implements MouseMotionListener, MouseListener {

        private final JTree d_tree;

        public MouseHandler(JTree tree) {
            d_tree = tree;
        }

        /**
         * Sets the current row being hovered over for highlighting and draw the component.
         *
         * @param x The x-coord of the current hover point
         * @param y The y-coord of the current hover point
         */
        private void over(int x, int y) {
            d_overRow = d_tree.getRowForLocation(x, y);
            d_tree.repaint();
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            over(e.getX(), e.getY());
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            over(e.getX(), e.getY());
        }

        @Override
        public void mouseClicked(MouseEvent e) {
        }

        @Override
        public void mousePressed(MouseEvent e) {
            if (e.getButton() == MouseEvent.BUTTON1) {
                // Capture which layer would be toggled and repaint
                d_mouseDown = d_tree.getRowForLocation(e.getX(), e.getY());
                d_mouseUp = -1;
                d_tree.repaint();
            }
        }

        @Override
        @SuppressWarnings(value = "unchecked")
        public void mouseReleased(MouseEvent e) {
            if (e.getButton() == MouseEvent.BUTTON1) { // See if the mouse up is in the same place, if so toggle that layer.
                d_mouseUp = d_tree.getRowForLocation(e.getX(), e.getY());
                // Toggles only when press and release land on the same row; -1 means the point was
                // on no row.
                if (d_mouseUp >= 0 && d_mouseUp == d_mouseDown) {
                    // The tree is flat under a hidden root, so row n is the root's child n.
                    toggleSelected((T)((Node)((Node)d_tree.getModel().getRoot()).getChildAt(d_mouseUp)).getUserObject());
                }
                d_mouseDown = -1;
                d_tree.repaint();
            }
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
            over(e.getX(), e.getY());
        }
    }

    /**
     * Cell renderer which adds a checkbox to the current rendered item.
     */
    private class LayerCkRenderer extends guiCheckBox implements TreeCellRenderer {

        private static final long serialVersionUID = 743524847515798683L;

        public LayerCkRenderer(Color bgColor) {
            super("");
            Insets margin = getMargin();
            margin.left = 3; // Pad it a little better
            setMargin(margin);
            setBackground(bgColor);
            setBorderPaintedFlat(true); // Just a highlight, not a full border
        }

        @Override
        @SuppressWarnings(value = "unchecked")
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            // Objects not of the given class leave the renderer's text and check state as last
            // drawn.
            if (value instanceof Node node) { // This will be the case
                Object obj = node.getUserObject();
                if (d_clazz.isInstance(obj)) {
                    setText(d_describeItem.apply((T) obj));
                    getModel().setSelected(TypedCkBoxListPanel.this.isSelected((T) obj));
                }
            }

            // Rollover shows on the hovered row unless it is being pressed. Armed and pressed show
            // only while the pressed row is still under the pointer, so dragging off it looks
            // released.
            getModel().setRollover(d_mouseDown != row && d_overRow == row);
            getModel().setArmed(d_mouseDown == row && d_overRow == row);
            getModel().setPressed(d_mouseDown == row && d_overRow == row);
            return this;
        }
    }
}
