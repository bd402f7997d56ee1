package melvotra.gui;

import java.util.List;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/** The model of an {@link AbstractDnDTree}: a tree model whose nodes can be dragged and dropped onto or
 * between other nodes.
 */
public interface IDnDTreeModel extends TreeModel
{
	/** The nodes of one drag. */
	interface IDragPacket
	{
		/** @return the paths of the dragged nodes, in tree order */
		List<TreePath> getSelectedPaths();
	}

	/** @param paths the paths of the nodes to drag, in tree order
	 * @return the packet for the drag */
	default IDragPacket preparePacket(List<TreePath> paths) {
		final List<TreePath> copy = List.copyOf(paths);
		return () -> copy;
	}

	/** @return true while a drag is going on */
	boolean isDragging();

	void setDragging(boolean dragging);

	/** @return true if nodes can be dropped onto the leaf node (else only next to it) */
	boolean isLeafDroppable(Object node);

	/** @return true if the packet's nodes can be dropped into target */
	boolean canDrop(IDragPacket packet, Object target);

	/** Moves the packet's nodes into target, after its children. */
	default void drop(IDragPacket packet, Object target) {
		drop(packet, target, getChildCount(target));
	}

	/** Moves the packet's nodes into target, before its child at index (the child count: after the last). */
	void drop(IDragPacket packet, Object target, int index);
}
