/*
 * Searches a Swing tree model breadth-first for the first non-product node whose TreeNodeData ID
 * matches, and returns null when the root is null or no node matches.
 */
package com.peldatec.common.data.producttree;

import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;

public class TreeUtil {
	protected TreeUtil() {
	}

	public static DefaultMutableTreeNode findProductTreeNode(int productTreeNodeID, TreeModel treeModel) {
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot();
		if (root != null) {
			Enumeration e = root.breadthFirstEnumeration();
			while (e.hasMoreElements()) {
				DefaultMutableTreeNode current = (DefaultMutableTreeNode) e.nextElement();
				// Every visited node's user object must be a TreeNodeData, or the cast fails.
				TreeNodeData tnd = (TreeNodeData) current.getUserObject();
				if (!tnd.isProduct() && (productTreeNodeID == tnd.getID()))
					return current;
			}
		}
		return null;
	}

}
