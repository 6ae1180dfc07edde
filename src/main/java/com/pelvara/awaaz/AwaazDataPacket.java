/*
 * Holds one call datagram: a type, an optional payload, delivery flags, numbering and a send time,
 * plus a destination address and port. Streamer fills it before serializing and reads it after
 * deserializing. The enum pins each type to a fixed integer, so the wire form does not depend on
 * declaration order.
 */
package com.pelvara.awaaz;

/**
 * One datagram between the phones (and to the relay). Serializer turns it into the DataPacket
 * protobuf and back; packetType travels as PacketType.getValue().
 */
public class AwaazDataPacket {

	/**
	 * Both phones must map these numbers the same way, so an existing value must never be
	 * renumbered or reused.
	 */
	public static enum PacketType {
		RELAY_INIT(0), HEARTBEAT(1), RINGING(2), ACCEPT(3), DECLINE(4), NO_ANSWER(5),
		CELLULAR_CALL(6), END(7), ACK(8), VOICE(9), KEY_EXCHANGE(10), ENCRYPTION_ON(11),
		ENCRYPTION_OFF(12), BITRATE_REQUEST(13), BITRATE_UPDATE(14);

		private final int value;

		PacketType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Returns null for a number no type has.
		 */
		public static PacketType fromValue(int value) {
			// Linear scan over values(): 9 gives VOICE, while 15 or -1 gives null.
			for (PacketType t : values()) {
				if (t.value == value)
					return t;
			}
			return null;
		}
	}

	/**
	 * These four fields have no setters, so code in this package assigns them directly; the
	 * no-argument constructor leaves packetType null.
	 */
	PacketType packetType;
	byte[] data;
	String destinationIP;
	int destinationPort;
	private boolean encrypted;
	private int packetNumber;
	private boolean requiresAck;
	/**
	 * Streamer overwrites this with System.currentTimeMillis() on every send.
	 */
	private long timestamp;
	private int voicePacketNumber;

	public AwaazDataPacket() {
	}

	public AwaazDataPacket(PacketType packetType) {
		this.packetType = packetType;
	}

	/* Sets the payload. */
	public void write(byte[] data) {
		// Only the array reference is stored, so later changes to the caller's array show up in
		// the packet.
		this.data = data;
	}

	public PacketType getType() {
		return packetType;
	}

	public byte[] getData() {
		return data;
	}

	public String getDestinationIP() {
		return destinationIP;
	}

	public int getDestinationPort() {
		return destinationPort;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public int getPacketNumber() {
		return packetNumber;
	}

	public void setPacketNumber(int packetNumber) {
		this.packetNumber = packetNumber;
	}

	public boolean isRequiresAck() {
		return requiresAck;
	}

	public void setRequiresAck(boolean requiresAck) {
		this.requiresAck = requiresAck;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getVoicePacketNumber() {
		return voicePacketNumber;
	}

	public void setVoicePacketNumber(int voicePacketNumber) {
		this.voicePacketNumber = voicePacketNumber;
	}
}
