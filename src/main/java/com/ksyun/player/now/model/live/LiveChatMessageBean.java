/*
 * Chat payload bean: type, message text, and the sender's member id and display name, each a
 * package-private String read and written through public getters and setters.
 */
package com.ksyun.player.now.model.live;

/**
 * Payload of the "chatMessage" socket event, both received and sent; type "txt" marks plain text.
 */
public class LiveChatMessageBean {

    /**
     * Null until set; nothing here checks that it is "txt".
     */
    String type;

    String message;

    String memberId;

    String displayName;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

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
