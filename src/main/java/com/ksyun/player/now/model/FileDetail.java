/*
 * Response payload listing the VVFile images of one source, returned by
 * ServerAPI.imageCategoryFileDetail.
 */
package com.ksyun.player.now.model;

import java.util.List;

public class FileDetail {
    private List<VVFile> imgs;

    public List<VVFile> getImgs() {
        return imgs;
    }

    public void setImgs(List<VVFile> imgs) {
        this.imgs = imgs;
    }
}
