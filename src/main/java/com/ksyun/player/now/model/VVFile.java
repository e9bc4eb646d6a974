package com.ksyun.player.now.model;

/**
 * A served file: a page image of a document, or the url of a video or music file.
 */
public class VVFile {
    private String location;

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
