/*
 * Location group list item that carries a class ID next to the ID and value held by
 * DefaultListItem. Items are ordered by their text.
 */
package com.peldatec.common.data.locationgroup;

import com.jdc.components.DefaultListItem;

public class LGListItem extends DefaultListItem
{
    private int qbClassId = 0;
    public LGListItem(int lgId, Object obj, int qbClassId)
    {
        super(lgId, obj);
        this.qbClassId = qbClassId;
    }
    public int getQbClassId()
    {
        return qbClassId;
    }

    /**
     * Orders by comparing toString text, which is case-sensitive, and a null argument throws
     * NullPointerException.
     */
    public int compareTo(Object o)
    {
        return toString().compareTo(o.toString());
    }
}
