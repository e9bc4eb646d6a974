/*
 * Holds one chat message as a bean: the sender's user name and the text, set together by the
 * two-argument constructor or one at a time through the setters.
 */
package com.bradanex.vvroom.modles;

public class VVChatMsg {
    private String userName;
    private String text;

    public VVChatMsg() {
    }

    public VVChatMsg(String userName, String text) {
        this.userName = userName;
        this.text = text;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
