package com.ksyun.player.now.model.live;

/**
 * Payload of the "typing" socket event; the proxy takes it as a parameter and reads nothing from it.
 */
public class LiveTypingBean {
}
