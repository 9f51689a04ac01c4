package com.zenravik.a19m.response;

/**
 * One month of a menu year. month is its label (for example "3月"); sta_time and end_time bound
 * it in seconds.
 */
public class MonthResponse {
    private String month;
    private long sta_time;
    private long end_time;

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public long getSta_time() {
        return sta_time;
    }

    public void setSta_time(long sta_time) {
        this.sta_time = sta_time;
    }

    public long getEnd_time() {
        return end_time;
    }

    public void setEnd_time(long end_time) {
        this.end_time = end_time;
    }
}
