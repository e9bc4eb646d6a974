/*
 * Response payload of ServerAPI.checkUpdate, wrapping a VVUpdateInfo under "client".
 */
package com.ksyun.player.now.model;

public class VVUpdateInfoAndroid {
    private VVUpdateInfo client;

    public VVUpdateInfo getClient() {
        return client;
    }

    public void setClient(VVUpdateInfo client) {
        this.client = client;
    }
}
