package com.ksyun.player.now.model.live;

/**
 * A member of the live room: memberInfo of "logined", "memberJoin" and "memberLeft", and the
 * entries of memberList.
 */
public class LiveLoginedmemberInfo {

    String memberId;

    String displayName;

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
