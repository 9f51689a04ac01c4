package com.zenravik.a19m.response;

import java.util.List;

/**
 * One page of the user's bought or favourite posts: {code, msg, data: ContentR}.
 */
public class MyDynamicDataResponse {
    private ContentR data;

    public ContentR getData() {
        return data;
    }

    public static class ContentR {
        private int total_page;
        private List<ItemR> content;

        public int getTotal_page() {
            return total_page;
        }

        public List<ItemR> getContent() {
            return content;
        }

        /**
         * One post. type "image" is a photo post (images), any other type a video post
         * (video_duration in seconds). love is a number as text, "0" for none.
         */
        public static class ItemR {
            private int id;
            private String type;
            private String cover;
            private List<String> images;
            private int video_duration;
            private String love;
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

            public int getIs_stow() {
                return is_stow;
            }

            public int getWidth() {
                return width;
            }

            public int getHeight() {
                return height;
            }
        }
    }
}
