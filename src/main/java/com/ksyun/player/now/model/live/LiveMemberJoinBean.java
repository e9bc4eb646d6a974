package com.ksyun.player.now.model.live;

/**
 * Payload of the "memberJoin" socket event: the member who entered the room.
 */
public class LiveMemberJoinBean {

    LiveLoginedmemberInfo memberInfo;

    public LiveLoginedmemberInfo getMemberInfo() {
        return memberInfo;
    }

    public void setMemberInfo(LiveLoginedmemberInfo memberInfo) {
        this.memberInfo = memberInfo;
    }
}
