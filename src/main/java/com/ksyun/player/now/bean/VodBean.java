/*
 * Nests a response shape three levels deep: VodBean carries a DataBean and a request id, DataBean
 * carries a return code, a message and a list of DetailBean, and each DetailBean describes one
 * video with an id, a title and lists of cover and play URLs. Every class has only plain getters
 * and setters with no validation, so absent values stay null or zero.
 */
package com.ksyun.player.now.bean;

import java.io.Serializable;
import java.util.List;

public class VodBean {

    private DataBean Data;
    private String RequestId;

    public DataBean getData() {
        return Data;
    }

    public void setData(DataBean Data) {
        this.Data = Data;
    }

    public String getRequestId() {
        return RequestId;
    }

    public void setRequestId(String RequestId) {
        this.RequestId = RequestId;
    }

    public static class DataBean {

        private int RetCode;
        private String RetMsg;
        private List<DetailBean> Detail;

        public int getRetCode() {
            return RetCode;
        }

        public void setRetCode(int RetCode) {
            this.RetCode = RetCode;
        }

        public String getRetMsg() {
            return RetMsg;
        }

        public void setRetMsg(String RetMsg) {
            this.RetMsg = RetMsg;
        }

        /**
         * Returns the stored list itself, so a caller that edits the returned list changes this
         * bean; the URL list getters below behave the same way.
         */
        public List<DetailBean> getDetail() {
            return Detail;
        }

        public void setDetail(List<DetailBean> Detail) {
            this.Detail = Detail;
        }

        /**
         * Only this level implements Serializable, and VodBean and DataBean do not. Serializing a
         * DetailBean also needs the concrete CoverURL and PlayURL lists it holds to be
         * serializable.
         */
        public static class DetailBean implements Serializable{

            private int VideoID;
            private String VideoTitle;
            private List<String> CoverURL;
            private List<String> PlayURL;

            public List<String> getCoverURL() {
                return CoverURL;
            }

            public void setCoverURL(List<String> CoverURL) {
                this.CoverURL = CoverURL;
            }

            public int getVideoID() {
                return VideoID;
            }

            public void setVideoID(int VideoID) {
                this.VideoID = VideoID;
            }

            public List<String> getPlayURL() {
                return PlayURL;
            }

            public void setPlayURL(List<String> PlayURL) {
                this.PlayURL = PlayURL;
            }

            public String getVideoTitle() {
                return VideoTitle;
            }

            public void setVideoTitle(String VideoTitle) {
                this.VideoTitle = VideoTitle;
            }
        }
    }
}
