/*
 * Gson model of one training course, read through getters that match the JSON keys. Only is_buy
 * has a setter, so it is the one field that can change after parsing. A missing key leaves 0 or
 * null.
 */
package com.zenravik.a19m.response;

/**
 * One training course. video_duration is in seconds; is_buy is 1 once the user bought it.
 */
public class ContentItemResponse {
    private int id;
    private String content;
    private String cover;
    private int click;
    private int money;
    private int buy_num;
    private String gl_blog;
    /**
     * Whole seconds; for example, 125 is 2 min 5 s.
     */
    private int video_duration;
    /**
     * 0 when the key is absent, so a course counts as not bought by default.
     */
    private int is_buy;
    private String uname;

    public int getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public String getCover() {
        return cover;
    }

    public int getClick() {
        return click;
    }

    public int getMoney() {
        return money;
    }

    public int getBuy_num() {
        return buy_num;
    }

    public String getGl_blog() {
        return gl_blog;
    }

    public int getVideo_duration() {
        return video_duration;
    }

    public int getIs_buy() {
        return is_buy;
    }

    public void setIs_buy(int is_buy) {
        this.is_buy = is_buy;
    }

    public String getUname() {
        return uname;
    }
}
