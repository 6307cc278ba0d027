/*
 * Stand-in for JTree2 of the outside component library (com.jdc.components), which is not
 * available: a Swing JTree of NodeItem nodes. Only the members the program uses.
 */
package com.jdc.components;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * A tree of {@link NodeItem}s under a root of its own. Nodes show their own icon and tool tip.
 */
public class JTree2 extends JTree {

    private static final long serialVersionUID = 1L;

    private final NodeItem root;

    public JTree2() {
        super(new DefaultTreeModel(new NodeItem()));
        root = (NodeItem) getModel().getRoot();
        setCellRenderer(new NodeItemRenderer());
        ToolTipManager.sharedInstance().registerComponent(this);
    }

    /**
     * Adds the node as the last child of the root and shows it.
     */
    public void add(NodeItem node) {
        ((DefaultTreeModel) getModel()).insertNodeInto(node, root, root.getChildCount());
        expandPath(new TreePath(root.getPath()));
    }

    /**
     * The node of the lead selection; null when nothing is selected or the selected node is not a
     * NodeItem.
     */
    public NodeItem getSelectedNode() {
        TreePath path = getSelectionPath();
        if (path == null || !(path.getLastPathComponent() instanceof NodeItem)) {
            return null;
        }
        return (NodeItem) path.getLastPathComponent();
    }

    /**
     * Every selected node, in selection order; empty when nothing is selected.
     */
    public NodeItem[] getSelectedNodes() {
        TreePath[] paths = getSelectionPaths();
        if (paths == null) {
            return new NodeItem[0];
        }
        return java.util.Arrays.stream(paths)
                .map(TreePath::getLastPathComponent)
                .filter(NodeItem.class::isInstance)
                .map(NodeItem.class::cast)
                .toArray(NodeItem[]::new);
    }

    /**
     * Shows a node's own icon (where it has one) and tool tip.
     */
    private static class NodeItemRenderer extends DefaultTreeCellRenderer {

        private static final long serialVersionUID = 1L;

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                      boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
            setToolTipText(null);
            if (value instanceof NodeItem) {
                NodeItem node = (NodeItem) value;
                if (node.getIcon() != null) {
                    setIcon(node.getIcon());
                }
                setToolTipText(node.getToolTip());
            }
            return this;
        }
    }
}
