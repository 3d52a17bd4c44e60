// Stand-in for the OC controller's control socket (oc1oce, served by the OC daemon, a device program not in this tree): a Unix-domain server that reads the control packets.
package com.pelvitec.asimov.control;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Listens at the socket path and keeps each packet it is sent as "TYPE" or, for a failover
 * packet, "FLO action" (1 start, 2 stop). Packets: a 12-byte little-endian header (version 30,
 * type, 0, 0, payload length), the header padded to the alignment boundary, then the payload.
 */
public final class ControllerServer implements AutoCloseable {
    public final List<String> packets = Collections.synchronizedList(new ArrayList<String>());
    private final ServerSocketChannel server;
    private final Path path;

    public ControllerServer(String socketPath, int alignmentBoundary) throws IOException {
        path = Paths.get(socketPath);
        Files.deleteIfExists(path);
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(ShadowLocalSocketImpl.address(socketPath));
        final int headerPad = ControlConnection.align(12, alignmentBoundary) - 12;
        Thread t = new Thread(() -> {
            while (server.isOpen()) {
                try (SocketChannel c = server.accept()) {
                    DataInputStream in = new DataInputStream(Channels.newInputStream(c));
                    byte[] header = new byte[12];
                    in.readFully(header);
                    int len = (header[8] & 0xff) | (header[9] & 0xff) << 8 | (header[10] & 0xff) << 16 | (header[11] & 0xff) << 24;
                    byte[] payload = new byte[len];
                    in.readFully(payload);
                    if (header[1] == MessageType.FLO.getCode()) {
                        packets.add("FLO " + payload[headerPad + 4]);
                    } else {
                        packets.add(String.valueOf(header[1]));
                    }
                } catch (IOException e) {
                    // closed, or a short packet: wait for the next connection
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void close() throws IOException {
        server.close();
        Files.deleteIfExists(path);
    }
}
