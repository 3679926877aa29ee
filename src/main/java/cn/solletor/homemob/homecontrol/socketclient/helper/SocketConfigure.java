/*
 * Fluent holder for a socket client's charset name, packet helper and heart-beat helper. Each
 * setter returns the same instance for chaining, and the two helper setters store the result of
 * the helper's copy() rather than the passed object.
 */
package cn.solletor.homemob.homecontrol.socketclient.helper;

public class SocketConfigure {
	final SocketConfigure self;
	public SocketConfigure() {
		this.self = this;
	}
	private String charsetName;
	private SocketPacketHelper socketPacketHelper;
	private HeartBeatHelper heartBeatHelper;

	public SocketConfigure setCharsetName(String charsetName) {
		this.charsetName = charsetName;
		return self;
	}

	public String getCharsetName() {
		// Defaults to and stores "UTF-8" on read when unset, so setting null also reverts to
		// UTF-8.
		if (charsetName == null) {
			charsetName = "UTF-8";
		}
		return charsetName;
	}

	public SocketConfigure setSocketPacketHelper(SocketPacketHelper socketPacketHelper) {
		// A null helper throws NullPointerException here; both getters return null until set.
		this.socketPacketHelper = socketPacketHelper.copy();
		return self;
	}

	public SocketPacketHelper getSocketPacketHelper() {
		return socketPacketHelper;
	}

	public SocketConfigure setHeartBeatHelper(HeartBeatHelper heartBeatHelper) {
		this.heartBeatHelper = heartBeatHelper.copy();
		return self;
	}

	public HeartBeatHelper getHeartBeatHelper() {
		return heartBeatHelper;
	}
}
