// Stand-in for the platform's local (Unix-domain) client sockets, android.net.LocalSocketImpl, which Robolectric leaves without a socket: a Robolectric shadow over the JDK's Unix-domain channels.
package com.pelvitec.asimov.control;

import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Client side only, file-system namespace: connect, the two streams and close. */
@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {
    private SocketChannel channel;

    @Implementation
    protected void create(int sockType) {
    }

    @Implementation
    protected void connect(LocalSocketAddress address, int timeout) throws IOException {
        channel = SocketChannel.open(StandardProtocolFamily.UNIX);
        channel.connect(address(address.getName()));
    }

    /**
     * The socket address of a path. The kernel takes at most 107 bytes of path, less than an app
     * data dir under Robolectric, so a longer one goes through a short link to its directory.
     */
    static UnixDomainSocketAddress address(String path) throws IOException {
        Path p = Paths.get(path);
        if (path.length() > 100) {
            Path dir = Files.createTempDirectory("ls"), link = dir.resolve("d");
            Files.createSymbolicLink(link, p.getParent().toAbsolutePath());
            dir.toFile().deleteOnExit();
            link.toFile().deleteOnExit();
            p = link.resolve(p.getFileName());
        }
        return UnixDomainSocketAddress.of(p);
    }

    private SocketChannel channel() throws IOException {
        if (channel == null) {
            throw new IOException("socket not connected");
        }
        return channel;
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return Channels.newOutputStream(channel());
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return Channels.newInputStream(channel());
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) {
            channel.close();
        }
    }
}
