/*
 * Lets the user drag the selected nodes of this tree to another place in the same tree, and hands
 * each move to the IDnDTreeModel that backs it. The tree is its own drag source and drop target.
 * On a gesture it captures images of the selected rows and asks the model for a drag packet.
 * During the drag, drop-target dragOver records the pointer and the nearest path, and drag-source
 * dragOver turns these into a drop target, an insertion index and a cursor. paintComponent draws
 * the dragged rows and an insertion line. drop commits the move, and dragDropEnd resets the drag
 * fields and reselects the nodes at their new place. A one-shot hover timer toggles expansion when
 * the pointer rests on a node's expand icon.
 */
package melvotra.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import melvotra.util.Pair;

@SuppressWarnings("unused")
public abstract class AbstractDnDTree extends JTree implements DragGestureListener, DropTargetListener, DragSourceListener {
	// statics =================================================================
    private static final long serialVersionUID = 6457627524068121608L;

    /**
     * Parent container that SwingUtilities.paintComponent needs when RenderNode paints a renderer
     * component into an image; one static instance serves every tree.
     */
    private static final Container CONTAINER = new Container();

    /**
     * Single rectangle that getExpandedIconBounds overwrites and returns on every call, so a
     * caller must read it before calling again.
     */
    private static final Rectangle ICON_BOUNDS = new Rectangle();
    
    /**
     * Codes from getCursorPos: on the expand icon, or in the top, middle or bottom third of the
     * row; CURSORPOS_INVALID when the path has no on-screen bounds.
     */
    private static final int ON_ICON = 0;
    private final static int ABOVE = 1;
    private final static int INSIDE = 2;
    private final static int BELOW = 3;
    private final static int CURSORPOS_INVALID = -1;

    /**
     * The only flavor TransferAdapter offers; its data is an Object[] of the dragged nodes.
     */
    private static final DataFlavor FLAVOR_OBJ_ARR = new DataFlavor(Object[].class, "Objects in PyroSim's Tree");
    private static final DataFlavor[] FLAVORS = {FLAVOR_OBJ_ARR};

    // members =================================================================
    private final Composite ALPHA_COMPOSITE;

    /**
     * Images of the selected rows taken at drag start; paintComponent draws them and dragDropEnd
     * clears them.
     */
    private final List<RenderNode> d_renderNodes;

    /**
     * Drag origin and latest pointer point; their difference is the offset at which the row images
     * are drawn.
     */
    private final Point d_mouseDown;
    private final Point d_mouseCurrent;

    private final Timer d_hover;

    /**
     * d_hoverFeedback makes paintComponent outline the icon in red while the timer is armed;
     * d_canHover blocks a restart until stop runs.
     */
    private boolean d_hoverFeedback;
    private boolean d_canHover;

    /**
     * Drag state. d_dropIndex is a child index in d_dropTarget, or -1 to drop into the target with
     * no position. d_dropped tells dragDropEnd whether drop actually ran.
     */
    private IDnDTreeModel.IDragPacket d_dragPacket;
    private Object d_dropTarget;
    private int d_dropIndex;
    private boolean d_dropped;

    private final DragSource d_dragSource;
    /**
     * Path closest to the pointer during a drag; drop-target dragOver writes it, and drag-source
     * dragOver and the hover listener read it.
     */
    private TreePath d_lastPath;

    /**
     * Orders paths by their visible row, top to bottom.
     */
    private final Comparator<TreePath> d_sorter;
    
    /**
     * When false, collapsing does not move the selection to the collapsed node.
     */
    private boolean d_selectParentOnCollapse = true;
    
