/*
 * Gson model of the classroom detail reply. The outer object maps only data, while ClassroomData
 * and Resource hold the parsed fields, read through getters alone. Field names follow the JSON
 * keys, so renaming one stops it being filled. Any key missing from the JSON leaves the Java
 * default: 0 for numbers, null for strings and lists.
 */
package com.zenravik.a19m.response;

import java.util.List;

/**
 * Details of one classroom: {code, msg, data: ClassroomData}. sta is the stage as text ("0"
 * enrolling, "1" running, "2" finished) and crtime is in seconds.
 */
public class ClassroomDetailsItemResponse {
    /**
     * Only data is mapped; the reply's code and msg are not read into this object.
     */
    private ClassroomData data;

    public ClassroomData getData() {
        return data;
    }

    /**
     * Has no setters, so every value comes from parsing and stays as the server sent it.
     */
    public static class ClassroomData {
        private int id;
        private String name;
        private String title;
        private String cover;
        private List<String> imageUrls;
        private int is_buy;
        /**
         * A long, so it can hold any seconds value that does not fit an int.
         */
        private long crtime;
        private int threshold;
        private int join_num;
        private int start_money;
        private int end_money;
        /**
         * May be null when the key is absent, as may imageUrls and resources.
         */
        private List<String> avatar_arr;
        private String sta;
        private String difficulty;
        private int resources_count;
        private int video_duration_count;
        /**
         * Each entry is parsed as a Resource below; its size need not match resources_count, which
         * is a separate field.
         */
        private List<Resource> resources;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getTitle() {
            return title;
        }

        public String getCover() {
            return cover;
        }

        public List<String> getImageUrls() {
            return imageUrls;
        }

        public int getIs_buy() {
            return is_buy;
        }

        public long getCrtime() {
            return crtime;
        }

        public int getThreshold() {
            return threshold;
        }

        public int getJoin_num() {
            return join_num;
        }

        public int getStart_money() {
            return start_money;
        }

        public int getEnd_money() {
            return end_money;
        }

        public List<String> getAvatar_arr() {
            return avatar_arr;
        }

        public String getSta() {
            return sta;
        }

        public String getDifficulty() {
            return difficulty;
        }

        public int getResources_count() {
            return resources_count;
        }

        public int getVideo_duration_count() {
            return video_duration_count;
        }

        public List<Resource> getResources() {
            return resources;
        }
    }

    /**
     * One resource of a classroom. type "video" can be played once the classroom is bought.
     */
    public static class Resource {
        /**
         * Gson fills id, type and image by these exact key names.
         */
        private int id;
        private String type;
        private String image;

        public int getId() {
            return id;
        }

        public String getType() {
            return type;
        }

        public String getImage() {
            return image;
        }
    }
}
