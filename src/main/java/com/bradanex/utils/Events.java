/*
 * Shared string key for the peer-in-content-view event.
 */
package com.bradanex.utils;

public class Events {
    public static final String PEER_IN_CONTENT_VIEW = "bradanex_peer_in_content_view";
}
