/*
 * Wraps a list of users; it starts empty, but the one-argument constructor and setPeers keep
 * whatever list they are given, even null.
 */
package com.bradanex.vvroom.modles;

import java.util.ArrayList;
import java.util.List;

public class VVPeers {
    private List<VVUser> peers = new ArrayList<>();

    public VVPeers() {
    }

    public VVPeers(List<VVUser> peers) {
        this.peers = peers;
    }

    public List<VVUser> getPeers() {
        return peers;
    }

    public void setPeers(List<VVUser> peers) {
        this.peers = peers;
    }
}
