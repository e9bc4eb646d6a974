/*
 * Describes one courseware file of a room. Its type string mine is matched against fixed lists of
 * lower-case extensions to classify it. The class is Serializable, so it can be passed whole, for
 * example inside a Bundle.
 */
package com.ksyun.player.now.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class RoomFile implements Serializable {

    /**
     * A plain string rather than a list, so isGIF uses equals.
     */
    public static final String GIF_MIME = "gif";
    public static final List<String> PDF_MIME = Arrays.asList(new String[]{"pdf"});
    public static final List<String> PPT_MIME = Arrays.asList(new String[]{"ppt", "pptx"});
    public static final List<String> IMAGE_MIME = Arrays.asList(new String[]{"gif", "png", "jpg"});
    public static final List<String> VIDEO_MIME = Arrays.asList(new String[]{"mp4", "webm"});
    public static final List<String> ANI_PPT_MIME = Arrays.asList(new String[]{"htmlppt"});
    public static final List<String> DOC_MIME = Arrays.asList(new String[]{"doc", "docx"});
    public static final List<String> MUSIC_MIME = Arrays.asList(new String[]{"mp3"});
    private String id;
    private String title;
    /**
     * Type string such as "pdf" or "pptx". The matching below is exact and case-sensitive, so
     * "PDF" matches nothing, and a null value makes every is… check return false.
     */
    private String mine;
    private boolean hackerForWhiteBoard;
    private boolean uploadCourseware;
    private boolean hackerForScreenShare;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMine() {
        return mine;
    }

    public void setMine(String mine) {
        this.mine = mine;
    }

    public boolean isPDF() {
        return PDF_MIME.contains(mine);
    }

    public boolean isPPT() {
        return PPT_MIME.contains(mine);
    }

    public boolean isImage() {
        return IMAGE_MIME.contains(mine);
    }

    //是否是能预览的文件
    public boolean isViewByGallery() {
        // True only for image, PPT, PDF and Word types; video, mp3 and "htmlppt" files are
        // excluded. A "gif" file counts, because it is in IMAGE_MIME.
        return isImage() || isPPT() || isPDF() || isDoc();
    }

    public boolean isVideo() {
        return VIDEO_MIME.contains(mine);
    }

    public boolean isMusic() {
        return MUSIC_MIME.contains(mine);
    }

    /**
     * A "gif" file is both isGIF and isImage.
     */
    public boolean isGIF() {
        return GIF_MIME.equals(mine);
    }

    public boolean isHtmlPPT() {
        return ANI_PPT_MIME.contains(mine);
    }

    public boolean isDoc() {
        return DOC_MIME.contains(mine);
    }

    public boolean isHackerForWhiteBoard() {
        return hackerForWhiteBoard;
    }

    public void setHackerForWhiteBoard(boolean hackerForWhiteBoard) {
        this.hackerForWhiteBoard = hackerForWhiteBoard;
    }

    public boolean isUploadCourseware() {
        return uploadCourseware;
    }

    public void setUploadCourseware(boolean uploadCourseware) {
        this.uploadCourseware = uploadCourseware;
    }

    public boolean isHackerForScreenShare() {
        return hackerForScreenShare;
    }

    public void setHackerForScreenShare(boolean hackerForScreenShare) {
        this.hackerForScreenShare = hackerForScreenShare;
    }

}
