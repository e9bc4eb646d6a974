/*
 * Declares one callback factory per socket event. Each method returns the socket.io
 * Emitter.Listener to attach for that event. The events cover connecting, connect timeout and
 * error, and disconnecting. They also cover login, chat, typing, members joining, leaving or being
 * kicked, chat being enabled or disabled, courseware changes, and class start and end. Several
 * method names match the event strings kept in LiveBradanex.
 */
package com.ksyun.player.now.model;

import io.socket.emitter.Emitter;

public interface EmitterListener {

	public abstract Emitter.Listener onConnectTimeout();

	public abstract Emitter.Listener onConnect();

	public abstract Emitter.Listener logined();

	public abstract Emitter.Listener coursewarechange();

	public abstract Emitter.Listener chatMessage();

	public abstract Emitter.Listener memberJoin();

	public abstract Emitter.Listener memberLeft();

	public abstract Emitter.Listener kickmember();

	public abstract Emitter.Listener disablechat();

	public abstract Emitter.Listener enablechat();

	public abstract Emitter.Listener classend();

	public abstract Emitter.Listener classbegin();

	public abstract Emitter.Listener typing();

	public abstract Emitter.Listener onDisconnect();

	public abstract Emitter.Listener onConnectError();

}
