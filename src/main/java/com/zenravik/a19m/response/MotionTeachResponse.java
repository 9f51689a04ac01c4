package com.zenravik.a19m.response;

import java.util.List;

/**
 * The chapters of a course: {code, msg, data: [chapter]}.
 */
public class MotionTeachResponse {
    private int code;
    private List<MotionTeachDataResponse> data;

    public int getCode() {
        return code;
    }

    public List<MotionTeachDataResponse> getData() {
        return data;
    }
}
