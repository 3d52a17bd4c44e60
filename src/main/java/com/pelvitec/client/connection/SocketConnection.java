package com.pelvitec.client.connection;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.client.core.AppContext;
import com.pelvitec.crypto.TaggedLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * Wraps one TCP socket to host and port. open and close are synchronized on this instance, but
 * the stream getters and status checks are not.
 */
public class SocketConnection {

    /** Log. */
    private static final TaggedLogger LOG = TaggedLogger.getInstance(SocketConnection.class);

    /**
     * Hostname of the server
     */
    private String host;

    /**
     * Port of the server
     */
    private int port;

    // Socket's input stream
    private DataInputStream input;

    // Socket's output stream
    private DataOutputStream output;

    // Used socket
    private Socket socket;
    
    // Marks whether fd was protected 
    boolean socketProtected;
    
    /**
     * Creates a socket connection.
     * 
     * @param host Server host
     * @param port Port to connect to
     */
    public SocketConnection(final String host, final int port) {
        this.host = host;
        this.port = port;
        this.socketProtected = false;
    }

    /**
     * @return the output
     */
    public final DataOutputStream getOutput() {
        return output;
    }

    /**
     * @return the input
     */
    public final DataInputStream getInput() {
        return input;
    }

    /**
     * Checks if the socket is connected.
     * 
     * @return <code>true</code> if socket exists and is connected;
     *         <code>false</code> otherwise
     */
    public final boolean isConnected() {
        return (socket != null) && socket.isConnected();
    }

    /**
     * Checks if the socket is bound
     * 
     * @return <code>true</code> if socket exists and is bound
     */
    public final boolean isBound() {
        return (socket != null) && socket.isBound();
    }

    /**
     * Checks if the socket may not send any more data: it is missing, closed,
     * shut down in either direction or not protected.
     * 
     * @return <code>false</code> if socket can still send data
     */
    public final boolean isUnusable() {
        // A socket that OCEngine.protectFD did not protect counts as unusable even while it is
        // connected.
        boolean invalid = (socket == null) || socket.isClosed() || socket.isInputShutdown() || socket.isOutputShutdown() || !socketProtected;
        return invalid;
    }

    /**
     * Checks if address is IPv6
     */
    public final boolean isIpv6() {
        // Needs an open socket. With none, this throws NullPointerException.
        String hostAddress = this.socket.getInetAddress().getHostAddress();
        boolean isIPv6 = org.apache.http.conn.util.InetAddressUtils.isIPv6Address(hostAddress);
        return isIPv6;
    }

