package com.zenravik.a19m.response;

import java.util.List;

/**
 * One year of a menu: its number and the months that hold content.
 */
public class YearResponse {
    private Integer name;
    private List<MonthResponse> motion_data;

    public Integer getName() {
        return name;
    }

    public void setName(Integer name) {
        this.name = name;
    }

    public List<MonthResponse> getMotion_data() {
        return motion_data;
    }

    public void setMotion_data(List<MonthResponse> motion_data) {
        this.motion_data = motion_data;
    }
}
