/*
 * Pairs a byte array with a message string, both fixed at construction, and tests either against a
 * given value.
 */
package cn.solletor.homemob.homecontrol.socketclient.helper;

import java.util.Arrays;

public class SocketResponsePacket {
	final SocketResponsePacket self;
	private final byte[] data;
	private final String message;

	public SocketResponsePacket(byte[] data, String message) {
		this.self = this;
		this.data = data;
		this.message = message;
	}

	public boolean isMatch(String message) {
		// A null stored message never matches, not even a null argument.
		if (getMessage() == null) {
			return false;
		} else {
			return getMessage().equals(message);
		}
	}

	public boolean isMatch(byte[] data) {
		// Compares contents, and is true when both arrays are null.
		return Arrays.equals(getData(), data);
	}

	public byte[] getData() {
		return data;
	}

	public String getMessage() {
		return message;
	}
}
