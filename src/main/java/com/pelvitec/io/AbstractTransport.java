package com.pelvitec.io;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelvitec.asimov.ocengine.receivers.NetworkType;
import com.pelvitec.client.core.AppContext;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.telemetry.ProtocolType;
import com.pelvitec.util.Done;
import com.pelvitec.util.IntKeyedMap;
import com.pelvitec.util.ObjectSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Multiplexed service transport over one stream pair.
 * <p>
 * Frames are {@link TransportHeader}s read by a {@link PacketDecoder}. The payload of a data frame
 * (opcode 0) is a service envelope:
 * <pre>
 *   byte  kind        0 data, 1 request, 2 response
 *   short service     content id (1..4 provisioning, 7 downloader, 288 poll, 297 configuration)
 *   short command
 *   short sequence    own id of data and requests; a response carries the id of its request
 *   byte  flags       bit 0: the sender wants an ACK
 *   byte  count       then count protocol ids (short), outermost wrapper first
 *   body              the rest, wrapped by those protocols (deflate, AES, HMAC)
 * </pre>
 * An ACK frame (opcode 1) carries the short sequence it acknowledges, a NACK (opcode 2) the
 * sequence and a reason byte. A keep-alive is the bare short 0xDADA in both directions.
 * <p>
 * The wrappers of a frame are the schemes agreed with its peer (the endpoint info of the
 * connection), applied with the peer's shared key; without endpoint info a frame goes plain, and
 * the unauthenticated service 1 always goes plain. Bodies of IntKeyedMap messages are encoded by
 * ObjectSerializer.
 * <p>
 * Provisioning messages without an explicit service: requests and data of the unauthenticated
 * service 1 (challenge response = data command 2), and the profile update = data 3/3.
 */
public abstract class AbstractTransport implements TransportListener, TickListener {

    protected final TaggedLogger log = TaggedLogger.getInstance(getClass());

    public static final byte KIND_DATA = 0;
    public static final byte KIND_REQUEST = 1;
    public static final byte KIND_RESPONSE = 2;

    public static final byte OPCODE_DATA = 0;
    public static final byte OPCODE_ACK = 1;
    public static final byte OPCODE_NACK = 2;

    /** service of the unauthenticated registration messages */
    public static final short SERVICE_UNAUTHENTICATED = 1;
    /** service of the provisioning messages between endpoints */
    public static final short SERVICE_PROVISIONING = 3;
    public static final short CMD_CHALLENGE_RESPONSE = 2;
    public static final short CMD_UPDATE_PROFILE = 3;

    /** time to wait for the ACK of a send */
    static final long ACK_TIMEOUT = 30000L;
    /** time to wait for the response of an acknowledged request */
    static final long RESPONSE_TIMEOUT = 120000L;

    private static final byte FLAG_ACK_WANTED = 1;

    /** set when the link is closed on purpose, so that the read error that follows is expected */
    protected volatile boolean closedOnPurpose = false;

    private final TransportConnection connection;
    private final PacketDecoder decoder = new PacketDecoder();
    private final Map<Short, StreamFactory> factories = new HashMap<Short, StreamFactory>();
    private final Map<Short, List<Integer>> commands = new HashMap<Short, List<Integer>>();
    private final Map<Short, Short> maxVersions = new HashMap<Short, Short>();
    private final Map<Short, PendingSend> pending = new HashMap<Short, PendingSend>();
    private final List<Lifecycle> keepAliveListeners = new CopyOnWriteArrayList<Lifecycle>();
    /** ids of received data and requests, so that a resent one is acknowledged but not handled twice */
    private volatile SubscriptionRegistry seen = new SubscriptionRegistry(0L);
    private final Object writeLock = new Object();

    private volatile DataOutputStream out;
    private volatile DataInputStream in;
    private volatile FrameSink frameSink;
    private volatile ProtocolType protocol;
    private volatile long lastActivityTime = System.currentTimeMillis();
    private volatile long lastReceiveTime = System.currentTimeMillis();
    /** seconds after which an idle link counts as logically closed; 0 = never */
    private volatile long logicalClosedTimeout = 0;
    private boolean inbound;
    private boolean outbound;
    private boolean control;

