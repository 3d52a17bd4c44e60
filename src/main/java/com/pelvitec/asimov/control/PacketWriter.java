/*
 * Builds one control message in memory. writeHeader must be called first and records the declared
 * payload length; body bytes follow, and toBytes returns the whole buffer. Multi-byte fields are
 * byte-reversed before DataOutputStream writes them big-endian, so they go out little-endian.
 */
package com.pelvitec.asimov.control;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class PacketWriter
{
	private final ByteArrayOutputStream bout;
	private final DataOutputStream out;
	private final MessageType type;

	private int payloadLength;

	public PacketWriter(MessageType type)
	{
		// This sets only the initial capacity; the buffer grows for longer messages.
		bout = new ByteArrayOutputStream(ControlConnection.align(12, ControlConnection.alignmentBoundary));
		out = new DataOutputStream(bout);
		this.type = type;
	}

	// 12-byte little-endian header, followed by payloadLen bytes
	public final PacketWriter writeHeader(final int payloadLen)
			throws IOException
	{
		payloadLength = payloadLen;

		writeByte(30);
		writeByte(type.getCode());
		out.writeShort(Short.reverseBytes((short)0));
		writeInt(0);
		writeInt(payloadLen);
		return this;
	}

	public final byte[] toBytes()
	{
		final byte[] data = bout.toByteArray();
		// Checked only when assertions are enabled.
		assert data.length == payloadLength + 12;
		return data;
	}

	public final PacketWriter writeByte(final int val)
			throws IOException
	{
		out.writeByte(val);
		return this;
	}

	public final PacketWriter writeInt(final int val)
			throws IOException
	{
		out.writeInt(Integer.reverseBytes(val));
		return this;
	}
}
