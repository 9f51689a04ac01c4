package com.zenravik.a19m.response;

/**
 * One chapter of a course: its name and face image.
 */
public class MotionTeachDataResponse {
    private String name;
    private String face;

    public String getName() {
        return name;
    }

    public String getFace() {
        return face;
    }
}
