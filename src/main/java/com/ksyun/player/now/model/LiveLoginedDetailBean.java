/*
 * Process-wide holder for the current live room's title, playback URL, description, cover and
 * autoplay flag. VVAuthResponse fills these through its setters as a side effect.
 */
package com.ksyun.player.now.model;

public class LiveLoginedDetailBean {

   private static LiveLoginedDetailBean Instance;
   /**
    * Public lock object used by getInstance.
    */
   public static Object object = new Object();
   String liveTitle;
   String playingUrl;
   String detailContent;
   String cover;
   String autoPlay;

    public String getLiveTitle() {
        return liveTitle;
    }

    public void setLiveTitle(String liveTitle) {
        this.liveTitle = liveTitle;
    }

    public String getPlayingUrl() {
        return playingUrl;
    }

    public void setPlayingUrl(String playingUrl) {
        this.playingUrl = playingUrl;
    }

    public String getDetailContent() {
        return detailContent;
    }

    public void setDetailContent(String detailContent) {
        this.detailContent = detailContent;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getAutoPlay() {
        return autoPlay;
    }

    public void setAutoPlay(String autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Checks for null before taking the lock, and checks again inside it. A thread that waited on
     * the lock then reuses the instance the first thread created instead of building a second one.
     */
    public static LiveLoginedDetailBean getInstance(){
        if (Instance == null){
            synchronized (object) {
                if (Instance==null) {
                    Instance = new LiveLoginedDetailBean();
                }
            }
        }
        return Instance;
    }
}
