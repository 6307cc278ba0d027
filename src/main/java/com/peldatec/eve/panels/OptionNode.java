package com.peldatec.eve.panels;

import com.jdc.components.NodeItem;

/**
 * <p>
 * An entry of the options tree of the server window. Its name is both the text shown in the tree
 * and the name of the card the window shows when the entry is selected.
 * </p>
 */
public class OptionNode extends NodeItem
{
   private final String name;

   /**
    * @param name the text of the entry (may be HTML) and the name of its card
    */
   public OptionNode(String name)
   {
      this.name = name;
      setText(name);
   }

   public String getName()
   {
      return name;
   }
}
