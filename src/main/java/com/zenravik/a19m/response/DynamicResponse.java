package com.zenravik.a19m.response;

import java.util.List;

/**
 * One page of posts grouped by day: {code, msg, data: {total_page, content}}.
 */
public class DynamicResponse {
    private int code;
    private Data data;

    public int getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private int total_page;
        private List<DynamicItemDateArrResponse> content;

        public int getTotal_page() {
            return total_page;
        }

        public List<DynamicItemDateArrResponse> getContent() {
            return content;
        }
    }
}