	// construction ============================================================
    public AbstractDnDTree(final IDnDTreeModel model) {
        // The model must be an IDnDTreeModel, because getDnDModel casts getModel() to it.
        super(model);
        ALPHA_COMPOSITE = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) 0.8);
        d_mouseDown = new Point();
        d_mouseCurrent = new Point();
        d_renderNodes = new ArrayList<RenderNode>();
        d_lastPath = null;
        d_dropTarget = null;
        d_dropIndex = -1;
        d_dropped = false;
        d_canHover = true;
        d_sorter = new PathSorter();
        d_dragSource = DragSource.getDefaultDragSource();
        // The gesture recognizer reports only move gestures. Together with the DropTarget below,
        // this makes the tree both the source and the target of its own drags.
        d_dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, this);
        new DropTarget(this, this);
        d_hover = new HoverTimer();
        // The constructor moves the listener ahead of the mouse listeners already on the tree.
        new MultiSelectHack(this);
    }

    // accessors =============================================================== 
    public void setSelectNodeOnCollapse(boolean select) {
        d_selectParentOnCollapse = select;
    }
    
    public boolean selectNodeOnCollapse() {
        return d_selectParentOnCollapse;
    }
    
    // methods ==================================================================
    @Override
    public void collapsePath(TreePath path) {
        if (d_selectParentOnCollapse) {
            super.collapsePath(path);
        }
        else {

            // JTree.setSelectionModel(null) puts in an empty selection model, so the collapse
            // finds nothing selected and leaves the real model unchanged. The real model is put
            // back afterwards.
            final TreeSelectionModel tsm = this.getSelectionModel();

            this.setSelectionModel( null);
            super.collapsePath(path);
            this.setSelectionModel(tsm);

        }
    }

    @Override
    public void collapseRow(int row) {
        if (d_selectParentOnCollapse) {
            super.collapseRow(row);
        }
        else {

            // Same selection-model swap as in collapsePath, for collapsing by row.
            final TreeSelectionModel tsm = this.getSelectionModel();

            this.setSelectionModel(null);
            super.collapseRow(row);
            this.setSelectionModel(tsm);

        }
    }

    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        
        // Row images, the insertion line and the hover outline are drawn only while the model
        // reports a drag.
        if (!getDnDModel().isDragging() ) return; // nothing to do
        
        final Graphics2D g2d = (Graphics2D) g;
        final Composite old = g2d.getComposite();
        g2d.setComposite(ALPHA_COMPOSITE);

        try {
            // Example: origin (10,40) and pointer (10,100) draw every row image 60 px below the
            // row it was taken from.
            int dx = d_mouseCurrent.x - d_mouseDown.x;
            int dy = d_mouseCurrent.y - d_mouseDown.y;
            for (int i = 0 ; i < d_renderNodes.size() ; ++i) {
                Image compImg = d_renderNodes.get(i).nodeImg;
                Rectangle visRect = d_renderNodes.get(i).bounds;
                g2d.drawImage(compImg, visRect.x + dx, visRect.y + dy, this);
            }
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }

        try {
            if (d_dropIndex >= 0) {
                // The selection is the drop target's path, because the dragOver handlers select it
                // whenever a drop is allowed.
                final TreePath targetPath = this.getSelectionModel().getSelectionPath();

                final int childCount = getModel().getChildCount(d_dropTarget);
                final int row;
                // Where the line goes: under the target's own row if it has no children; under the
                // last child if the index is past the end; otherwise at the top of the child at
                // the index. Example: 3 children and index 3 take child 2's row plus one.
                if (childCount == 0) {
                    row = this.getRowForPath(targetPath) + 1;
                }
                else if (childCount <= d_dropIndex) {
                    final Object child = getModel().getChild(d_dropTarget, d_dropIndex - 1);
                    final TreePath path = targetPath.pathByAddingChild(child);
                    row = this.getRowForPath(path) + 1;
                }
                else {
                    final Object child = getModel().getChild(d_dropTarget, d_dropIndex);
                    final TreePath path = targetPath.pathByAddingChild(child);
                    row = this.getRowForPath(path);
                }

                // Converting a row to a y position this way assumes every row has the same height.
                final int y = row * this.getRowHeight();
                g.setColor(Color.BLACK);
                g.drawLine(0, y, this.getWidth(), y);
            }
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }

        // A red box around the expand icon of the hovered node shows that the hover timer is
        // armed.
        if (d_hoverFeedback) {
            g.setColor(Color.RED);
            g2d.draw(getExpandedIconBounds(d_lastPath));
        }

        g2d.setComposite(old);
    }

    public IDnDTreeModel getDnDModel() {
        return (IDnDTreeModel) getModel();
    }

    /**
     * Sorts the selection by row, takes images of the rows near the viewport, and lets the model
     * build the packet from the sorted paths. It must run while the selection still exists, that
     * is, before dragGestureRecognized clears it.
     */
    protected IDnDTreeModel.IDragPacket prepareDragPacket() {
        TreePath[] selPaths;
        final TreeSelectionModel selModel = this.getSelectionModel();

        selPaths = selModel.getSelectionPaths();
        Arrays.sort(selPaths, d_sorter);

        final TreeCellRenderer cr = this.getCellRenderer();

        final Rectangle treeVisRect = this.getVisibleRect();
        // Band from one viewport height above the view to one below it. Example: view y=200,
        // height=100 gives rows that overlap 100..400.
        final int minY = Math.max(0, treeVisRect.y - treeVisRect.height);
        final int maxY = treeVisRect.y + treeVisRect.height * 2;

        final List<TreePath> paths = Arrays.asList(selPaths);

        for (int i = 0 ; i < selPaths.length ; ++i) {
            final Rectangle visRect = this.getPathBounds(selPaths[i]);
            // Rows that are not viewable have no bounds and get no image.
            if (visRect != null) {
                final int pathMinY = visRect.y;
                final int pathMaxY = visRect.y + visRect.height;

                if (pathMinY < maxY && pathMaxY > minY) {
                    // The renderer is asked for an unselected, collapsed, unfocused look, so the
                    // images carry no selection highlight.
                    final Component comp = cr.getTreeCellRendererComponent(this, 
                                                                           selPaths[i].getLastPathComponent(), 
                                                                           false, false, false, 0, false);
                    d_renderNodes.add(new RenderNode(comp, visRect));
                }
            }
        }

        return getDnDModel().preparePacket(paths);
    }

    /**
     * Estimates the box of a node's expand/collapse icon, which lies left of the row by the UI's
     * right child indent. Example: a 9x9 icon gives wid=ht=10; with indent 11 and a row at
     * (40,20), the box is x=40-11-5+1=25, y=20+5-2=23. It returns an empty box when the path has
     * no bounds.
     */
    public Rectangle getExpandedIconBounds(TreePath path) {
        final BasicTreeUI ui = (BasicTreeUI) this.getUI();
        final Rectangle pathBnds = this.getPathBounds(path);

        if (pathBnds == null) {
            ICON_BOUNDS.setBounds(0, 0, 0, 0);
            return ICON_BOUNDS;
        }

        final int wid = ui.getExpandedIcon().getIconWidth() + 1;
        final int ht = ui.getExpandedIcon().getIconHeight() + 1;

        final int x = pathBnds.x - ui.getRightChildIndent() - wid / 2 + 1;
        final int y = pathBnds.y + ht / 2 - 2;

        ICON_BOUNDS.setBounds(x, y, wid, ht);

        return ICON_BOUNDS;
    }

    /**
     * The icon test comes first, so ON_ICON wins over the thirds. Integer division sets the
     * thirds: a row of height 18 at y=0 gives ABOVE for y<6 and BELOW for y>12.
     */
    private int getCursorPos(TreePath anchorPath, Point pt) {
        final Rectangle nodeRect = this.getPathBounds(anchorPath);

        if (nodeRect == null) return CURSORPOS_INVALID;
        if (getExpandedIconBounds(anchorPath).contains(pt)) return ON_ICON;
        if (nodeRect.y + nodeRect.height / 3 > pt.y) return ABOVE;
        if (nodeRect.y + 2 * (nodeRect.height / 3) < pt.y) return BELOW;
        return INSIDE;
    }

    /**
     * Like getPathForLocation, but a point on the expand icon of a non-leaf node also hits its
     * row. Any other point off the label gives null.
     */
    public TreePath getExtendedPathForLocation(final int mx, final int my) {
        final TreePath closestPath = getClosestPathForLocation(mx, my);
        final Rectangle labelBounds = this.getPathBounds(closestPath);

        if (labelBounds.contains(mx, my)) {
            return closestPath;
        }

        if (getModel().isLeaf(closestPath.getLastPathComponent())) return null;

        final Rectangle expansionBounds = getExpandedIconBounds(closestPath);
        if (expansionBounds.contains(mx, my)) {
            return closestPath;
        }

        return null;
    }

    /**
     * Same hit test as getExtendedPathForLocation; the Boolean is TRUE when the hit was on the
     * expand icon rather than the label.
     */
    public Pair<TreePath, Boolean> getExtendedPathForLocationEx(final int mx, final int my) {
    	final TreePath closestPath = getClosestPathForLocation(mx, my);
        final Rectangle labelBounds = this.getPathBounds(closestPath);

        if (labelBounds.contains(mx, my)) {
            return new Pair<TreePath, Boolean>(closestPath, Boolean.FALSE);
        }

        if (getModel().isLeaf(closestPath.getLastPathComponent())) return null;

        final Rectangle expansionBounds = getExpandedIconBounds(closestPath);
        if (expansionBounds.contains(mx, my)) {
            return new Pair<TreePath, Boolean>(closestPath, Boolean.TRUE);
        }

        return null;
    }
    
    public boolean isOverExpansionIcon(TreePath path, int mx, int my) {
        final Rectangle expansionBounds = getExpandedIconBounds(path);
        return expansionBounds.contains(mx,my);
    }

    /**
     * TreePath.isDescendant is also true for an equal path, so this is true when the target is a
     * selected path or lies under one.
     */
    protected boolean isOwnParent(List<TreePath> selPaths, TreePath targetPath) {
        for (int i = 0 ; i < selPaths.size() ; ++i) {
            if (selPaths.get(i).isDescendant(targetPath)) {
                return true;
            }
        }
        return false;
    }

    // -- DragGestureListener ------------------------------------------------
    public void dragGestureRecognized(DragGestureEvent dge) {
        final TreeSelectionModel selModel = this.getSelectionModel();
        final TreePath[] selPaths = selModel.getSelectionPaths();

        // With nothing selected there is nothing to drag, so the gesture is ignored.
        if (selPaths == null || selPaths.length == 0) return;

        d_mouseDown.setLocation(dge.getDragOrigin());
        d_mouseCurrent.setLocation(dge.getDragOrigin());

        final TreePath hitPath = this.getPathForLocation(d_mouseDown.x, d_mouseDown.y);
        // The drag starts only when the press was on a row that is already selected.
        if (hitPath != null && this.getSelectionModel().isPathSelected(hitPath)) {
            // The transfer carries the nodes in selection-model order, not in row order.
            final Object objs[] = new Object[selPaths.length];
            for (int i = 0 ; i < objs.length ; ++i) {
                objs[i] = selPaths[i].getLastPathComponent();
            }

            final Cursor csr = selectCursor(dge.getDragAction());
            final Transferable xfer = new TransferAdapter(objs);
            d_dragSource.startDrag(dge, csr, xfer, this);

            // The packet is built before the selection is cleared, because prepareDragPacket reads
            // the selection. The selection is then reused to show the drop target.
            d_dragPacket = prepareDragPacket();
            getDnDModel().setDragging(true);
            this.getSelectionModel().clearSelection();
        }
    }

    private Cursor selectCursor(int action) {
        switch(action) {
        case DnDConstants.ACTION_MOVE:
            return DragSource.DefaultMoveDrop;
        default:
            return Cursor.getDefaultCursor();
        }
    }

    // -- DropTargetListener -------------------------------------------------
    public void dragEnter(DropTargetDragEvent dtde) {
        // noop
    }

    /**
     * Updates d_lastPath only when the node under the pointer changes, comparing nodes by
     * identity.
     */
    public void dragOver(DropTargetDragEvent dtde) {
        d_mouseCurrent.setLocation(dtde.getLocation());
        final TreePath currentPath = this.getClosestPathForLocation(d_mouseCurrent.x, d_mouseCurrent.y);

        if (d_lastPath == null || currentPath.getLastPathComponent() != d_lastPath.getLastPathComponent()) {
            d_lastPath = currentPath;
        }
    }

    public void dropActionChanged(DropTargetDragEvent dtde) {
        // noop
    }

    public void dragExit(DropTargetEvent dte) {
        // noop
    }

    public void drop(DropTargetDropEvent dtde) {
        // A drop the model refuses is ignored, so d_dropped stays false and dragDropEnd restores
        // the old selection.
        if (!getDnDModel().canDrop(d_dragPacket, d_dropTarget)) return;

        d_hover.stop();

        // An index of 0 or more inserts at that position; -1 drops into the target.
        if (d_dropIndex >= 0) {
            getDnDModel().drop(d_dragPacket, d_dropTarget, d_dropIndex);
        }
        else {
            getDnDModel().drop(d_dragPacket, d_dropTarget);
        }
        d_dropped = true;
    }

    // -- DragSourceListener -------------------------------------------------
    public void dragEnter(DragSourceDragEvent dsde) {
        // noop
    }

    /**
     * Turns the latest pointer position into drop feedback. parent is the next-to-last path
     * element, or null when the hovered node is the root.
     */
    public void dragOver(DragSourceDragEvent dsde) {
        if (d_lastPath == null) return;

        final Object obj = d_lastPath.getLastPathComponent();
        final Object parent = d_lastPath.getPathCount() > 1 ? d_lastPath.getPath()[d_lastPath.getPathCount() - 2] : null;
        final DragSourceContext ctx = dsde.getDragSourceContext();

        // Leaves that do not accept drops can only take a drop before or after them among their
        // siblings.
        if (getModel().isLeaf(obj) && !getDnDModel().isLeafDroppable(obj)) {
            dragOverLeaf(ctx, parent, obj, d_mouseCurrent.x, d_mouseCurrent.y);
        }
        else {
            dragOverNonLeaf(ctx, parent, obj, d_mouseCurrent.x, d_mouseCurrent.y);
        }

        // Scrolling and repainting on every event keep the dragged rows and the insertion line in
        // step with the pointer.
        autoscroll(d_mouseCurrent);
        repaint();
    }

    private void dragOverLeaf(DragSourceContext ctx, Object parent, Object target, int x, int y) {
        if (ctx == null)
            throw new NullPointerException("Invalid state: DragSourceContext ctx is null.");

        final boolean canDrop = getDnDModel().canDrop(d_dragPacket, parent);
        final Rectangle targetBounds = this.getPathBounds(d_lastPath);
        
        if (canDrop && (targetBounds != null)) {
            d_dropTarget = parent;
            // Inserts next to the leaf: at its index, or one after it when the pointer is below
            // the row's middle. Example: a leaf at index 2 with the pointer low on its row gives
            // index 3.
            d_dropIndex = getModel().getIndexOfChild(parent, target);

            final boolean isBelow = d_mouseCurrent.y > targetBounds.y + targetBounds.height / 2;
            if (isBelow) {
                ++d_dropIndex;
            }

            // Selecting the parent's path makes paintComponent measure the insertion line from the
            // drop target.
            this.getSelectionModel().setSelectionPath(d_lastPath.getParentPath());
            ctx.setCursor(DragSource.DefaultMoveDrop);
        }
        else {
            d_dropTarget = null;
            d_dropIndex = -1;
            this.getSelectionModel().clearSelection();
            ctx.setCursor(DragSource.DefaultMoveNoDrop);
        }
    }

    private void dragOverNonLeaf(DragSourceContext ctx, Object parent, Object target, int x, int y) {
        // Expanded and collapsed nodes are handled alike except for BELOW.
        final int cPos = getCursorPos(d_lastPath, d_mouseCurrent);
        TreePath selectPath;
        
        if (this.isExpanded(d_lastPath)) {
            switch (cPos) {
            case CURSORPOS_INVALID:
                d_dropTarget = null;
                d_dropIndex = -1;
                selectPath = d_lastPath;
                d_hover.stop();
                break;
            case ON_ICON:
                d_dropTarget = target; 
                d_dropIndex = -1;
                selectPath = d_lastPath;
                // Resting on the icon arms the hover timer once; every other position disarms it.
                if (!d_hover.isRunning()) d_hover.restart();
                break;
            case ABOVE:
                d_dropTarget = parent;
                d_dropIndex = getModel().getIndexOfChild(parent, target);
                selectPath = d_lastPath.getParentPath();
                d_hover.stop();
                break;
            case INSIDE:
                d_dropTarget = target;
                d_dropIndex = -1;
                selectPath = d_lastPath;
                d_hover.stop();   
                break;
            case BELOW:
                d_dropTarget = target;
                // Below an expanded node, the drop goes in as the node's first child, just under
                // its row.
                d_dropIndex = 0;
                selectPath = d_lastPath;
                d_hover.stop();
                break;
            default:
                selectPath = null;
                assert(false);
                break;
            }
        }
        else {
            switch (cPos) {
            case CURSORPOS_INVALID:
                d_dropTarget = null;
                d_dropIndex = -1;
                selectPath = d_lastPath;
                d_hover.stop();
                break;
            case ON_ICON:
                d_dropTarget = target;  
                d_dropIndex = -1;
                selectPath = d_lastPath;
                if (!d_hover.isRunning()) d_hover.restart();
                break;
            case ABOVE:
                d_dropTarget = parent;
                d_dropIndex = getModel().getIndexOfChild(parent, target);
                selectPath = d_lastPath.getParentPath();
                d_hover.stop();
                break;
            case INSIDE:
                d_dropTarget = target;
                d_dropIndex = -1;
                selectPath = d_lastPath;
                d_hover.stop();
                break;
            case BELOW:
                d_dropTarget = parent;
                // Below a collapsed node, the drop goes in after the node among its siblings.
                d_dropIndex = getModel().getIndexOfChild(parent, target) + 1;
                selectPath = d_lastPath.getParentPath();
                d_hover.stop();
                break;
            default:
                selectPath = null;
                assert(false);
                break;
            }
        }
            
        // Whatever the position, a target the model refuses clears the drop state and shows the
        // no-drop cursor.
        if ((d_dropTarget != null) && 
        	getDnDModel().canDrop(d_dragPacket, d_dropTarget)) {
            this.getSelectionModel().setSelectionPath(selectPath);
            ctx.setCursor(DragSource.DefaultMoveDrop);
        }
        else {
            this.getSelectionModel().clearSelection();
            d_dropTarget = null;
            d_dropIndex = -1;
            ctx.setCursor(DragSource.DefaultMoveNoDrop);
        }
    }

    public void dropActionChanged(DragSourceDragEvent dsde) {
        // noop
    }

    public void dragExit(DragSourceEvent dse) {
        final DragSourceContext ctx = dse.getDragSourceContext();
        ctx.setCursor(DragSource.DefaultMoveNoDrop);
    }

    /**
     * Copies the drag fields to locals and resets them before rebuilding the selection. The model
     * is told the drag ended only after the new selection is set.
     */
    public void dragDropEnd(DragSourceDropEvent dsde) {
        final IDnDTreeModel.IDragPacket     packet;
        final Object                        dropTarget;
        final TreePath                      lastPath;
        final boolean                       committed;
        final Collection<? extends TreePath>  selPaths;

        packet = d_dragPacket; 
        dropTarget = d_dropTarget;
        lastPath = d_lastPath;
        committed = d_dropped;

        d_dropTarget = null;
        d_dropIndex = -1;
        d_renderNodes.clear();
        d_dragPacket = null;
        d_dropped = false;

        this.getSelectionModel().clearSelection();
        // A drag that did not drop restores the paths held in the packet.
        if (!committed) {
            selPaths = packet.getSelectedPaths();
        }
        else if (lastPath != null) {
            final boolean isExpanded = this.isExpanded(lastPath);

            final Deque<Object> nodes = new ArrayDeque<Object>();

            // Builds the new parent path: lastPath's elements before dropTarget, then dropTarget.
            // Example: lastPath [root,A,B] with dropTarget A gives [root,A], and a moved X becomes
            // [root,A,X]. If dropTarget is not on lastPath, all of lastPath comes before it.
            for (int m = 0 ; m < lastPath.getPathCount() ; ++m) {
                final Object comp = lastPath.getPathComponent(m);
                if (comp == dropTarget) break; // got to parent we're done
                nodes.addLast(comp);
            }
            nodes.addLast(dropTarget);

            final List<TreePath> newPaths = new ArrayList<TreePath>(packet.getSelectedPaths().size());
            for (TreePath path : packet.getSelectedPaths()) {
                final Object o = path.getLastPathComponent();
                nodes.addLast(o);
                newPaths.add(new TreePath(nodes.toArray(new Object[nodes.size()])));
                nodes.removeLast();
            }
            selPaths = newPaths;

            // Reapplies the expansion state that lastPath had before the new paths were built.
            this.setExpandedState(lastPath, isExpanded);
        }
        else {
            selPaths = Collections.emptyList();
        }

        this.getSelectionModel().setSelectionPaths(selPaths.toArray(new TreePath[selPaths.size()]));

        getDnDModel().setDragging(false);

        repaint();
    }

    // -- Private Methods ----------------------------------------------------
    private void autoscroll(Point pt) {
        // Row 0 and rows out of range never scroll.
        final int row = this.getClosestRowForLocation(pt.x, pt.y);
        if (row < 0 || row == 0 || row >= this.getRowCount()) return;

        // Adding the tree's bounds y, which is negative when it is scrolled inside a viewport,
        // gives the pointer's distance from the viewport top. Within 12 px of the top the tree
        // scrolls up one row; otherwise it scrolls down one row.
        final boolean atTop = pt.y + this.getBounds().y <= 12;
        if (atTop) {
            this.scrollRowToVisible(row - 1);
        }
        else {
            this.scrollRowToVisible(row + 1);
        }
    }

    @Override
    public void startEditingAtPath(TreePath path) {
        // Editing starts only when the tree has focus.
        if (!this.isFocusOwner()) return;
        super.startEditingAtPath(path);
    }

	// inner classes ===========================================================
    private static class RenderNode {
        public final Image nodeImg;
        public final Rectangle bounds;
        public RenderNode(Component stamp, Rectangle bounds) { 
            final int wid = stamp.getPreferredSize().width;
            final int ht = stamp.getPreferredSize().height;
            this.nodeImg = new BufferedImage(wid, ht, BufferedImage.TYPE_INT_ARGB);
            Graphics g = nodeImg.getGraphics();
            SwingUtilities.paintComponent(g, stamp, AbstractDnDTree.CONTAINER, 0, 0, wid, ht);
            stamp.paint(g);
            g.dispose();
            this.bounds = bounds; 
        }
    }

    /**
     * Wraps the dragged nodes; getTransferData returns them whatever flavor is asked for.
     */
    private static class TransferAdapter implements Transferable {
        private final Object d_obj;

        public TransferAdapter(Object obj) {
            d_obj = obj;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() { return FLAVORS; }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) { return flavor.equals(FLAVOR_OBJ_ARR); }

        @Override
        public Object getTransferData(DataFlavor flavor) { return d_obj; }
    }
    
    /**
     * One-shot timer that fires once, 1000 ms after being armed.
     */
    private class HoverTimer extends Timer {
        
        private static final long serialVersionUID = -8349697454277756118L;

        public HoverTimer() {
            super(1000, new HoverTimerListener());
            this.setRepeats(false);
        }

        @Override
        public void restart() {
            // While armed, further restart calls are ignored, so repeated dragOver events on the
            // icon do not push the deadline back. After it fires, it stays blocked until stop
            // runs.
            if (d_canHover) {
                super.restart();
                d_hoverFeedback = true;
                d_canHover = false;
            }
        }

        @Override
        public void stop() {
            super.stop();
            d_hoverFeedback = false;
            d_canHover = true;
        }
    }

    private class HoverTimerListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Toggles the expansion of the node the pointer rested on.
            if (isExpanded(d_lastPath)) {
                collapsePath(d_lastPath);
            }
            else {
                expandPath(d_lastPath);
            }
        }
    }

    /**
     * Adding itself first and then re-adding the earlier listeners puts this listener ahead of
     * them in the tree's mouse listener chain.
     */
    private class MultiSelectHack extends MouseAdapter {
        public MultiSelectHack(JTree tree) {
            final MouseListener[] listeners = tree.getMouseListeners();
            for (int i = 0 ; i < listeners.length ; ++i) {
                tree.removeMouseListener(listeners[i]);
            }

            tree.addMouseListener(this);

            for (int i = 0 ; i < listeners.length ; ++i) {
                tree.addMouseListener(listeners[i]);
            }
        }
        
        @Override
        public void mousePressed(MouseEvent e) {
            // A plain left press on a row that is already selected is consumed. Listeners that
            // skip consumed events then keep a multiple selection intact, so it can be dragged.
            // Ctrl presses pass through unchanged.
            if (e.getButton() == MouseEvent.BUTTON1) {
                if (e.isControlDown()) return;
                final JTree tree = (JTree) e.getSource();
                final TreePath selectedPaths[] = tree.getSelectionPaths();
                if (selectedPaths == null || selectedPaths.length == 0) return;
                final TreePath clickedPath = getPathForLocation(e.getX(), e.getY());
                if (clickedPath == null) return;

                boolean isClickedPathSelected = false;
                for (int i = 0 ; i < selectedPaths.length && !isClickedPathSelected ; ++i) {
                    isClickedPathSelected = selectedPaths[i].equals(clickedPath);
                }

                if (isClickedPathSelected) {
                    e.consume();
                }
            }
        }
    }

    /**
     * Rows that are not viewable give -1 and sort first; row numbers are small, so the subtraction
     * cannot overflow.
     */
    private class PathSorter implements Comparator<TreePath> {
        @Override
        public int compare(TreePath p1, TreePath p2) {
            final int p1Row = getRowForPath(p1);
            final int p2Row = getRowForPath(p2);
            return (p1Row - p2Row);
        }
    }
}