    protected AbstractTransport(TransportConnection connection) {
        this.connection = connection;
        decoder.setListener(this);
    }

    // ------------------------------------------------------------------ overridables

    protected abstract Done handleIoException(IOException e);

    public abstract InputStream wrapInput(short protocol, byte[] key, InputStream in);

    public abstract OutputStream wrapOutput(short protocol, byte[] key, OutputStream out);

    // ------------------------------------------------------------------ link

    public final TransportConnection getConnection() {
        return connection;
    }

    /** Enables the dispatch of incoming data and requests. */
    public final void prepareInbound() {
        inbound = true;
    }

    /** Enables sending. */
    public final void prepareOutbound() {
        outbound = true;
    }

    /** Enables ACK, NACK and keep-alive handling. */
    public final void prepareControl() {
        control = true;
    }

    public final void addKeepAliveListener(Lifecycle listener) {
        keepAliveListeners.add(listener);
    }

    public final void setFrameSink(FrameSink sink) {
        frameSink = sink;
    }

    public final void setStreams(DataOutputStream os, DataInputStream is) {
        synchronized (writeLock) {
            out = os;
            in = is;
        }
        // the peer numbers its frames anew on each connection
        seen = new SubscriptionRegistry(0L);
        long now = System.currentTimeMillis();
        lastActivityTime = now;
        lastReceiveTime = now;
    }

    /**
     * Called with true when the connection is torn down on purpose and with false when a new one
     * is opened: a read error after a purposeful close is expected and only logged.
     */
    public final void setReady(boolean closing) {
        closedOnPurpose = closing;
    }

    public final void setProtocol(ProtocolType type) {
        protocol = type;
    }

