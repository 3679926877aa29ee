/*
 * Callback contract with three events: a connection was made, a connection was lost, and a
 * response packet arrived; the packet parameter is marked non-null.
 */
package cn.solletor.homemob.homecontrol.socketclient.helper;

import android.support.annotation.NonNull;

import cn.solletor.homemob.homecontrol.socketclient.SocketClient;

/**
 * Receives a SocketClient's events, always on the main thread.
 */
public interface SocketClientDelegate {
    void onConnected(SocketClient client);

    void onDisconnected(SocketClient client);

    void onResponse(SocketClient client, @NonNull SocketResponsePacket responsePacket);
}
