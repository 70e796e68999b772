/*
 * Gives no-op defaults, so a subclass overrides only the events it uses.
 */
package com.solroro.websocket;

/** The callbacks of a WebSocketConnection, called on the main thread. */
public class WebSocketConnectionHandler {
	public void onOpen() {
	}

	public void onClose(int code, String reason) {
	}

	public void onTextMessage(String payload) {
	}
}
