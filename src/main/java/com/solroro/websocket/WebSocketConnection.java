/*
 * Builds a Java-WebSocket client for the URI and starts connecting without waiting. Its open,
 * text-message and close callbacks arrive on the library's thread and are re-posted to the main
 * looper for the handler; errors are not passed on. connect must run before sendTextMessage, and
 * each connect replaces the previous client.
 */
package com.solroro.websocket;

import android.os.Handler;
import android.os.Looper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/** A websocket client (Java-WebSocket) that hands its events to a WebSocketConnectionHandler. */
public class WebSocketConnection {
	private WebSocketClient client;
	private Handler main = new Handler(Looper.getMainLooper());

	/**
	 * A malformed URI throws here, before any connection starts.
	 */
	public void connect(String wsUri, final WebSocketConnectionHandler h) throws Exception {
		client = new WebSocketClient(new URI(wsUri)) {
			public void onOpen(ServerHandshake handshake) {
				main.post(new Runnable() {
					public void run() {
						h.onOpen();
					}
				});
			}

			public void onMessage(final String message) {
				main.post(new Runnable() {
					public void run() {
						h.onTextMessage(message);
					}
				});
			}

			public void onClose(final int code, final String reason, boolean remote) {
				main.post(new Runnable() {
					public void run() {
						h.onClose(code, reason);
					}
				});
			}

			public void onError(Exception ex) {
			}
		};
		// Returns at once; isConnected stays false until the handshake completes and onOpen fires.
		client.connect();
	}

	public boolean isConnected() {
		return client != null && client.isOpen();
	}

	public void disconnect() {
		// With no client yet, disconnect does nothing.
		if (client != null) client.close();
	}

	public void sendTextMessage(String payload) {
		client.send(payload);
	}
}
