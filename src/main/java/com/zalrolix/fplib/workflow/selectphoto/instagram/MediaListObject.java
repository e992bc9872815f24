/*
 * Holds one page of media as Gson fills it, matching field names to JSON keys and setting the
 * private fields by reflection, with no setters involved. data lists the items, and paging carries
 * the link to the following page. A key missing from the JSON leaves its field null.
 */
package com.zalrolix.fplib.workflow.selectphoto.instagram;

import java.util.List;

/**
 * One page of the Instagram Graph API media list, as Gson reads it: the media items and the
 * paging links.
 */
public class MediaListObject {

    /**
     * Null when the response has no data key, so check it before iterating.
     */
    private List<DataBean> data;
    private PagingBean paging;

    public List<DataBean> getData() {
        return data;
    }

    /**
     * Null when the JSON has no paging object, so check it before reading next.
     */
    public PagingBean getPaging() {
        return paging;
    }

    public static class DataBean {
        private String id;
        /**
         * The field names are the JSON keys exactly as they stand. Renaming a field breaks the
         * mapping unless the parser is told the key some other way.
         */
        private String media_type;
        private String media_url;
        private String timestamp;

        public String getId() {
            return id;
        }

        /**
         * IMAGE, VIDEO or CAROUSEL_ALBUM.
         */
        public String getMedia_type() {
            return media_type;
        }

        public String getMedia_url() {
            return media_url;
        }

        public String getTimestamp() {
            return timestamp;
        }
    }

    public static class PagingBean {
        private String next;

        /**
         * URL of the next page; absent on the last page.
         */
        public String getNext() {
            return next;
        }
    }
}
