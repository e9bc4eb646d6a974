/*
 * Chat list entry that also represents "member joined" and "member left" notices. It extends
 * VVChatMsg with a type tag and the joining or leaving member's name.
 */
package com.ksyun.player.now.model;

import com.bradanex.vvroom.modles.VVChatMsg;

public class LiveChatMsg extends VVChatMsg {
    private static final String JOIN ="加入了房间";
    private static final String LEFT= "离开了房间";
    String memberJoin;
    String memberLeft;
    String mumberText;
    String type;
    /**
     * Set separately by callers; getMumberText does not read or update it.
     */
    boolean isHaveMumberText;

    public  boolean isHaveMumberText() {
        return isHaveMumberText;
    }

    public void setHaveMumberText(boolean haveMumberText) {
        isHaveMumberText = haveMumberText;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }



    public LiveChatMsg(String whoMsg, String msg) {
        super(whoMsg, msg);
    }
    public LiveChatMsg(){

    };

    private String getMemberJoin() {
        return memberJoin;
    }

    public void setMemberJoin(String memberJoin) {
        this.memberJoin = memberJoin;
    }

    private String getMemberLeft() {
        return memberLeft;
    }

    public void setMemberLeft(String memberLeft) {
        this.memberLeft = memberLeft;
    }

    /**
     * Recomputes the notice text on every call, with join taking precedence over left. For
     * example, memberJoin "user1" yields "user1加入了房间". Otherwise memberLeft "user1" yields
     * "user1离开了房间". If neither is set the result is null. The result is also stored in mumberText.
     */
    public String getMumberText() {
        if (memberJoin != null){
            mumberText =  memberJoin+JOIN;
        }else if(memberLeft !=null){
            mumberText = memberLeft+LEFT;
        }else{
            mumberText = null;
        }
        return mumberText;
    }
}
