package com.peldatec.common.data.producttree;

import com.jdc.components.NodeItem;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Carries one dragged tree node. The node is handed over as the object itself, so a drop in the
 * same tree moves the very node that was dragged.
 */
public class Tree2Transferable implements Transferable {
    public static final DataFlavor NodeFlavor = new DataFlavor(NodeItem.class, "Tree node");

    private static final DataFlavor[] FLAVORS = {NodeFlavor};

    private final NodeItem node;

    public Tree2Transferable(NodeItem node) {
        this.node = node;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return FLAVORS.clone();
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return NodeFlavor.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return node;
    }
}
