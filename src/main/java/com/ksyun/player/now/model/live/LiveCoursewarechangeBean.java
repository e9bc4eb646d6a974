package com.ksyun.player.now.model.live;

/**
 * Payload of the "coursewarechange" socket event: type 0 a file was removed, 1 a file was added.
 */
public class LiveCoursewarechangeBean {

    int type;

    Courseware data;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Courseware getData() {
        return data;
    }

    public void setData(Courseware data) {
        this.data = data;
    }

    /**
     * The file that changed. A removal carries only the id.
     */
    public static class Courseware {

        int id;

        String title;

        String mime;

        String ext;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getMime() {
            return mime;
        }

        public void setMime(String mime) {
            this.mime = mime;
        }

        public String getExt() {
            return ext;
        }

        public void setExt(String ext) {
            this.ext = ext;
        }
    }
}
