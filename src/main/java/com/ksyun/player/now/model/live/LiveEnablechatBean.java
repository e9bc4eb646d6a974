package com.ksyun.player.now.model.live;

import java.util.List;

/**
 * Payload of the "enablechat" socket event: type 0 applies to everyone, type 1 only to the member
 * ids listed in users.
 */
public class LiveEnablechatBean {

    int type;

    List<String> users;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<String> getUsers() {
        return users;
    }

    public void setUsers(List<String> users) {
        this.users = users;
    }
}
