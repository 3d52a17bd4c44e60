// A stand-in for the native half of android.net.LocalSocket, which Robolectric lacks: the JVM's own Unix-domain socket.
package com.pelvitec.asimov.control;

import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.OutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;

/**
 * Registered in src/test/resources/robolectric.properties. A FILESYSTEM-namespace address is a
 * path, as on the device, so a client connects to whatever listens at that path on this host.
 */
@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {
	private SocketChannel channel;

	/** The socket is made when it connects. */
	@Implementation
	protected void create(int sockType) {
	}

	@Implementation
	protected void connect(LocalSocketAddress address, int timeout) throws IOException {
		channel = SocketChannel.open(UnixDomainSocketAddress.of(address.getName()));
	}

	@Implementation
	protected OutputStream getOutputStream() throws IOException {
		if (channel == null) {
			throw new IOException("socket not connected");
		}
		return Channels.newOutputStream(channel);
	}

	@Implementation
	protected void close() throws IOException {
		if (channel != null) {
			channel.close();
		}
	}
}
