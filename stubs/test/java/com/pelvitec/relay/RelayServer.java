// A stand-in for the relay server (the operator's 7TP relay), which can't be had: plain TCP on loopback.
package com.pelvitec.relay;

import com.pelvitec.app.ParamKeys;
import com.pelvitec.crypto.CryptoUtil;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.io.MultiplexTransport;
import com.pelvitec.io.PacketAddress;
import com.pelvitec.io.PacketDecoder;
import com.pelvitec.io.ProvisioningHandler;
import com.pelvitec.io.ProvisioningReport;
import com.pelvitec.io.TransportHeader;
import com.pelvitec.io.TransportListener;
import com.pelvitec.util.ErrorCode;
import com.pelvitec.util.IntKeyedMap;
import com.pelvitec.util.ObjectSerializer;
import com.pelvitec.util.ServiceError;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Speaks the frames of io.TransportHeader and the service envelope of io.AbstractTransport (see
 * its javadoc). On each connection it sends the registration challenge (data 1/1 {2: challenge})
 * from the directory service, host id 1. It answers a first-run RegisterDiffieHellman (request
 * 1/4) with response 1/5 {6: relay key, 7: ephemeral key, 19: profile, 105: alias}, deriving the
 * same shared key as ProvisioningHandler and keeping it by the host id it assigns; a challenge
 * response (data 1/2 {3: HMAC-SHA256(key, challenge)}) with data 1/11 when it matches, else 1/10.
 * With {@link #refuseRegistration} set it answers both with 1/8 (registration invalid). It echoes
 * keep-alives, acknowledges every data or request that asks for an ACK, and records what it saw
 * in {@link #events}. It answers an auth token request (3/16) with response 3/17 {105: a token it
 * makes for that host}, and {@link #sendData} sends data of any service to the registered clients.
 * <p>
 * Poll service 288 (host 17): it keeps each started poll (request 1001) by its REQUEST_ID until
 * stopped (1002, id 0 = all of that client's), serves the content it holds for a subscription in
 * the OFFSET/MAX_SIZE slices GET_CACHED_DATA (1004) asks for, and on {@link #invalidate} pushes
 * the binary invalidation list (data 1006) to the client that started the poll. Configuration
 * service 297 (host 19): {@link #pushConfiguration} and the other push methods send data 1, 4, 5
 * and 8 to every connected client; a full resync request (3) is answered with response 6 and the
 * whole configuration again (data 1). ACKs and NACKs of its pushes are recorded as "ack s/c" and
 * "nack s/c code".
 */
public final class RelayServer {
    public static final PacketAddress DIRECTORY = new PacketAddress(1L);

    /** one line per thing seen or done: "connected", "registered &lt;host&gt;", "challenge ok &lt;host&gt;",
     *  "challenge refused &lt;host&gt;", "refused registration", "keepalive", "request s/c", "data s/c" */
    public final List<String> events = new CopyOnWriteArrayList<String>();
    public volatile boolean refuseRegistration;

    private final ServerSocket server;
    private final Object[] relayKeys = CryptoUtil.generateKeyPair();
    private final Map<Long, byte[]> keys = new ConcurrentHashMap<Long, byte[]>();
    private final List<Socket> sockets = new CopyOnWriteArrayList<Socket>();
    private final Map<Long, String> tokens = new ConcurrentHashMap<Long, String>();
    private final MultiplexTransport codec = new MultiplexTransport(null);
    private long nextHost = 0x7a0001L;
    private short sequence;
    /** poll and configuration services: the live links, the link of each started poll, the
     *  content held per subscription, the current configuration, and "service/command" of each
     *  push by its sequence */
    private final List<Link> links = new CopyOnWriteArrayList<Link>();
    private final Map<Integer, Link> polls = new ConcurrentHashMap<Integer, Link>();
    private final Map<Integer, byte[]> cache = new ConcurrentHashMap<Integer, byte[]>();
    private final Map<Short, String> pushes = new ConcurrentHashMap<Short, String>();
    private volatile IntKeyedMap configuration;

    public RelayServer(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    public RelayServer start() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket s = server.accept();
                        sockets.add(s);
                        new Thread(new Runnable() {
                            public void run() {
                                new Link(s).run();
                            }
                        }, "relay-link").start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "relay-accept");
        t.setDaemon(true);
        t.start();
        return this;
    }

    /** Drops every client connection. */
    public void drop() {
        for (Socket s : sockets) {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
        sockets.clear();
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
        }
        drop();
    }

    /** Forgets every registration, as a relay that lost its state. */
    public void forget() {
        keys.clear();
    }

    /** The key shared with the client of that host id, null when none registered. */
    public byte[] keyOf(long host) {
        return keys.get(host);
    }

    /** Waits until an event starting with the prefix was seen (after the first skip such events). */
    public boolean await(String prefix, int skip, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            int n = 0;
            for (String e : events) {
                if (e.startsWith(prefix) && ++n > skip) return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The auth token last given to that host id, null when none. */
    public String tokenOf(long host) {
        return tokens.get(host);
    }

    /** Sends data service/command with the body, ACK wanted, to every registered client; "sent s/c". */
    public void sendData(int service, int command, IntKeyedMap body) throws IOException {
        for (Link l : links) {
            if (l.client != null) {
                l.send((byte) 0, (short) service, (short) command, nextSequence(), true, l.client, body);
                events.add("sent " + service + "/" + command);
            }
        }
    }

    private synchronized short nextSequence() {
        return ++sequence;
    }

    private final class Link implements TransportListener {
        final Socket socket;
        DataOutputStream out;
        final byte[] challenge = CryptoUtil.randomBytes(32);
        /** the client's address once it registered or answered the challenge */
        volatile PacketAddress client;

        Link(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try {
                out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                links.add(this);
                events.add("connected");
                IntKeyedMap c = new IntKeyedMap();
                c.put(2, challenge);
                send((byte) 0, (short) 1, (short) 1, nextSequence(), true, new PacketAddress(0L), c);
                PacketDecoder decoder = new PacketDecoder();
                decoder.setListener(this);
                decoder.readFrom(new DataInputStream(socket.getInputStream()));
            } catch (IOException e) {
                events.add("closed");
            } finally {
                links.remove(this);
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }

        public void onHeader(TransportHeader h) {
        }

        public void onFrameStart() {
        }

        public void onKeepAlive() {
            events.add("keepalive");
            try {
                synchronized (this) {
                    out.writeShort(PacketDecoder.TRANSPORT_KEEP_ALIVE_MAGIC);
                    out.flush();
                }
            } catch (IOException e) {
                events.add("keepalive echo failed " + e);
            }
        }

        public void onPayload(TransportHeader h, DataInputStream in) {
            if (h.getOpcode() != 0) {
                answered(h, in); // ACK or NACK of ours
                return;
            }
            if (h.getSource().getValue() != 0) {
                peer = h.getSource();
            }
            try {
                byte kind = in.readByte();
                short service = in.readShort();
                short command = in.readShort();
                short seq = in.readShort();
                boolean ackWanted = (in.readByte() & 1) != 0;
                short[] schemes = new short[in.readUnsignedByte()];
                for (int i = 0; i < schemes.length; i++) schemes[i] = in.readShort();
                InputStream body = in;
                for (short s : schemes) body = codec.wrapInput(s, keys.get(h.getSource().getValue()), body);
                IntKeyedMap rpc = (IntKeyedMap) ObjectSerializer.deserialize(body);
                if (ackWanted && kind != 2) {
                    ack(h.getSource(), seq);
                }
                if (service == 1 && kind == 1 && command == 4) {
                    register(h, seq, rpc);
                } else if (service == 1 && kind == 0 && command == 2) {
                    challengeResponse(h, rpc);
                } else if (service == 288 && kind == 1) {
                    poll(h, seq, command, rpc);
                } else if (service == 297 && kind == 1 && command == 3) {
                    fullResync(h, seq);
                } else if (service == 3 && kind == 1 && command == 16) {
                    authToken(h, seq);
                } else {
                    events.add((kind == 1 ? "request " : kind == 0 ? "data " : "response ") + service + "/" + command);
                }
            } catch (IOException e) {
                events.add("bad frame " + e);
            }
        }

        private void register(TransportHeader h, short seq, IntKeyedMap rpc) throws IOException {
            byte[] echoed = CryptoUtil.decrypt(CryptoUtil.defaultKey, rpc.getBytes(3));
            if (refuseRegistration || !Arrays.equals(echoed, challenge)) {
                events.add("refused registration");
                refuse(h);
                return;
            }
            byte[] staticShared = CryptoUtil.sharedSecret((byte[]) relayKeys[0], rpc.getBytes(6));
            Object[] eph = CryptoUtil.generateKeyPair();
            byte[] ephShared = CryptoUtil.sharedSecret((byte[]) eph[0], rpc.getBytes(7));
            long host;
            synchronized (RelayServer.this) {
                host = nextHost++;
            }
            keys.put(host, CryptoUtil.deriveKey(ephShared, staticShared, null, null));
            IntKeyedMap profile = new IntKeyedMap();
            profile.put(1, Short.valueOf((short) 3));
            profile.put(2, "Relay stand-in");
            profile.put(3, "1");
            profile.put(200, new ArrayList<Short>());
            IntKeyedMap r = new IntKeyedMap();
            r.put(6, relayKeys[1]);
            r.put(7, eph[1]);
            r.put(19, ProvisioningHandler.encodeProfile(new ProvisioningReport(profile)));
            r.put(105, "relay-standin");
            send((byte) 2, (short) 1, (short) 5, seq, false, new PacketAddress(host, h.getSource().getLowByte()), r);
            client = new PacketAddress(host, h.getSource().getLowByte());
            events.add("registered " + host);
        }

        private void challengeResponse(TransportHeader h, IntKeyedMap rpc) throws IOException {
            long host = h.getSource().getValue();
            byte[] key = keys.get(host);
            if (refuseRegistration) {
                events.add("refused registration");
                refuse(h);
            } else if (key != null && Arrays.equals(CryptoUtil.hmacSha256(key, challenge), rpc.getBytes(3))) {
                send((byte) 0, (short) 1, (short) 11, nextSequence(), true, h.getSource(), new IntKeyedMap());
                client = h.getSource();
                events.add("challenge ok " + host);
            } else {
                IntKeyedMap r = new IntKeyedMap();
                r.put(1, new ServiceError(ErrorCode.ERROR_101));
                send((byte) 0, (short) 1, (short) 10, nextSequence(), true, h.getSource(), r);
                events.add("challenge refused " + host);
            }
        }

        private void authToken(TransportHeader h, short seq) throws IOException {
            long host = h.getSource().getValue();
            String token = new java.math.BigInteger(1, CryptoUtil.randomBytes(16)).toString(36);
            tokens.put(host, token);
            IntKeyedMap r = new IntKeyedMap();
            r.put(105, token);
            send((byte) 2, (short) 3, (short) 17, seq, false, h.getSource(), r);
            events.add("token " + host);
        }

        private void refuse(TransportHeader h) throws IOException {
            IntKeyedMap r = new IntKeyedMap();
            r.put(1, new ServiceError(ErrorCode.ERROR_101));
            send((byte) 0, (short) 1, (short) 8, nextSequence(), true, h.getSource(), r);
        }

        /** The client's address, from its latest frame. */
        volatile PacketAddress peer = new PacketAddress(0L);

        private void answered(TransportHeader h, DataInputStream in) {
            try {
                String what = pushes.remove(Short.valueOf(in.readShort()));
                if (what != null) {
                    events.add(h.getOpcode() == 1 ? "ack " + what : "nack " + what + " " + in.readByte());
                }
            } catch (IOException e) {
                events.add("bad ack " + e);
            }
        }

        /** START_POLL (1001), STOP_POLL (1002) and GET_CACHED_DATA (1004), each answered by a
         *  response of the same command. */
        private void poll(TransportHeader h, short seq, short command, IntKeyedMap rpc) throws IOException {
            IntKeyedMap r = new IntKeyedMap();
            if (command == 1001) {
                int id = rpc.getInt(ParamKeys.REQUEST_ID, 0);
                polls.put(id, this);
                events.add("start poll " + id + " " + rpc.getStringValue(ParamKeys.HIERARCHICAL_URL));
            } else if (command == 1002) {
                for (Object o : rpc.getList(ParamKeys.SUBSCRIPTION_IDS)) {
                    int id = ((Integer) o).intValue();
                    if (id == 0) {
                        polls.values().removeAll(Collections.singleton(this));
                    } else {
                        polls.remove(id);
                    }
                    events.add("stop poll " + id);
                }
            } else if (command == 1004) {
                int id = rpc.getInt(ParamKeys.REQUEST_ID, 0);
                long offset = ((Long) rpc.get(ParamKeys.OFFSET)).longValue();
                long max = ((Long) rpc.get(ParamKeys.MAX_SIZE)).longValue();
                byte[] data = cache.get(id);
                r.put(ParamKeys.STATUS, Integer.valueOf(id));
                if (data == null) {
                    r.put(ParamKeys.RECIPIENT, new ServiceError(ErrorCode.ERROR_100));
                } else {
                    int from = (int) Math.min(offset, data.length);
                    r.put(ParamKeys.BODY, Arrays.copyOfRange(data, from, (int) Math.min(from + max, data.length)));
                }
                events.add("cached data " + id + " " + offset);
            } else {
                events.add("request 288/" + command);
                return;
            }
            send((byte) 2, (short) 288, command, seq, false, h.getSource(), r);
        }

        private void fullResync(TransportHeader h, short seq) throws IOException {
            events.add("full resync");
            send((byte) 2, (short) 297, (short) 6, seq, false, h.getSource(), new IntKeyedMap());
            IntKeyedMap c = configuration;
            if (c != null) {
                push((short) 297, (short) 1, ObjectSerializer.serialize(c));
            }
        }

        /** Data that asks for an ACK, with a body as it is. */
        void push(short service, short command, byte[] body) throws IOException {
            short seq = nextSequence();
            pushes.put(Short.valueOf(seq), service + "/" + command);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream env = new DataOutputStream(bytes);
            env.writeByte(0);
            env.writeShort(service);
            env.writeShort(command);
            env.writeShort(seq);
            env.writeByte(1);
            env.writeByte(0);
            env.write(body);
            env.flush();
            frame((byte) 0, peer, bytes.toByteArray());
        }

        private void ack(PacketAddress to, short seq) throws IOException {
            frame((byte) 1, to, new byte[] { (byte) (seq >> 8), (byte) seq });
        }

        private void send(byte kind, short service, short command, short seq, boolean ackWanted,
                PacketAddress to, IntKeyedMap body) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream env = new DataOutputStream(bytes);
            env.writeByte(kind);
            env.writeShort(service);
            env.writeShort(command);
            env.writeShort(seq);
            env.writeByte(ackWanted ? 1 : 0);
            env.writeByte(0);
            env.write(ObjectSerializer.serialize(body));
            env.flush();
            frame((byte) 0, to, bytes.toByteArray());
        }

        private void frame(byte opcode, PacketAddress to, byte[] payload) throws IOException {
            TransportHeader header = new TransportHeader(opcode, 0, DIRECTORY, to, (byte) 0);
            header.setPacketSize(header.getHeaderSize() + payload.length);
            synchronized (this) {
                header.writeTo(out);
                out.write(payload);
                out.flush();
            }
        }
    }

    /**
     * Holds the content for the subscription (null: none) and pushes its invalidation, with cache
     * when there is content (record type 1, size in 100 000-byte units), else without (type 2).
     *
     * @return false when no client polls that subscription
     */
    public boolean invalidate(int subscriptionId, byte[] content) throws IOException {
        Link link = polls.get(subscriptionId);
        if (link == null) {
            return false;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream list = new DataOutputStream(bytes);
        list.writeByte(0);
        list.writeByte(content == null ? 5 : 6);
        list.writeInt(subscriptionId);
        if (content == null) {
            cache.remove(subscriptionId);
            list.writeByte(2);
        } else {
            cache.put(subscriptionId, content);
            list.writeByte(1);
            list.writeByte(Math.min(0xff, content.length / 100000 + 1));
        }
        list.flush();
        link.push((short) 288, (short) 1006, bytes.toByteArray());
        return true;
    }

    /** Configuration delta (297 data 1); the relay keeps it as the configuration a full resync sends. */
    public void pushConfiguration(int sequence, byte[] data) throws IOException {
        IntKeyedMap c = new IntKeyedMap();
        c.put(ParamKeys.SEQUENCE_NUMBER, Integer.valueOf(sequence));
        c.put(ParamKeys.CONFIG_DATA, data);
        configuration = c;
        pushAll((short) 1, c);
    }

    /** Schema update (297 data 4), version "a.b.c". */
    public void pushSchema(String version, byte[] data) throws IOException {
        IntKeyedMap c = new IntKeyedMap();
        c.put(ParamKeys.SCHEMA_VERSION, version);
        c.put(ParamKeys.SCHEMA_DATA, data);
        pushAll((short) 4, c);
    }

    /** Major schema change (297 data 5). */
    public void pushMajorSchemaChange() throws IOException {
        pushAll((short) 5, new IntKeyedMap());
    }

    /** Reconnect flag (297 data 8); 1 forces the reconnect. */
    public void pushReconnect(int flag) throws IOException {
        IntKeyedMap c = new IntKeyedMap();
        c.put(ParamKeys.RECONNECT_FLAG, Integer.valueOf(flag));
        pushAll((short) 8, c);
    }

    private void pushAll(short command, IntKeyedMap body) throws IOException {
        byte[] data = ObjectSerializer.serialize(body);
        for (Link l : links) {
            l.push((short) 297, command, data);
        }
    }

    /** Arguments: [port, default 7735]. Runs until killed. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7735;
        TaggedLogger.setLevel(0); // android.util.Log has no host off Robolectric
        new RelayServer(port).start();
        System.out.println("Relay stand-in on 127.0.0.1:" + port);
        for (;;) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
