package com.bradanex.vvroom.modles;

/**
 * The number of white board pages in the room.
 */
public class VVDrawBoardPages {
    private int pages;

    public int getPages() {
        return pages;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }
}
