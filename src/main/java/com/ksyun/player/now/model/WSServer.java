package com.ksyun.player.now.model;

/**
 * The room signalling server given in the login reply (wss {server, port}).
 */
public class WSServer {
    private String server;
    private long port;

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public long getPort() {
        return port;
    }

    public void setPort(long port) {
        this.port = port;
    }
}
