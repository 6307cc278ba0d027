/*
 * Stand-in for NodeItem of the outside component library (com.jdc.components), which is not
 * available: the node of its trees. It builds on Swing's DefaultMutableTreeNode. Only the members
 * the program uses.
 */
package com.jdc.components;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A tree node with an id, the text shown for it, an icon (named by its resource path) and a tool
 * tip; the user object carries the record the node stands for. Trees of these nodes are built on
 * the server and sent to the client, so the user object must be serializable.
 */
public class NodeItem extends DefaultMutableTreeNode {

    private static final long serialVersionUID = 1L;

    private int id;
    private String text;
    private String iconPath;
    private String toolTip;
    /** Loaded from iconPath when first asked for; not sent along with the node. */
    private transient Icon icon;

    public NodeItem() {
        super();
    }

    public NodeItem(Object userObject) {
        super(userObject);
    }

    public int getId() {
        return id;
    }

    /**
     * The same as {@link #getId()}.
     */
    public int getID() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * @param iconPath the class path resource of the icon, e.g. "/icon16/filesystem/folders/folder.png"
     */
    public void setIcon(String iconPath) {
        this.iconPath = iconPath;
        this.icon = null;
    }

    /**
     * The icon loaded from the resource given to {@link #setIcon(String)}; null when none was given
     * or the resource does not exist.
     */
    public Icon getIcon() {
        if (icon == null && iconPath != null) {
            URL url = NodeItem.class.getResource(iconPath);
            if (url != null) {
                icon = new ImageIcon(url);
            }
        }
        return icon;
    }

    public String getToolTip() {
        return toolTip;
    }

    public void setToolTip(String toolTip) {
        this.toolTip = toolTip;
    }

    /**
     * The text of the node; the user object's text when no text was set.
     */
    @Override
    public String toString() {
        if (text != null) {
            return text;
        }
        return super.toString();
    }
}
