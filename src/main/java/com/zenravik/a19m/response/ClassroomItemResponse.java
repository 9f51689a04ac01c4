/*
 * Gson model of one classroom list entry, filled from JSON keys that match the field names. It has
 * no setters and no constructor with arguments, so its values come from parsing.
 */
package com.zenravik.a19m.response;

/**
 * One classroom in the classroom list. crtime is in seconds.
 */
public class ClassroomItemResponse {
    private int id;
    private String title;
    private String cover;
    private long crtime;
    private int start_money;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getCover() {
        return cover;
    }

    public long getCrtime() {
        return crtime;
    }

    public int getStart_money() {
        return start_money;
    }
}
