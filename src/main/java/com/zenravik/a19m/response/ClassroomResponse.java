/*
 * Gson model of one classroom list page. getCode returns the reply code and getData the page count
 * and entries; msg is not mapped. data and content are null when absent from the JSON.
 */
package com.zenravik.a19m.response;

import java.util.List;

/**
 * One page of the classroom list: {code, msg, data: {totalPage, content}}.
 */
public class ClassroomResponse {
    private int code;
    private Data data;

    public int getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private int totalPage;
        private List<ClassroomItemResponse> content;

        public int getTotalPage() {
            return totalPage;
        }

        public List<ClassroomItemResponse> getContent() {
            return content;
        }
    }
}
