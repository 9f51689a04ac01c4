package com.zenravik.a19m.response;

import java.util.List;

/**
 * The posts of one day. time is that day in seconds.
 */
public class DynamicItemDateArrResponse {
    private long time;
    private List<DynamicItemDateArrItemResponse> dataArr;

    public long getTime() {
        return time;
    }

    public List<DynamicItemDateArrItemResponse> getDataArr() {
        return dataArr;
    }
}
