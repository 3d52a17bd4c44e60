/*
 * Sends fixed-format control messages to the OC controller over a Unix domain socket in the
 * filesystem namespace. Callers create a connection, connect, send, and then release it with
 * closeSocket. PacketWriter builds each message as a 12-byte header plus a payload, with zero
 * padding so that the header and the body each end on the configured alignment boundary.
 */
package com.pelvitec.asimov.control;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.pelvitec.client.core.AppContext;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.oc.R;

import java.io.IOException;
import java.io.OutputStream;

public final class ControlConnection
{
	private static final TaggedLogger log = TaggedLogger.getInstance(ControlConnection.class);
	private static final String socketPath = OcInstallState.getOc1OcePath();
	/**
	 * Read from the app resources when the class loads; align only rounds correctly when this is a
	 * power of two.
	 */
	static final int alignmentBoundary =
			AppContext.appContext.getResources().getInteger(R.integer.settings_oc_msg_alignment_boundary);

	private final LocalSocket socket;

	/**
	 * Rounds n up to the next multiple of align: the low bits are cleared and one step is added.
	 * Example: align(12, 8) gives r = 4, then 12 ^ 4 = 8, then 8 + 8 = 16; align(12, 4) returns 12
	 * unchanged.
	 */
	static int align(int n, int align)
	{
		int r = (n & (align-1));
		if (r != 0)
			n = (r ^ n) + align;
		return n;
	}

	public static void closeSocket(ControlConnection ctrlConn)
	{
		if (ctrlConn != null)
		{
			try
			{
				if (ctrlConn.socket != null)
					ctrlConn.socket.close();
				if (TaggedLogger.isDebugEnabled())
					log.debug("Close socket ");
			}
			catch (IOException e)
			{
				if (TaggedLogger.isDebugEnabled())
					log.debug("Failed to close socket: " + e.getMessage());
			}
		}
	}

	public ControlConnection()
	{
		this.socket = new LocalSocket();
	}
	
	/**
	 * Synchronized so that concurrent sends on one connection do not interleave their bytes;
	 * connect must be called first.
	 */
	private synchronized void sendMessage(final MessageType messageType, final byte[] message) throws IOException
	{
		if (TaggedLogger.isInfoEnabled())
			log.info("Sending " + messageType.getDescription() + " message via oc1 connection " + socketPath);

		final OutputStream out = socket.getOutputStream();
		out.write(message);
		out.flush();
	}

	public static ControlConnection create()
	{
		return new ControlConnection();
	}
	
	public final void connect()
			throws IOException
	{
		socket.connect(new LocalSocketAddress(socketPath, LocalSocketAddress.Namespace.FILESYSTEM));
	}
	
	public final void sendShutdown()
			throws IOException
	{
		final PacketWriter out = new PacketWriter(MessageType.SHU);
		// Zero padding after the header brings it up to the boundary. With a boundary of 8, the
		// header declares 4 payload bytes, all zero, for 16 bytes in total.
		int payloadLen = align(12, alignmentBoundary);
		out.writeHeader(payloadLen-12);
		for (int i = 0; i < payloadLen-12; i++)
			out.writeByte(0);

		sendMessage(MessageType.SHU, out.toBytes());
	}

	public final void sendFailover(final ControlAction controlAction)
			throws IOException
	{
		final PacketWriter out = new PacketWriter(MessageType.FLO);
		int payloadLen = align(12, alignmentBoundary);
		// The body is 9 bytes: int 15, one action byte and int 0, then padding up to the boundary.
		// With a boundary of 8, 4 bytes of header padding plus a 16-byte body give a declared
		// payload of 20 and a 32-byte message.
		int paddedPayloadLen = align(9, alignmentBoundary);
		out.writeHeader(payloadLen-12+paddedPayloadLen);
		for (int i = 0; i < payloadLen-12; i++)
			out.writeByte(0);
		out.writeInt(15);
		out.writeByte(controlAction.getCode());
		out.writeInt(0);
		for (int i = 0; i < paddedPayloadLen-9; i++)
			out.writeByte(0);

		sendMessage(MessageType.FLO, out.toBytes());
	}
}
