/*
 * Inherits every sales order criterion and adds two paging ints, both zero until set. No setter
 * here rejects a negative start or a zero count.
 */
package com.dortevia.fbo.message.request;

/**
 * A request for one page of the sales order search list; the criteria are those of the full list,
 * plus the first record and the number of records to return.
 */
public class GetSoSearchListRequest extends GetSOListRequest {

    private static final long serialVersionUID = 1L;

    private int startIndex;
    private int recordCount;

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }
}
