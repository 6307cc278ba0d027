/*
 * Handles dragging nodes out of and into a JTree2, offering only moves. createTransferable records
 * the tree's selected node and its whole selection, then wraps the single node in a
 * Tree2Transferable. canImport accepts only an offer of exactly one flavor that equals the node
 * flavor. exportDone clears the single node, so the drag icon reverts to a generic image.
 */
package com.peldatec.common.data.producttree;

import com.dortevia.util.logging.FBLogger;
import com.jdc.components.JTree2;
import com.jdc.components.NodeItem;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TreeTransfer extends TransferHandler {
    private static final Logger LOGGER = FBLogger.getLogger(TreeTransfer.class);

    /**
     * Holds every node selected when the last drag began; exportDone does not clear it, unlike
     * node.
     */
    protected NodeItem[] nodes;
    private NodeItem node;

    public NodeItem getNode() {
        return node;
    }

    public NodeItem[] getNodes() {
        return nodes;
    }

    public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
        if (comp instanceof JTree2 && transferFlavors.length == 1) {
            // Any other single flavor is logged at INFO level and refused, as are offers with zero
            // or several flavors.
            if (Tree2Transferable.NodeFlavor.equals(transferFlavors[0])) {
                return true;
            } else {
                LOGGER.log(Level.INFO, Arrays.toString(transferFlavors));
            }
        }
        return false;
    }

    protected Transferable createTransferable(JComponent c) {
        if (c instanceof JTree2) {
            JTree2 tree = (JTree2)c;

            node = tree.getSelectedNode();
            nodes = tree.getSelectedNodes(); 
            // With nothing selected, no Transferable is created and no drag starts.
            if (node == null) {
                return null;
            } else {
                return new Tree2Transferable(node);
            }
        }
        return null;
    }

    public int getSourceActions(JComponent c) {
        return MOVE;
    }

    protected void exportDone(JComponent source, Transferable data, int action) {
        // Clearing node makes getVisualRepresentation fall back to the default icon.
        node = null;
    }

    public Icon getVisualRepresentation(Transferable t) {
        if(node == null) {
            // Loads the fallback icon from the classpath each time it is called.
            return new ImageIcon(getClass().getResource("/com/jdc/images/general/box.gif"));
        } else {
            return node.getIcon();
        }
    }

}