    /**
     * Closes a socket.
     */
    public final synchronized void close() {

        // Socket and streams are closed separately, so one failure still lets the others close.
        // All references are then nulled, so isConnected reports false.
        if (socket != null) {

            try {
                if (!socket.isClosed()) {
                    socket.close();
                }
            } catch (IOException e) {
                if (LOG.isInfoEnabled()) LOG.info("Failed to close socket: " + e);
            }
        }

        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                if (LOG.isInfoEnabled()) LOG.info("Failed to close input data stream: " + e);
            }
        }

        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                if (LOG.isInfoEnabled()) LOG.info("Failed to close output data stream: " + e);
            }
        }

        input = null;
        output = null;
        socket = null;
    }

    /**
     * Open the socket.
     */
    public final synchronized void open() throws IOException {

        // Resolves host, then tries each address in preference order and keeps the first socket
        // that connects. A resolution failure is rethrown unchanged.
        int serverPort = this.port;

        // Make sure that any old socket is really closed.
        if (socket != null) {
            if (LOG.isInfoEnabled()) LOG.info("old socket is not closed: " + socket);
            close();
        }

        // ------------------------- X ---------------------------

        // Get all resolved addresses.
        List<InetAddress> addresses = null;
        try {
            InetAddress[] addressList = InetAddress.getAllByName(this.host);
            addresses = new ArrayList<InetAddress>();
            for (InetAddress address : addressList) {
                addresses.add(address);
            }

            SharedPreferences prefs = AppContext.appContext.getSharedPreferences(AppContext.appContext.getPackageName(),
                    Context.MODE_PRIVATE);
            // priority_key records whether the last successful connection used IPv4. It defaults
            // to true, so IPv4 addresses are tried first until a connection says otherwise.
            final boolean prefSetToIpv4 = prefs.getBoolean("priority_key", true);
            // Sort addresses with respect to the network type set
            Collections.sort(addresses, new AddressPriorityComparator(prefSetToIpv4));

            if (LOG.isDebugEnabled()) {
                for (final InetAddress address : addresses) {
                    LOG.debug("Resolved hostname to : " + address);
                }
            }
        } catch (IOException e) {
            // Log error and bail. We cannot connect to a non-existent host.
            if (LOG.isErrorEnabled()) LOG.error("Couldn't resolve hostname:" + host);
            throw e;
        }

        // Try first to open each address until get an open connection.
        IOException savex = null;
        for (InetAddress address : addresses) {
            try {
                // Build server address with IP and port number
                InetSocketAddress sa = new InetSocketAddress(address, serverPort);

                if (LOG.isInfoEnabled()) LOG.info("openConnection:" + sa + " unresolved:" + sa.isUnresolved());

                // A new socket is created for each address tried.
                socket = SocketChannel.open().socket();
                if (socket == null) {
                    // Backing channel was unavailable
                    throw new IOException("socket create fail.");
                }
                // Linger on with a 0 timeout makes close reset the connection at once instead of
                // waiting to flush unsent data.
                socket.setSoLinger(true, 0);

                // The descriptor must be protected before connect. An unprotected socket counts as
                // a failure for this address, and the next address is tried.
                socketProtected = OCEngine.protectFD(socket);
                LOG.info("open() socketProtected: " + socketProtected);
                if (!socketProtected) {
                    throw new IOException(" socket not protected yet.");
                }

                // Each address gets at most 10 seconds to connect.
                socket.connect(sa, 10000);

                if (LOG.isInfoEnabled()) LOG.info("new socket: " + socket);

                // Update the definition of an address type to use later on if
                // not found any specified
                final boolean isIPv4Address = org.apache.http.conn.util.InetAddressUtils.isIPv4Address(address.getHostAddress());

                SharedPreferences prefs = AppContext.appContext.getSharedPreferences(AppContext.appContext.getPackageName(),
                        Context.MODE_PRIVATE);
                // Stores the family that connected so that the next open sorts it first. commit
                // writes synchronously.
                prefs.edit().putBoolean("priority_key", isIPv4Address).commit();
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Priority of network type updated to " + ((isIPv4Address) ? " ipv4" : "ipv6"));
                }

                InputStream sin;
                sin = socket.getInputStream();
                input = new DataInputStream(sin);
                OutputStream sout = socket.getOutputStream();
                output = new DataOutputStream(sout);
                
                socket.setKeepAlive(false);
                // Nagle is off, so small writes are sent at once.
                socket.setTcpNoDelay(true);
                socket.setReceiveBufferSize(8096);
                socket.setSendBufferSize(4096);

                if (socket != null) {
                    try {
                        // Errors while reading socket options for the log are swallowed and never
                        // fail the open.
                        String sp = InetAddressUtils.isIPv4Address(socket.getInetAddress().getHostAddress()) ? "IPV4": "IPV6";

                        if (LOG.isInfoEnabled()) {
                            LOG.info("KEEPALIVE " + socket.getKeepAlive());
                            LOG.info("LINGER " + socket.getSoLinger());
                            LOG.info("SNDBUF " + socket.getSendBufferSize());
                            LOG.info("RCVBUF " + socket.getReceiveBufferSize());
                            LOG.info("DELAY " + socket.getSoTimeout());
                            LOG.info("Protocol stack " + sp);
                            LOG.info("------------------- X ----------------\n");
                        }
                    } catch (Throwable t) {
                        if (LOG.isErrorEnabled()) {
                            LOG.errorWithThrowable("Error getting socket info", t);
                        }
                    }
                }
                
            } catch (IOException x) {
                // Save exception in case all hosts time out.
                if (LOG.isWarnEnabled()) LOG.warn("Couldn't connect to :" + address);
                // Only the most recent failure is kept. A later address that connects still wins.
                close();
                savex = x;
                continue;
            }

            // We stop trying to open addresses once we get a connected socket.
            if (socket != null) {
                break;
            }
        }

        // If all fail, then throw last exception
        if (savex != null && (socket == null || !socket.isConnected())) {
            // A saved failure is raised only if the final socket did not connect. The rethrown
            // exception carries a fixed message, not the original one.
            if (savex instanceof IOException)
                throw new IOException(" Not connecting due to network connection is missing.");
            else
                throw savex;
        }

    }
}
