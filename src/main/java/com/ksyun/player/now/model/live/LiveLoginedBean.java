/*
 * Holds the payload received after login: the room's start state and duration, the auto-play flag,
 * the room number, the local member's info and the member list. The proxy copies the start,
 * duration and auto-play values into its own state and takes the local member id from memberInfo,
 * so memberInfo must be present for login handling to get through.
 */
package com.ksyun.player.now.model.live;

import java.util.List;

public class LiveLoginedBean {

    /**
     * 是否开始课程
     */
    boolean roomStart;

    /**
     * The proxy caches this alongside roomStart and exposes it through its getStartDuration.
     */
    long roomStartDuration;
    /**
     * 是否自动播放
     */
    boolean isAutoPlay;

    int roomNumber;

    LiveLoginedmemberInfo memberInfo;

    List<LiveLoginedmemberInfo> memberList;

    public boolean isRoomStart() {
        return roomStart;
    }

    public void setRoomStart(boolean roomStart) {
        this.roomStart = roomStart;
    }

    public long getRoomStartDuration() {
        return roomStartDuration;
    }

    public void setRoomStartDuration(long roomStartDuration) {
        this.roomStartDuration = roomStartDuration;
    }

    public boolean isAutoPlay() {
        return isAutoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        isAutoPlay = autoPlay;
    }

    public int getRoomNumber() {
        return roomNumber;
    }

    public void setRoomNumber(int roomNumber) {
        this.roomNumber = roomNumber;
    }

    public LiveLoginedmemberInfo getMemberInfo() {
        return memberInfo;
    }

    public void setMemberInfo(LiveLoginedmemberInfo memberInfo) {
        this.memberInfo = memberInfo;
    }

    public List<LiveLoginedmemberInfo> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<LiveLoginedmemberInfo> memberList) {
        this.memberList = memberList;
    }

}
