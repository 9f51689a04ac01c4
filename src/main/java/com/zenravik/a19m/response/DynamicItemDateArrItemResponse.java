package com.zenravik.a19m.response;

import java.util.List;

/**
 * One post in a date group. type "image" is a photo post (images), any other type a video post
 * (video_duration in seconds). love is a number as text, "0" for none.
 */
public class DynamicItemDateArrItemResponse {
    private int id;
    private String type;
    private String cover;
    private List<String> images;
    private int video_duration;
    private String love;
    private double money;
    private int is_buy;
    private int is_stow;
    private int width;
    private int height;

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getCover() {
        return cover;
    }

    public List<String> getImages() {
        return images;
    }

    public int getVideo_duration() {
        return video_duration;
    }

    public String getLove() {
        return love;
    }

    public double getMoney() {
        return money;
    }

    public int getIs_buy() {
        return is_buy;
    }

    public void setIs_buy(int is_buy) {
        this.is_buy = is_buy;
    }

    public int getIs_stow() {
        return is_stow;
    }

    public void setIs_stow(int is_stow) {
        this.is_stow = is_stow;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