    /**
     * @return the network the link runs over, IF_UNKNOWN without a link
     */
    public final NetworkType getNetworkType() {
        if (out == null || AppContext.appContext == null) {
            return NetworkType.IF_UNKNOWN;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) AppContext.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
            if (ni != null) {
                if (ni.getType() == ConnectivityManager.TYPE_WIFI) return NetworkType.IF_WIFI;
                if (ni.getType() == ConnectivityManager.TYPE_MOBILE) return NetworkType.IF_MOBILE;
            }
        } catch (Exception e) {
            if (TaggedLogger.isDebugEnabled()) log.debug("network type unknown: " + e);
        }
        return NetworkType.IF_UNKNOWN;
    }

    public final long getLastActivityTime() {
        return lastActivityTime;
    }

    public final long getLastReceiveTime() {
        return lastReceiveTime;
    }

    /**
     * Sets the logically-closed timeout (seconds): a link idle for longer counts as inactive.
     */
    @Override
    public final void onTick(long timeout) {
        logicalClosedTimeout = timeout;
    }

    public final boolean isTimeoutEnabled() {
        return ACK_TIMEOUT > 0;
    }

    public final boolean isInactivityTimedOut() {
        long timeout = logicalClosedTimeout;
        return timeout > 0 && System.currentTimeMillis() - lastActivityTime > timeout * 1000L;
    }

    /**
     * Sweeps the pending sends: a send without ACK in time fails (and when nothing at all came in
     * since it was written, the keep-alive listeners are reset, which ends the link), a request
     * without response in time is dropped.
     *
     * @return true while sends are still pending, so that the check goes on
     */
    public final boolean isTransportTimedOut() {
        List<PendingSend> expired = new ArrayList<PendingSend>();
        boolean remaining;
        synchronized (pending) {
            for (Iterator<PendingSend> it = pending.values().iterator(); it.hasNext();) {
                PendingSend p = it.next();
                if (p.isExpired(ACK_TIMEOUT, RESPONSE_TIMEOUT)) {
                    it.remove();
                    expired.add(p);
                }
            }
            remaining = !pending.isEmpty();
        }
        boolean linkDead = false;
        for (PendingSend p : expired) {
            PacketListener l = p.getHandler();
            if (!p.getHeader().isAckNeeded()) {
                // acknowledged earlier, the response did not come
                if (TaggedLogger.isDebugEnabled()) log.debug("no response for request " + p.getSequence());
                continue;
            }
            if (TaggedLogger.isInfoEnabled()) log.info("send " + p.getSequence() + " to " + p.getAddress() + " timed out");
            if (lastReceiveTime < p.getCreatedMillis()) {
                linkDead = true;
            }
            if (l != null) {
                l.fail(p.getAddress(), p.getPayload());
            }
        }
        if (linkDead) {
            for (Lifecycle l : keepAliveListeners) {
                l.reset();
            }
        }
        return remaining;
    }

    /**
     * Sends a keep-alive.
     *
     * @return OK when it was written
     */
    public final Done getStatus() {
        DataOutputStream os = out;
        if (os == null) {
            return Done.FAILED;
        }
        try {
            synchronized (writeLock) {
                os.writeShort(PacketDecoder.TRANSPORT_KEEP_ALIVE_MAGIC);
                os.flush();
            }
            lastActivityTime = System.currentTimeMillis();
            FrameSink sink = frameSink;
            if (sink != null) sink.onAck((byte) 0);
            return Done.OK;
        } catch (IOException e) {
            if (TaggedLogger.isWarnEnabled()) log.warn("keep-alive not sent: " + e);
            return Done.FAILED;
        }
    }

    public final void startReceiving() {
        decoder.reset();
    }

    /**
     * Reads and dispatches frames until the stream fails.
     */
    public final Done receive() {
        DataInputStream is = in;
        if (is == null) {
            return Done.FAILED;
        }
        try {
            decoder.readFrom(is);
            return Done.OK;
        } catch (IOException e) {
            return handleIoException(e);
        }
    }

    public final void stopReceiving() {
        decoder.reset();
    }

    /**
     * Drops the streams; the pending sends fail.
     */
    protected final void closeLink() {
        closedOnPurpose = true;
        synchronized (writeLock) {
            out = null;
            in = null;
        }
    }

    /**
     * Fails every pending send.
     */
    protected final void stopThreads() {
        List<PendingSend> all;
        synchronized (pending) {
            all = new ArrayList<PendingSend>(pending.values());
            pending.clear();
        }
        for (PendingSend p : all) {
            PacketListener l = p.getHandler();
            if (l != null && p.getHeader().isAckNeeded()) {
                l.fail(p.getAddress(), p.getPayload());
            }
        }
    }

    /**
     * Called when stored endpoint keys changed. Every frame reads the endpoint info of its peer
     * from the connection, so nothing is cached here that could go stale.
     */
    public final void invalidateEndpoints() {
        if (TaggedLogger.isDebugEnabled()) log.debug("endpoint keys changed");
    }

    // ------------------------------------------------------------------ registration

    public final void registerStreamFactory(short service, StreamFactory factory) {
        synchronized (factories) {
            factories.put(Short.valueOf(service), factory);
        }
    }

    /**
     * Records a command the relay may push on the service; -1 stands for every command.
     */
    public final void registerCommand(short service, int command) {
        synchronized (commands) {
            List<Integer> list = commands.get(Short.valueOf(service));
            if (list == null) {
                list = new ArrayList<Integer>();
                commands.put(Short.valueOf(service), list);
            }
            list.add(Integer.valueOf(command));
        }
    }

    /**
     * Highest command (protocol version) accepted on the service; higher ones are answered with
     * NACK 28.
     */
    public final void setMaxVersion(short service, short version) {
        synchronized (maxVersions) {
            maxVersions.put(Short.valueOf(service), Short.valueOf(version));
        }
    }

    // ------------------------------------------------------------------ sending

    /** Request of the unauthenticated service 1. */
    public final Done sendRequest(byte instance, PacketAddress destination, short command, IntKeyedMap body,
            PacketListener listener, Object context, byte radioAware) {
        return sendMap(KIND_REQUEST, instance, destination, SERVICE_UNAUTHENTICATED, command, (short) 0, body,
                listener, context, radioAware, null);
    }

    /** Request of any service with an IntKeyedMap body. */
    public final Done sendCommand(byte instance, PacketAddress destination, short service, short command,
            IntKeyedMap body, PacketListener listener, Object context, byte radioAware) {
        return sendMap(KIND_REQUEST, instance, destination, service, command, (short) 0, body, listener, context,
                radioAware, null);
    }

    /** Request of any service with an encoded body. */
    public final Done sendRequest(byte instance, PacketAddress destination, short service, short command,
            byte[] body, PacketListener listener, Object context, byte radioAware) {
        return sendFrame(KIND_REQUEST, instance, destination, service, command, (short) 0, body, listener, context,
                radioAware, null);
    }

    /** Unacknowledged challenge response (data 1/2). */
    public final Done sendMessage(PacketAddress destination, IntKeyedMap body, byte radioAware) {
        return sendMap(KIND_DATA, (byte) 0, destination, SERVICE_UNAUTHENTICATED, CMD_CHALLENGE_RESPONSE, (short) 0,
                body, null, null, radioAware, null);
    }

    /** Acknowledged profile update (data 3/3). */
    public final Done sendWithCallback(PacketAddress destination, IntKeyedMap body, PacketListener listener,
            Object context, byte radioAware) {
        return sendMap(KIND_DATA, (byte) 0, destination, SERVICE_PROVISIONING, CMD_UPDATE_PROFILE, (short) 0, body,
                listener, context, radioAware, null);
    }

    /**
     * Response with a body to the request of the given context.
     *
     * @param ackWanted whether the peer is to acknowledge the response
     * @param peer      endpoint info whose key and schemes wrap the response; null for the stored one
     */
    public final Done sendReply(byte instance, PacketAddress destination, short command, IntKeyedMap body,
            Object context, boolean ackWanted, EndpointInfo peer) {
        if (!(context instanceof InboundContext)) {
            if (TaggedLogger.isWarnEnabled()) log.warn("reply without request context: " + context);
            return Done.FAILED;
        }
        InboundContext ctx = (InboundContext) context;
        return sendMap(KIND_RESPONSE, instance, destination, ctx.service, command, ctx.sequence, body,
                null, Boolean.valueOf(ackWanted), (byte) 0, peer);
    }

    /**
     * Bodiless answer to incoming data or a request: an ACK when positive, else a NACK with the
     * code.
     */
    public final Done sendReply(byte instance, Object context, boolean positive, byte code) {
        if (positive) {
            return sendAck(instance, context);
        }
        if (!(context instanceof InboundContext)) {
            return Done.FAILED;
        }
        InboundContext ctx = (InboundContext) context;
        return writeControl(OPCODE_NACK, instance, ctx.source, ctx.sequence, code, true);
    }

    /** ACK of incoming data or a request. */
    public final Done sendAck(byte instance, Object context) {
        if (!(context instanceof InboundContext)) {
            return Done.FAILED;
        }
        InboundContext ctx = (InboundContext) context;
        if (!ctx.ackWanted) {
            return Done.OK;
        }
        return writeControl(OPCODE_ACK, instance, ctx.source, ctx.sequence, (byte) 0, false);
    }

    private Done sendMap(byte kind, byte instance, PacketAddress destination, short service, short command,
            short sequence, IntKeyedMap body, PacketListener listener, Object context, byte radioAware,
            EndpointInfo peer) {
        byte[] data;
        try {
            data = ObjectSerializer.serialize(body);
        } catch (IOException e) {
            if (TaggedLogger.isErrorEnabled()) log.errorWithThrowable("cannot encode body", e);
            return Done.FAILED;
        }
        return sendFrame(kind, instance, destination, service, command, sequence, data, listener, context,
                radioAware, peer);
    }

    private Done sendFrame(byte kind, byte instance, PacketAddress destination, short service, short command,
            short sequence, byte[] body, PacketListener listener, Object context, byte radioAware,
            EndpointInfo peer) {
        if (!outbound) {
            return Done.NOT_SUPPORTED;
        }
        if (out == null) {
            if (TaggedLogger.isInfoEnabled()) log.info("not connected, send " + service + "/" + command + " dropped");
            return Done.FAILED;
        }
        if (kind != KIND_RESPONSE) {
            sequence = connection.getProtocolVersion();
        }
        if (peer == null && service != SERVICE_UNAUTHENTICATED) {
            peer = connection.getEndpointInfo(instance, destination);
        }
        List<Short> schemes = schemesOf(peer);
        byte[] key = peer == null ? null : peer.getPublicKey();
        // a response asks for an ACK when its context says so; nothing waits for that ACK
        boolean ackWanted = kind == KIND_RESPONSE ? Boolean.TRUE.equals(context) : listener != null;

        byte[] payload;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(body.length + 32);
            DataOutputStream env = new DataOutputStream(bytes);
            env.writeByte(kind);
            env.writeShort(service);
            env.writeShort(command);
            env.writeShort(sequence);
            env.writeByte(ackWanted ? FLAG_ACK_WANTED : 0);
            env.writeByte(schemes.size());
            for (Short s : schemes) {
                env.writeShort(s.shortValue());
            }
            env.flush();
            OutputStream os = bytes;
            for (Short s : schemes) {
                os = wrapOutput(s.shortValue(), key, os);
                if (os == null) {
                    throw new IOException("no output wrapper for protocol " + s);
                }
            }
            os.write(body);
            if (os instanceof IoAction) {
                ((IoAction) os).execute();
            }
            os.flush();
            payload = bytes.toByteArray();
        } catch (IOException e) {
            if (TaggedLogger.isErrorEnabled()) log.errorWithThrowable("cannot wrap frame", e);
            return Done.FAILED;
        }

        PacketAddress source = connection.getAddress();
        if (source == null) {
            source = new PacketAddress();
        }
        TransportHeader header = new TransportHeader(OPCODE_DATA, 0, new PacketAddress(source, instance),
                destination, connection.getRelayHint(destination));
        header.setPacketSize(header.getHeaderSize() + payload.length);
        header.setAckNeeded(ackWanted);

        PendingSend p = null;
        if (kind != KIND_RESPONSE && (listener != null || kind == KIND_REQUEST)) {
            p = new PendingSend(listener, context, destination, sequence, kind == KIND_REQUEST, radioAware,
                    (short) 0, header, (byte) 0);
            synchronized (pending) {
                pending.put(Short.valueOf(sequence), p);
            }
        }
        try {
            writeFrame(header, payload);
        } catch (IOException e) {
            if (p != null) {
                synchronized (pending) {
                    pending.remove(Short.valueOf(sequence));
                }
            }
            return handleIoException(e);
        }
        FrameSink sink = frameSink;
        if (sink != null) {
            sink.onFrameFlagged(System.currentTimeMillis(), header, service, command, context, 0, (byte) 0,
                    radioAware);
        }
        if (p != null) {
            for (Lifecycle l : keepAliveListeners) {
                l.start();
            }
        }
        return Done.OK;
    }

    private static List<Short> schemesOf(EndpointInfo peer) {
        List<Short> schemes = new ArrayList<Short>();
        if (peer == null || peer.getCertificates() == null) {
            return schemes;
        }
        for (Object o : peer.getCertificates()) {
            if (o instanceof Short) {
                short s = ((Short) o).shortValue();
                // ciphers need the shared key
                if (s != TransportHeader.DEFLATE_PROTOCOL && peer.getPublicKey() == null) {
                    continue;
                }
                schemes.add(Short.valueOf(s));
            }
        }
        // outermost first: MAC, then cipher, then compression
        Collections.sort(schemes, Collections.reverseOrder());
        return schemes;
    }

    private Done writeControl(byte opcode, byte instance, PacketAddress destination, short sequence, byte code,
            boolean withCode) {
        if (!control) {
            return Done.NOT_SUPPORTED;
        }
        PacketAddress source = connection.getAddress();
        if (source == null) {
            source = new PacketAddress();
        }
        byte[] payload = withCode ? new byte[] { (byte) (sequence >> 8), (byte) sequence, code }
                : new byte[] { (byte) (sequence >> 8), (byte) sequence };
        TransportHeader header = new TransportHeader(opcode, 0, new PacketAddress(source, instance), destination,
                connection.getRelayHint(destination));
        header.setPacketSize(header.getHeaderSize() + payload.length);
        try {
            writeFrame(header, payload);
        } catch (IOException e) {
            return handleIoException(e);
        }
        FrameSink sink = frameSink;
        if (sink != null) {
            sink.onFrameFlagged(System.currentTimeMillis(), header, (short) 0, (short) 0, null, code, (byte) 0,
                    (byte) 0);
        }
        return Done.OK;
    }

    private void writeFrame(TransportHeader header, byte[] payload) throws IOException {
        synchronized (writeLock) {
            DataOutputStream os = out;
            if (os == null) {
                throw new IOException("link closed");
            }
            header.writeTo(os);
            os.write(payload);
            os.flush();
        }
        lastActivityTime = System.currentTimeMillis();
    }

    /**
     * Writes a packet as it is, with the given header; a non-zero pass-through value travels as
     * the optional header attribute 0.
     */
    protected final void writePacket(TransportHeader header, short passThroughFlags, short unused,
            DataInputStream rawData) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = rawData.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
            if (passThroughFlags != 0) {
                VarintHeader attributes = new VarintHeader();
                attributes.prependValue(passThroughFlags);
                header.setOptionalAttributes(attributes);
            }
            byte[] payload = bytes.toByteArray();
            header.setPacketSize(header.getHeaderSize() + payload.length);
            writeFrame(header, payload);
        } catch (IOException e) {
            handleIoException(e);
        }
    }

    // ------------------------------------------------------------------ receiving

    @Override
    public void onFrameStart() {
        lastReceiveTime = System.currentTimeMillis();
        lastActivityTime = lastReceiveTime;
    }

    @Override
    public void onHeader(TransportHeader h) {
    }

    @Override
    public void onKeepAlive() {
        lastReceiveTime = System.currentTimeMillis();
        FrameSink sink = frameSink;
        if (sink != null) sink.onSignal((byte) 0);
    }

    @Override
    public void onPayload(TransportHeader h, DataInputStream payloadIn) {
        try {
            switch (h.getOpcode()) {
            case OPCODE_DATA:
                onData(h, payloadIn);
                break;
            case OPCODE_ACK:
            case OPCODE_NACK:
                if (control) {
                    onAckOrNack(h, payloadIn);
                }
                break;
            default:
                if (TaggedLogger.isDebugEnabled()) log.debug("ignoring " + h.getOpcodeName() + " frame");
                break;
            }
        } catch (IOException e) {
            if (TaggedLogger.isWarnEnabled()) log.warn("bad frame from " + h.getSource() + ": " + e);
        } catch (RuntimeException e) {
            if (TaggedLogger.isErrorEnabled()) log.errorWithThrowable("frame handling failed", e);
        }
    }

    private void onAckOrNack(TransportHeader h, DataInputStream payloadIn) throws IOException {
        short sequence = payloadIn.readShort();
        PendingSend p;
        synchronized (pending) {
            p = pending.get(Short.valueOf(sequence));
            if (p != null && (h.getOpcode() == OPCODE_NACK || !p.isReliable())) {
                pending.remove(Short.valueOf(sequence));
            }
        }
        FrameSink sink = frameSink;
        if (sink != null) {
            sink.onFrame(System.currentTimeMillis(), h, (short) 0, (short) 0, p == null ? null : p.getPayload(), 0,
                    (byte) 0);
        }
        if (p == null || !p.getHeader().isAckNeeded()) {
            return;
        }
        p.getHeader().setAckNeeded(false);
        p.markAcknowledged();
        p.touch();
        PacketListener l = p.getHandler();
        if (h.getOpcode() == OPCODE_NACK) {
            byte reason = payloadIn.available() > 0 ? payloadIn.readByte() : 0;
            if (l != null) l.deliver(p.getAddress(), p.getPayload(), reason);
        } else {
            if (l != null) l.deliver(p.getAddress(), p.getPayload());
        }
        for (Lifecycle lc : keepAliveListeners) {
            lc.stop();
        }
    }

    private void onData(TransportHeader h, DataInputStream env) throws IOException {
        byte kind = env.readByte();
        short service = env.readShort();
        short command = env.readShort();
        short sequence = env.readShort();
        byte flags = env.readByte();
        int count = env.readUnsignedByte();
        short[] schemes = new short[count];
        for (int i = 0; i < count; i++) {
            schemes[i] = env.readShort();
        }
        boolean ackWanted = (flags & FLAG_ACK_WANTED) != 0;
        h.setAckNeeded(ackWanted);

        Object context;
        if (kind == KIND_RESPONSE) {
            PendingSend p;
            synchronized (pending) {
                p = pending.remove(Short.valueOf(sequence));
            }
            context = p == null ? null : p.getPayload();
            if (p != null && p.getHeader().isAckNeeded()) {
                // answered before acknowledged
                p.getHeader().setAckNeeded(false);
                if (p.getHandler() != null) p.getHandler().deliver(p.getAddress(), p.getPayload());
            }
            if (ackWanted) {
                writeControl(OPCODE_ACK, h.getDestination().getLowByte(), h.getSource(), sequence, (byte) 0, false);
            }
        } else {
            context = new InboundContext(h.getSource(), service, command, sequence, ackWanted);
        }

        FrameSink sink = frameSink;
        if (sink != null) {
            sink.onFrame(System.currentTimeMillis(), h, service, command, context, 0, (byte) 0);
        }

        if (kind != KIND_RESPONSE) {
            if (!inbound) {
                return;
            }
            Short max;
            synchronized (maxVersions) {
                max = maxVersions.get(Short.valueOf(service));
            }
            if (max != null && command > max.shortValue()) {
                sendReply(h.getDestination().getLowByte(), context, false, (byte) 28);
                return;
            }
            if (ackWanted && seen.contains(sequence)) {
                // resent after a lost ACK: acknowledge again, handle once
                sendAck(h.getDestination().getLowByte(), context);
                return;
            }
            if (ackWanted) {
                seen.add(sequence);
            }
        }

        StreamFactory factory;
        synchronized (factories) {
            factory = factories.get(Short.valueOf(service));
        }
        if (factory == null) {
            if (TaggedLogger.isWarnEnabled()) log.warn("no handler for service " + service + ", command " + command);
            if (kind != KIND_RESPONSE) {
                sendReply(h.getDestination().getLowByte(), context, false, (byte) 28);
            }
            return;
        }

        EndpointInfo peer = service == SERVICE_UNAUTHENTICATED ? null
                : connection.getEndpointInfo(h.getDestination().getLowByte(), h.getSource());
        byte[] key = peer == null ? null : peer.getPublicKey();
        if (count == 0 && !schemesOf(peer).isEmpty()) {
            throw new IOException("service " + service + " frame without the agreed protocols");
        }
        InputStream body = env;
        for (int i = 0; i < count; i++) {
            body = wrapInput(schemes[i], key, body);
            if (body == null) {
                throw new IOException("cannot unwrap protocol " + schemes[i]);
            }
        }
        // the body is read completely before it is handed on, so that a bad MAC or cipher is seen here
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = body.read(buf)) > 0) {
            plain.write(buf, 0, n);
        }
        if (body instanceof IoAction) {
            ((IoAction) body).execute();
        }
        InputStream data = new ByteArrayInputStream(plain.toByteArray());

        Done result;
        switch (kind) {
        case KIND_REQUEST:
            result = factory.onRequestReceived(context, h, service, command, data);
            break;
        case KIND_RESPONSE:
            result = factory.onResponseReceived(context, h, service, command, data);
            break;
        default:
            result = factory.onDataReceived(context, h, service, command, data);
            break;
        }
        if (TaggedLogger.isDebugEnabled()) {
            log.debug("service " + service + " command " + command + " handled: " + result);
        }
    }

    /**
     * Context of incoming data or a request, handed to the stream factory and back into the
     * replies.
     */
    static final class InboundContext {
        final PacketAddress source;
        final short service;
        final short command;
        final short sequence;
        final boolean ackWanted;

        InboundContext(PacketAddress source, short service, short command, short sequence, boolean ackWanted) {
            this.source = source;
            this.service = service;
            this.command = command;
            this.sequence = sequence;
            this.ackWanted = ackWanted;
        }

        @Override
        public String toString() {
            return "[" + source + " " + service + "/" + command + " #" + sequence + "]";
        }
    }
}
