package com.bradanex.vvroom.modles;

import java.util.HashMap;
import java.util.Map;

/**
 * The room's white board: its page count, the page shown, and each board's orientation keyed by
 * board id.
 */
public class VVDrawBoardSetting {
    private int pages = 1;
    private int index;
    private Map<String, String> orientations = new HashMap<>();

    public int getPages() {
        return pages;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Map<String, String> getOrientations() {
        return orientations;
    }

    public void setOrientations(Map<String, String> orientations) {
        this.orientations = orientations;
    }
}
