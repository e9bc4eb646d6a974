package com.ksyun.player.now.model.live;

/**
 * Payload of the "memberLeft" socket event: the member who left the room.
 */
public class LiveMemberleftBean {

    LiveLoginedmemberInfo memberInfo;

    public LiveLoginedmemberInfo getMemberInfo() {
        return memberInfo;
    }

    public void setMemberInfo(LiveLoginedmemberInfo memberInfo) {
        this.memberInfo = memberInfo;
    }
}
