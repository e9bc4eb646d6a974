/*
 * Carries the member id from a kick event, matched against the local member.
 */
package com.ksyun.player.now.model.live;

public class LiveKickmemberBean {

    String membeId;

    public String getMembeId() {
        return membeId;
    }

    public void setMembeId(String membeId) {
        this.membeId = membeId;
    }
}
