/*
 * Callback contract for a SocketClient: onResponse gets the client with a non-null response
 * packet, and onHeartBeat gets only the client. The nested class implements both as no-ops so
 * callers can override just one.
 */
package cn.solletor.homemob.homecontrol.socketclient.helper;

import android.support.annotation.NonNull;

import cn.solletor.homemob.homecontrol.socketclient.SocketClient;

public interface SocketClientReceiveDelegate {
	void onResponse(SocketClient socketClient, @NonNull SocketResponsePacket socketResponsePacket);
	void onHeartBeat(SocketClient client);
	class SimpleSocketClientReceiveDelegate implements SocketClientReceiveDelegate {

		@Override
		public void onResponse(SocketClient socketClient, @NonNull SocketResponsePacket socketResponsePacket) {

		}

		@Override
		public void onHeartBeat(SocketClient client) {

		}
	}
}
