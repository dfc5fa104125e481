package com.zenlario.risaleinur.model;

/**
 * One background image from the backgrounds service. Gson reads it from the service's JSON, so
 * the field names are the JSON keys.
 */
public class VecizeBackground {
    private String thumbnailUrl;
    private String fullUrl;

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getFullUrl() {
        return fullUrl;
    }
}
