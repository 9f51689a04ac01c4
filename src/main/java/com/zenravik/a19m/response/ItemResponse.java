/*
 * Gson model of a training course list page. total_page and content sit inside data, and each is
 * null or 0 when absent. msg is not mapped.
 */
package com.zenravik.a19m.response;

import java.util.List;

/**
 * A list of training courses: {code, msg, data: {total_page, content}}.
 */
public class ItemResponse {
    private int code;
    private Data data;

    public int getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        /**
         * Uses the JSON key total_page, unlike ClassroomResponse's totalPage, so each model
         * matches its own reply.
         */
        private int total_page;
        private List<ContentItemResponse> content;

        public int getTotal_page() {
            return total_page;
        }

        public List<ContentItemResponse> getContent() {
            return content;
        }
    }
}
