/*
 * Describes a return authorization header as a bean: number, status, customer, location group
 * name, dates, custom fields and memos. The returned products are in its RMAItem list, and each
 * item carries its own links to orders. Memo handling also comes from the Memos interface that it
 * extends.
 */
package com.dortevia.fbo.rma;

import com.dortevia.fbdata.JsonCustomField;
import com.dortevia.fbo.Memo;
import com.dortevia.fbo.Memos;
import com.dortevia.sdk.constants.RMAStatusConst;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A return merchandise authorization: the items a customer may return, with what is done about
 * each.
 */
public interface RMA extends Serializable, Memos {

    int getID();
    void setID(int id);

    String getNumber();
    void setNumber(String number);

    RMAStatusConst getStatus();
    /**
     * The status is held as an RMAStatusConst rather than a numeric id.
     */
    void setStatus(RMAStatusConst status);

    int getCustomerID();
    void setCustomerID(int customerID);

    String getCustomerName();
    void setCustomerName(String customerName);

    /** The name of the location group. */
    String getLocationGroup();
    void setLocationGroup(String locationGroup);

    Date getDateCreated();
    void setDateCreated(Date dateCreated);

    Date getDateExpires();
    void setDateExpires(Date dateExpires);

    Date getDateLastModified();
    void setDateLastModified(Date dateLastModified);

    Map<Integer, JsonCustomField> getCustomFieldMap();
    /**
     * Custom fields are keyed by an Integer, with a JsonCustomField as each value.
     */
    void setCustomFieldMap(Map<Integer, JsonCustomField> customFieldMap);

    List<Memo> getMemoList();
    void setMemoList(List<Memo> memoList);

    ArrayList<RMAItem> getRMAItemList();
    /**
     * The items of the authorization, each with its own issue, resolution and order links.
     */
    void setRMAItemList(ArrayList<RMAItem> rmaItemList);
}
