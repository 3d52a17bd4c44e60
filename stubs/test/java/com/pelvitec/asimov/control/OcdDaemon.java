// A stand-in for the OC daemon's controller (ocd/occ, a device program): it listens on the control socket and takes the app's packets.
package com.pelvitec.asimov.control;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Listens at the given path (OcInstallState.getOc1OcePath() for the app) and reads the control
 * packets: a 12-byte little-endian header (byte 30, byte type, short, int, int payload length) and
 * its payload. It keeps each packet whole in {@link #packets}. FLO (12) carries the failover
 * action; SHU (4) shuts the controller down, so it stops listening.
 */
public class OcdDaemon implements Runnable {
	public static final int SHU = 4;
	public static final int FLO = 12;

	/** Each packet as received, header and payload. */
	public final List<byte[]> packets = Collections.synchronizedList(new ArrayList<byte[]>());
	/** The last failover action (1 start, 2 stop), or 0. */
	public volatile int failoverAction;
	private final ServerSocketChannel server;
	private final File path;
	private final int alignment;

	/** alignment: the message alignment boundary the daemon was built with. */
	public OcdDaemon(String path, int alignment) throws IOException {
		this.path = new File(path);
		this.alignment = alignment;
		this.path.delete();
		server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
		server.bind(UnixDomainSocketAddress.of(path));
		Thread t = new Thread(this, "ocd-standin");
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void run() {
		try {
			while (server.isOpen()) {
				SocketChannel c = server.accept();
				try {
					read(new DataInputStream(Channels.newInputStream(c)));
				} finally {
					c.close();
				}
			}
		} catch (IOException e) {
			// closed
		}
	}

	private void read(DataInputStream in) throws IOException {
		while (true) {
			byte[] header = new byte[12];
			try {
				in.readFully(header);
			} catch (EOFException e) {
				return;
			}
			if (header[0] != 30) {
				throw new IOException("bad packet start " + header[0]);
			}
			int len = Integer.reverseBytes(java.nio.ByteBuffer.wrap(header, 8, 4).getInt());
			byte[] packet = new byte[12 + len];
			System.arraycopy(header, 0, packet, 0, 12);
			in.readFully(packet, 12, len);
			packets.add(packet);
			if (header[1] == FLO) {
				// The body follows the header padded to the boundary: int 15, then the action byte.
				int body = (12 + alignment - 1) / alignment * alignment;
				if (packet[body] != 15) {
					throw new IOException("bad failover body");
				}
				failoverAction = packet[body + 4];
			} else if (header[1] == SHU) {
				close();
				return;
			}
		}
	}

	public void close() throws IOException {
		server.close();
		path.delete();
	}
}
