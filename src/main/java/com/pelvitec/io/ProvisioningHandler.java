/*
 * Runs the unauthenticated and provisioning services over a multiplexed transport. The constructor
 * registers this object as a stream factory and registers command ids. Each incoming data, request
 * or response stream is deserialized into an IntKeyedMap and dispatched first on content id, then
 * on command id. Relay registration starts from a challenge, answered in one of three ways: an
 * HMAC challenge response, a predefined-service registration, or a Diffie-Hellman registration
 * whose ephemeral private key waits in a field until the relay replies. Peer key exchanges derive
 * a shared key from a static and an ephemeral secret and store endpoint info in the connection
 * context. Results reach subclasses through the abstract hooks.
 */
package com.pelvitec.io;

import com.pelvitec.app.RpcKeys;
import com.pelvitec.crypto.CryptoUtil;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.telemetry.RadioAwareState;
import com.pelvitec.util.CodecUtils;
import com.pelvitec.util.Done;
import com.pelvitec.util.ErrorCode;
import com.pelvitec.util.IntKeyedMap;
import com.pelvitec.util.ObjectSerializer;
import com.pelvitec.util.ServiceError;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Subclasses supply tick scheduling, handling of provisioning RPC command 8, and the event hooks;
 * the dispatch methods are final, but the three unknown-message handlers can be overridden.
 */
public abstract class ProvisioningHandler implements StreamFactory {

    /**
     * Every logging call in this class first checks the level, so message strings are only built
     * when that level is enabled.
     */
    private static final TaggedLogger logger = TaggedLogger.getInstance(ProvisioningHandler.class);

    /**
     * Set once by the constructor and used for every send, ack and reply.
     */
    protected MultiplexTransport transport = null;

    /**
     * Starts at -1, the same "no id" value used as the default when reading request id key 73.
     */
    protected int lastRequestId = -1;

    /**
     * Maps a peer address with sub-byte 0 to the Integer request id expected back in its
     * key-exchange response; the map is raw, so values are cast to Integer when read.
     */
    protected HashMap requestIds = new HashMap();

    /**
     * Filled when a Diffie-Hellman registration is sent and read when unauthenticated response 5
     * arrives; a second registration overwrites it, so only the latest exchange can complete, and
     * while it is null response 5 ends in an error.
     */
    protected byte[] ephemeralPrivateKey = null;

    /**
     * Keyed like requestIds; the entry is removed as soon as provisioning response 2 arrives from
     * that peer, so each stored key serves at most one response, whatever its outcome.
     */
    protected HashMap pendingPrivateKeys = new HashMap();

    /**
     * The entry for a source is removed once a key-exchange response from it has been stored as
     * endpoint info.
     */
    protected HashMap pendingRenewals = new HashMap();

    /**
     * Connection state: this side's static keys, address and profile, plus the store for endpoint
     * and relay info.
     */
    protected final TransportConnection context;

    protected int version;

    protected PacketAddress localEndpoint;

    /**
     * Called with the transport just before the predefined registration and the challenge response
     * are sent, so MultiplexTransport must itself be a TickListener.
     */
    protected abstract void scheduleTick(TickListener deferred);

    protected abstract void handleRpc(IntKeyedMap keyedMap);

    /**
     * Receives null to signal success: challenge accepted, or relay registration finished through
     * response 5 or 7.
     */
    public abstract void onError(ServiceError serr);

    public abstract void onRegistrationComplete();

    /**
     * Runs after every handled provisioning response 2, including those that failed, but not after
     * one dropped for a mismatched request id.
     */
    public abstract void onKeyNegotiated();

    public abstract void onChallengeRejected();

    public abstract void onRegistrationRejected();

    /**
     * The correlation is the query context of provisioning response 17.
     */
    protected abstract void onPayloadReceived(Object correlation, IntKeyedMap map);

    /**
     * Registration happens inside the constructor, so the transport can route streams to this
     * handler before a subclass constructor body has run.
     */
    public ProvisioningHandler(MultiplexTransport transport, TransportConnection context, int version) {
        this.transport = transport;
        this.context = context;
        this.version = version;

        // requests are sent from the local source endpoint address "1"
        localEndpoint = new PacketAddress(1, (byte) 0);

        transport.registerStreamFactory(AbstractTransport.SERVICE_UNAUTHENTICATED, this);
        transport.registerStreamFactory((short) 2, this);
        transport.registerStreamFactory(AbstractTransport.SERVICE_PROVISIONING, this);
        transport.registerStreamFactory((short) 4, this);

        transport.registerCommand(AbstractTransport.SERVICE_UNAUTHENTICATED, -1);

        transport.registerCommand(AbstractTransport.SERVICE_PROVISIONING, 1);
        transport.registerCommand(AbstractTransport.SERVICE_PROVISIONING, 2);
        transport.registerCommand(AbstractTransport.SERVICE_PROVISIONING, 9);
        transport.registerCommand(AbstractTransport.SERVICE_PROVISIONING, 10);
        transport.registerCommand(AbstractTransport.SERVICE_PROVISIONING, 11);
        transport.registerCommand(AbstractTransport.SERVICE_PROVISIONING, 12);
    }

    /**
     * Returns null for null input, for failed decryption, for a deserialization error (which is
     * logged), or for a payload that is not an IntKeyedMap; callers treat null as a missing or
     * invalid profile.
     */
    public static ProvisioningReport decodeProfile(byte[] b) {
        if (b == null) {
            return null;
        }
        // Profiles are encrypted with the shared default key on both sides; encodeProfile uses the
        // same key.
        byte[] plaintext = CryptoUtil.decrypt(CryptoUtil.defaultKey, b);
        if (plaintext == null) {
            return null;
        }
        ProvisioningReport profile = null;
        try {
            Object obj = ObjectSerializer.deserialize(plaintext);
            if (obj instanceof IntKeyedMap) {
                profile = new ProvisioningReport((IntKeyedMap) obj);
            }
        } catch (Exception ex) {
            if (TaggedLogger.isWarnEnabled()) {
                logger.warnWithThrowable("failed to decrypt/decode profile", ex);
            }
        }
        return profile;
    }

    /**
     * Keeps the peer's schema ids that are also local, in the peer's order, and allows at most one
     * per protection scheme. Example: if both sides list 0x21, 0x25, 0x41 and 0x05, the result is
     * 0x21, 0x41, 0x05. 0x25 is dropped because 0x25 & 0xE0 = 0x20, a scheme that is already
     * taken; 0x05 masks to 0, and no limit applies to it.
     */
    public static List intersectSupport(ProvisioningReport theirProfile, ProvisioningReport localProfile) {
        List out = new ArrayList();
        // A null profile or schema list gives an empty list, never null, so callers can store the
        // result directly.
        if (theirProfile == null || localProfile == null) {
            return out;
        }
        List theirSchemas = theirProfile.getSchemaList();
        List myschemas = localProfile.getSchemaList();
        if (theirSchemas == null || myschemas == null) {
            return out;
        }
        boolean ndProtection = false;
        boolean dProtection = false;
        boolean sProtection = false;
        for (Iterator iterator = theirSchemas.iterator(); iterator.hasNext();) {
            // List elements must be Short; matching uses Short.equals and a linear scan of the
            // local list.
            Short cert = (Short) iterator.next();
            boolean found = false;
            for (Iterator iterator2 = myschemas.iterator(); iterator2.hasNext();) {
                if (cert.equals(iterator2.next())) {
                    found = true;
                    break;
                }
            }

            // only one instance of each protection scheme
            // protection schemes are in top 3 bits, mask to see
            if (found) {
                // Only schemes 0x20, 0x40 and 0x60 are limited; any other masked value, such as 0
                // or 0x80, passes, so a duplicated id like 0x05, 0x05 is added twice.
                short scheme = (short) (cert.shortValue() & 0xE0);
                if (scheme == 0x20 && ndProtection) {
                    continue;
                }
                // The flag is set only for a matched id, so an unsupported id of a scheme does not
                // block a later supported one.
                if (scheme == 0x20) {
                    ndProtection = true;
                }
                if (scheme == 0x40 && dProtection) {
                    continue;
                }
                if (scheme == 0x40) {
                    dProtection = true;
                }
                if (scheme == 0x60 && sProtection) {
                    continue;
                }
                if (scheme == 0x60) {
                    sProtection = true;
                }

                out.add(cert);
            }
        }

        if (TaggedLogger.isDebugEnabled()) {
            logger.debug("they support: " + theirSchemas + ", i support: " + myschemas + ", intersection: " + out);
        }

        return out;
    }

    /**
     * A null profile or an IOException from serialization gives null; callers put that null under
     * key 19 without checking.
     */
    public static byte[] encodeProfile(ProvisioningReport profile) {
        byte[] encrypted = null;
        if (profile != null) {
            byte[] plaintext;
            try {
                plaintext = ObjectSerializer.serialize(profile);
                encrypted = CryptoUtil.encryptSafely(CryptoUtil.defaultKey, plaintext);
            } catch (IOException e) {
                if (TaggedLogger.isErrorEnabled()) {
                    logger.errorWithThrowable("failed to encode/encrypt profile", e);
                }
            }
        }
        return encrypted;
    }

    /**
     * Chooses among three replies to the directory's challenge (key 2). An existing relay public
     * key on a service that is not type 4 gives an HMAC challenge response. Type 4 gives a
     * predefined registration. Otherwise a Diffie-Hellman registration is sent. A missing
     * challenge calls onError but returns OK, so the data still counts as handled.
     */
    private Done startRegistration(IntKeyedMap params) {
        Done res = null;
        byte[] challenge = params.getBytes(2);
        if (challenge == null) {
            if (TaggedLogger.isWarnEnabled()) {
                logger.warn("missing arguments for challenge");
            }

            onError(new ServiceError(ErrorCode.ERROR_102, "missing challenge"));
            return Done.OK;
        }

        byte[] key = null;

        // The relay's entry is stored under sub-address 0 with no packet address.
        EndpointInfo info = context.getEndpointInfo((byte) 0, null);
        if (info != null) {
            key = info.getPublicKey();
        }

        // Type 4 takes the predefined path even when a relay key already exists.
        if (key == null || context.getInfo().getType() == 4) {
            // service type 4 is a pre-defined service
            if (context.getInfo().getType() == 4) {
                // For predefined services the context private key acts as the HMAC secret shared
                // with the relay.
                byte[] sharedSecret = context.getPrivateKey();
                if (sharedSecret == null) {
                    if (TaggedLogger.isErrorEnabled()) {
                        logger.error("relay key was null for pre-defined service");
                    }
                    onError(new ServiceError(ErrorCode.ERROR_102, "relay key was null for pre-defined service"));
                    return Done.OK;
                }

                byte[] data = CryptoUtil.hmacSha256(sharedSecret, challenge);
                if (TaggedLogger.isDebugEnabled()) {
                    logger.debug("registering predefined service with relay");
                }
                if (TaggedLogger.isInfoEnabled()) {
                    logger.info("-->Unauthenticated.RegisterPredefinedService");
                }

                IntKeyedMap map = new IntKeyedMap();
                map.put(3, data);
                // The same result is put even if encoding failed and returned null.
                map.put(19, encodeProfile(this.context.getInfo()));

                // Falls back to destination 0 when the context has no address yet.
                byte destination;
                if (context.getAddress() != null) {
                    destination = context.getAddress().getLowByte();
                } else {
                    destination = 0;
                }

                scheduleTick(transport);
                // RequestCallback reports with callback id 1, so a nack or timeout for this
                // request reaches onError through onCallback; a successful ack calls back only for
                // id 15, so it calls nothing here.
                res = transport.sendRequest(destination, localEndpoint, (short) 6,
                        map, new RequestCallback(this),
                        new Integer(1), (byte) RadioAwareState.NOT_RADIO_AWARE.ordinal());
            } else {
                // With no relay key yet, the challenge is encrypted with the default key instead
                // of being HMAC-signed.
                byte[] data = CryptoUtil.encryptSafely(CryptoUtil.defaultKey, challenge);

                if (TaggedLogger.isDebugEnabled()) {
                    logger.debug("not yet registered with relay, initiating registration");
                }
                key = context.getPublicKey();

                if (TaggedLogger.isInfoEnabled()) {
                    logger.info("-->Unauthenticated.RegisterDiffieHellman");
                }
                IntKeyedMap infoMap = new IntKeyedMap();
                infoMap.put(6, key);

                // Element 0 is kept as the private key and element 1 is sent as the public key;
                // response 5 later pairs this private key with the relay's key 7.
                Object[] x = CryptoUtil.generateKeyPair();

                infoMap.put(7, x[1]);
                ephemeralPrivateKey = (byte[]) x[0];

                infoMap.put(3, data);
                infoMap.put(19, encodeProfile(this.context.getInfo()));
                // Sent to the relay at destination 0 as command 4, with the same callback and
                // correlation as the predefined path.
                res = transport.sendRequest((byte) 0, localEndpoint, (short) 4,
                        infoMap, new RequestCallback(this),
                        new Integer(1), (byte) RadioAwareState.NOT_RADIO_AWARE.ordinal());
            }
        } else {
            if (TaggedLogger.isDebugEnabled()) {
                logger.debug("already registered with relay, issuing challenge response");
            }
            try {
                // The HMAC uses the relay's public key from the stored endpoint info; any
                // exception on this path becomes FAILED instead of an error callback.
                byte[] data = CryptoUtil.hmacSha256(key, challenge);
                if (TaggedLogger.isInfoEnabled()) {
                    logger.info("-->Unauthenticated.ChallengeResponse");
                }
                IntKeyedMap map = new IntKeyedMap();
                map.put(3, data);
                scheduleTick(transport);
                // Sent with no listener, so the only failure signal is the returned Done.
                res = transport.sendMessage(localEndpoint,
                        map, (byte) RadioAwareState.NOT_RADIO_AWARE.ordinal());
            } catch (Exception e) {
                if (TaggedLogger.isErrorEnabled()) {
                    logger.errorWithThrowable("Unable to send challenge response", e);
                }
                res = Done.FAILED;
            }
        }

        return res;
    }

    /**
     * Sends an empty provisioning command 16 to destination 0; the caller's listener, context and
     * options pass straight to the transport.
     */
    public final Done fetchAuthToken(PacketListener callback, Object context,
                                     byte cmdOptions) {
        IntKeyedMap params = new IntKeyedMap();

        return transport.sendCommand((byte) 0, localEndpoint,
                AbstractTransport.SERVICE_PROVISIONING, (short) 16,
                params, callback, context, cmdOptions);
    }

    public final Done sendProfile(PacketListener callback, Object context,
                                    ProvisioningReport profile, byte cmdOptions) {
        if (TaggedLogger.isInfoEnabled()) {
            logger.info("-->Provision.UpdateProfile");
        }
        IntKeyedMap params = new IntKeyedMap();
        // If encoding fails, key 19 holds null and the update is still sent.
        params.put(19, encodeProfile(profile));
        return transport.sendWithCallback(localEndpoint, params, callback,
                context, cmdOptions);
    }

    /**
     * Maps a callback id to a hook: 1 to onError, 2 to onKeyNegotiated, 3 to
     * onRegistrationComplete; RequestCallback only ever passes 1, and other ids are just logged.
     */
    public void onCallback(Object context, PacketAddress connection,
                           ServiceError errorDetail, short caller) {
        switch (caller) {
            case 1:
                onError(errorDetail);
                break;
            case 2:
                onKeyNegotiated();
                break;
            case 3:
                onRegistrationComplete();
                break;
            default:
                if (TaggedLogger.isErrorEnabled()) {
                    logger.error("Unsupported callback id : " + caller);
                }
                break;
        }
    }

    /**
     * Default for unmatched responses: log and report OK.
     */
    protected Done onUnknownResponse(TransportHeader header,
                                     short contentId, short commandId, IntKeyedMap rpc) {
        if (TaggedLogger.isErrorEnabled()) {
            logger.error("responseReceived: Unknown response commandId " + commandId +
                    " for contentId " + contentId);
        }
        return Done.OK;
    }

    /**
     * Default for unmatched requests: log only, with no reply, although the request was already
     * acked.
     */
    protected Done onUnknownRequest(Object context, TransportHeader header,
                                    short contentId, short commandId, IntKeyedMap rpc) {
        if (TaggedLogger.isErrorEnabled()) {
            logger.error("requestReceived: Unknown response commandId " + commandId +
                    " for contentId " + contentId);
        }
        return Done.OK;
    }

    /**
     * Unlike the other two defaults, this sends a negative reply with code 28, and its result
     * becomes the return value of onDataReceived.
     */
    protected Done onUnknownData(Object context, TransportHeader header,
                                 short contentId, short commandId, IntKeyedMap rpc) {
        if (TaggedLogger.isErrorEnabled()) {
            logger.error("dataReceived: Unknown response commandId " + commandId +
                    " for contentId " + contentId);
        }
        return transport.sendReply(header.getDestination().getLowByte(), context, false, (byte) 28);
    }

    /**
     * A stream that fails to parse gets a negative reply with code -1 and no ack. Otherwise the
     * ack goes out before dispatch, so data that is later rejected or unknown has still been
     * acked. Unmatched content or command ids go to onUnknownData.
     */
    @Override
    public final Done onDataReceived(Object queryContext,
                                     TransportHeader header, short contentId, short commandId,
                                     InputStream data) {
        boolean gotIt = true;
        IntKeyedMap rpc = null;
        if (TaggedLogger.isDebugEnabled()) {
            logger.debug("ProvisioningContentHandler received data [contentId: " + contentId
                    + ", commandId: " + commandId + "] from " + header.getSource());
        }
        try {
            // A payload that is not an IntKeyedMap throws ClassCastException, which the catch
            // below handles the same way as a parse error.
            rpc = (IntKeyedMap) ObjectSerializer.deserialize(data);
        } catch (Exception e) {
            if (TaggedLogger.isWarnEnabled()) {
                logger.warnWithThrowable("error parsing provisioning rpc", e);
            }
            return transport.sendReply(header.getDestination().getLowByte(), queryContext, false, (byte) -1);
        }
        transport.sendAck(header.getDestination().getLowByte(), queryContext);
        Done res = Done.OK;
        switch (contentId) {
            case AbstractTransport.SERVICE_UNAUTHENTICATED:
                // unauthenticated data is only accepted from the directory service (source 1)
                if (header.getSource().getValue() != 1L) {
                    if (TaggedLogger.isErrorEnabled()) {
                        logger.error("Unauthenticated data received from source other than directory service - not processing.");
                    }
                    return Done.REJECTED;
                }
                switch (commandId) {
                    case 1:
                        res = startRegistration(rpc);
                        break;
                    case 8: {
                        // The error under key 1 is only logged, and the hook receives no details.
                        ServiceError serr = rpc.getValueObject(1);
                        if (TaggedLogger.isErrorEnabled()) {
                            logger.error("got registration invalid message from relay: " + serr);
                        }
                        onRegistrationRejected();
                        break;
                    }
                    case 10: {
                        ServiceError serr = rpc.getValueObject(1);
                        if (TaggedLogger.isWarnEnabled()) {
                            logger.warn("got challenge invalid message from relay: " + serr);
                        }
                        onChallengeRejected();
                        break;
                    }
                    case 11:
                        if (TaggedLogger.isDebugEnabled()) {
                            logger.debug("got challenge valid message from relay.");
                        }
                        onError(null);
                        break;
                    default:
                        gotIt = false;
                        break;
                }
                break;
            case AbstractTransport.SERVICE_PROVISIONING:
                switch (commandId) {
                    case AbstractTransport.CMD_UPDATE_PROFILE: {
                        // Updates only an endpoint that is already known; an invalid profile or an
                        // unknown endpoint leaves the data handled with OK. The stored
                        // certificates are recomputed against this side's profile before the info
                        // is written back.
                        ProvisioningReport profile = decodeProfile(rpc.getBytes(19));
                        if (profile == null) {
                            if (TaggedLogger.isWarnEnabled()) {
                                logger.warn("received invalid update profile request, ignoring");
                            }
                            break;
                        }
                        EndpointInfo info = context.getEndpointInfo(header.getDestination().getLowByte(), header.getSource());
                        if (info == null) {
                            if (TaggedLogger.isWarnEnabled()) {
                                logger.warn("received update profile for an unknown endpoint, ignoring");
                            }
                            break;
                        }
                        info.setProfile(profile);
                        info.setCertificates(intersectSupport(profile, context.getInfo()));
                        context.setEndpointInfo(header.getDestination().getLowByte(), header.getSource(), info);
                        break;
                    }
                    // Accepted and ignored, which keeps it away from onUnknownData.
                    case 4:
                        break;
                    case 5: {
                        // invalidateEndpoints takes no address, so the parsed address is used only
                        // in the log message.
                        PacketAddress endpoint = new PacketAddress(rpc.getBytes(RpcKeys.ENDPOINT_ADDRESS));
                        if (TaggedLogger.isInfoEnabled()) {
                            logger.info("Endpoint " + endpoint + " renegotiated keys, invalidating endpoint info.");
                        }
                        this.transport.invalidateEndpoints();
                        break;
                    }
                    case 8:
                        handleRpc(rpc);
                        break;
                    default:
                        gotIt = false;
                        break;
                }
                break;
            default:
                gotIt = false;
                break;
        }
        if (!gotIt) {
            res = onUnknownData(queryContext, header, contentId, commandId, rpc);
        }
        return res;
    }

    /**
     * Responses are never acked, and a parse failure just returns OK with no reply, unlike data
     * and requests.
     */
    @Override
    public final Done onResponseReceived(Object queryContext,
                                         TransportHeader header, short contentId, short commandId,
                                         InputStream data) {
        boolean gotIt = false;
        IntKeyedMap rpc = null;
        if (TaggedLogger.isDebugEnabled()) {
            logger.debug("ProvisioningContentHandler received response [contentId: " + contentId
                    + ", commandId: " + commandId + "] from " + header.getSource());
        }
        Done res = Done.OK;
        try {
            rpc = (IntKeyedMap) ObjectSerializer.deserialize(data);
        } catch (Exception e) {
            if (TaggedLogger.isWarnEnabled()) {
                logger.warnWithThrowable("error parsing provisioning rpc", e);
            }
            return res;
        }
        switch (contentId) {
            case 2:
                switch (commandId) {
                    case 30:
                        rpc.getValueObject(1);
                        rpc.getInt(80, -1);
                        onRegistrationComplete();
                        gotIt = true;
                        break;
                    default:
                        gotIt = false;
                }
                break;
            case AbstractTransport.SERVICE_PROVISIONING:
                switch (commandId) {
                    // Completes a key exchange this side started. The pending private key for the
                    // peer is taken out first, whatever happens next. A missing key without a
                    // reported error becomes ERROR_101, and an entry is stored only when every
                    // step succeeds.
                    case 2: {
                        ServiceError serr = rpc.getValueObject(1);
                        gotIt = true;
                        PacketAddress responseContext = new PacketAddress(header.getSource(), (byte) 0);
                        byte[] pk = (byte[]) pendingPrivateKeys.remove(responseContext);
                        if (serr == null && pk == null) {
                            if (TaggedLogger.isErrorEnabled()) {
                                logger.error("Private key not found for client.");
                            }
                            serr = new ServiceError(ErrorCode.ERROR_101);
                        }
                        if (serr == null) {
                            // A response without key 73 is accepted. Otherwise the id must equal
                            // the one stored for the peer, or -1 if none was stored. Example:
                            // stored 7 with reply 7 continues, but a reply of 8 is dropped.
                            // Because the pending key is already gone, a dropped exchange cannot
                            // finish.
                            int id = rpc.getInt(73, -1);
                            int previousId = requestIds.containsKey(responseContext) ? ((Integer) requestIds.get(responseContext)).intValue() : -1;
                            // a response without a request id is accepted
                            if (id != -1 && id != previousId) {
                                if (TaggedLogger.isErrorEnabled()) {
                                    logger.error("Got register diffie-hellman response with mismatching request id - expected " + this.lastRequestId + " but got " + id + ". Dropping packet.");
                                }
                                return res;
                            }

                            // Key 6 is the peer's static public key and key 7 its ephemeral key; a
                            // peer that sends no ephemeral key has its static key used in both
                            // secrets.
                            byte[] k = rpc.getBytes(6);
                            byte[] ephk = rpc.getBytes(7);
                            if (ephk == null) {
                                ephk = k;
                            }
                            byte[] sharedSessionKey = CryptoUtil.sharedSecret(context.getPrivateKey(), k);

                            byte[] ephemeral = CryptoUtil.sharedSecret(pk, ephk);

                            // Mixes the static-static and ephemeral secrets with the header's
                            // destination and source; the responder in onRequestReceived passes
                            // the requester's source and its own address, in that order.
                            byte[] sharedKey = CryptoUtil.deriveKey(ephemeral, sharedSessionKey, header.getDestination(), header.getSource());

                            ProvisioningReport profile = decodeProfile(rpc.getBytes(19));
                            if (k == null || sharedKey == null || profile == null) {
                                serr = new ServiceError(ErrorCode.ERROR_101);
                            } else {
                                boolean pkMisMatch = false;

                                EndpointInfo oldInfo = context.getEndpointInfo(header.getDestination().getLowByte(), header.getSource());
                                String oldAlias = null;

                                // This code block looks for public key discrepancies.... A discrepancy occurs if a client registers once
                                // and then tries to renew its keys with a different public key. In this case we simply log the error
                                // and do not store the endpoint.
                                if (oldInfo != null && !header.isAckNeeded()) {
                                    // This stored key is compared with the peer's new static key;
                                    // a mismatch sets ERROR_315 and skips the store.
                                    byte[] oldpk = oldInfo.getSessionKey();
                                    if (oldpk != null) {
                                        if (!CodecUtils.arraysEqual(oldpk, k)) {
                                            if (TaggedLogger.isErrorEnabled()) {
                                                logger.error("Endpoint public key miscmatch during key-renewal. This may indicate some kind of phising attempt.");
                                            }
                                            pkMisMatch = true;
                                            serr = new ServiceError(ErrorCode.ERROR_315);
                                            oldAlias = oldInfo.getLabel();
                                        }
                                    }
                                }

                                if (!pkMisMatch) {
                                    // The new entry holds the profile, the intersected
                                    // certificates, the derived key and the peer's static key,
                                    // replacing any earlier entry for this destination and source.
                                    context.setEndpointInfo(header.getDestination().getLowByte(), header.getSource(), new EndpointInfo(profile, intersectSupport(profile, context.getInfo()), sharedKey, k, oldAlias));
                                    pendingRenewals.remove(header.getSource());
                                }
                            }
                        }
                        onKeyNegotiated();
                        break;
                    }
                    case 17:
                        onPayloadReceived(queryContext, rpc);
                        gotIt = true;
                        break;
                    default:
                        gotIt = false;
                }
                break;
            case AbstractTransport.SERVICE_UNAUTHENTICATED:
                switch (commandId) {
                    // The relay's answer to the Diffie-Hellman registration. Each failed step
                    // reports its own error through onError and stops. On success the relay info
                    // is stored under the header destination, with the alias from key 105, and
                    // onError(null) signals completion.
                    case 5: {
                        ServiceError serr = rpc.getValueObject(1);
                        gotIt = true;
                        if (serr != null) {
                            onError(serr);
                            break;
                        }
                        byte[] k = rpc.getBytes(6);
                        byte[] ephk = rpc.getBytes(7);
                        if (ephk == null) {
                            ephk = k;
                        }
                        ProvisioningReport profile = decodeProfile(rpc.getBytes(19));
                        if (k == null || profile == null) {
                            onError(new ServiceError(ErrorCode.ERROR_102, "missing parameters"));
                            break;
                        }
                        byte[] sharedSessionKey = CryptoUtil.sharedSecret(context.getPrivateKey(), k);
                        if (sharedSessionKey == null) {
                            onError(new ServiceError(ErrorCode.ERROR_102, "failed to generate shared secret"));
                            break;
                        }
                        // Null when this instance never sent a registration, or when the key was
                        // lost before the reply arrived.
                        if (ephemeralPrivateKey == null) {
                            onError(new ServiceError(ErrorCode.ERROR_102, "ephemeral private key lost during negotiation"));
                            break;
                        }
                        byte[] ephemeral = CryptoUtil.sharedSecret(ephemeralPrivateKey, ephk);
                        if (ephemeral == null) {
                            onError(new ServiceError(ErrorCode.ERROR_102, "failed to generate ephemeral shared secret"));
                            break;
                        }
                        // Relay keys are derived without addresses, unlike peer keys.
                        byte[] sharedKey = CryptoUtil.deriveKey(ephemeral, sharedSessionKey, null, null);
                        if (sharedKey == null) {
                            onError(new ServiceError(ErrorCode.ERROR_102, "failed to derive AES key"));
                            break;
                        }
                        String alias = rpc.getStringValue(105);
                        PacketAddress destination = header.getDestination();
                        context.setRelayInfo(destination, new EndpointInfo(profile, intersectSupport(profile, context.getInfo()), sharedKey, k, alias));
                        onError(null);
                        break;
                    }
                    // The relay's answer to the predefined registration: the relay info keeps the
                    // default key and no public key, because this path exchanges no keys.
                    case 7: {
                        ServiceError serr = rpc.getValueObject(1);
                        gotIt = true;
                        if (serr != null) {
                            onError(serr);
                            break;
                        }
                        ProvisioningReport profile = decodeProfile(rpc.getBytes(19));
                        if (profile == null) {
                            onError(new ServiceError(ErrorCode.ERROR_102, "missing parameters"));
                            break;
                        }
                        PacketAddress destination = header.getDestination();
                        context.setRelayInfo(destination, new EndpointInfo(profile, intersectSupport(profile, context.getInfo()), CryptoUtil.defaultKey, null, null));
                        onError(null);
                        break;
                    }
                    default:
                        gotIt = false;
                }
                break;
            default:
                gotIt = false;
        }
        if (!gotIt) {
            res = onUnknownResponse(header, contentId, commandId, rpc);
        }
        return res;
    }

    /**
     * Only provisioning command 1, a peer's key-exchange request, is handled. Parse failures get a
     * negative reply with code -1. Every handled request gets an ack and then a command 2 reply,
     * even when the reply carries only an error.
     */
    @Override
    public final Done onRequestReceived(Object queryContext,
                                        TransportHeader header, short contentId, short commandId,
                                        InputStream data) {
        IntKeyedMap rpc = null;
        if (TaggedLogger.isDebugEnabled()) {
            logger.debug("ProvisioningContentHandler received request [contentId: " + contentId
                    + ", commandId: " + commandId + "] from " + header.getSource());
        }
        Done res = Done.OK;
        try {
            rpc = (IntKeyedMap) ObjectSerializer.deserialize(data);
        } catch (Exception e) {
            if (TaggedLogger.isWarnEnabled()) {
                logger.warnWithThrowable("error parsing provisioning rpc", e);
            }
            return transport.sendReply(header.getDestination().getLowByte(), queryContext, false, (byte) -1);
        }
        transport.sendAck(header.getDestination().getLowByte(), queryContext);
        boolean gotIt = false;
        switch (contentId) {
            case AbstractTransport.SERVICE_PROVISIONING:
                switch (commandId) {
                    case 1:
                        IntKeyedMap ret = new IntKeyedMap();

                        byte[] k = rpc.getBytes(6);
                        byte[] ephk = rpc.getBytes(7);
                        if (ephk == null) {
                            ephk = k;
                        }
                        ProvisioningReport profile = decodeProfile(rpc.getBytes(19));

                        byte[] sharedKey = null;

                        // With no key or profile, sharedKey stays null, so nothing is stored and
                        // the reply carries ERROR_101.
                        if (k == null || profile == null) {
                            ret.put(1, new ServiceError(ErrorCode.ERROR_101));
                        } else {
                            boolean pkMisMatch = false;
                            // As on the initiating side, the public key is checked only when no
                            // ack is needed; a mismatch puts ERROR_315 in the reply and nothing is
                            // stored.
                            if (!header.isAckNeeded()) {
                                EndpointInfo oldInfo = context.getEndpointInfo(header.getDestination().getLowByte(), header.getSource());
                                if (oldInfo != null && oldInfo.getSessionKey() != null) {
                                    byte[] oldpk = oldInfo.getSessionKey();
                                    if (!CodecUtils.arraysEqual(oldpk, k)) {
                                        if (TaggedLogger.isErrorEnabled()) {
                                            logger.error("Endpoint public key miscmatch during key-renewal. This may indicate some kind of phising attempt.");
                                        }
                                        pkMisMatch = true;
                                        ret.put(1, new ServiceError(ErrorCode.ERROR_315));
                                    }
                                }
                            }
                            if (!pkMisMatch) {
                                byte[] sharedSessionKey = CryptoUtil.sharedSecret(context.getPrivateKey(), k);

                                // Each request gets a fresh ephemeral pair whose private half is
                                // dropped after this derivation; nothing is kept in
                                // pendingPrivateKeys.
                                Object[] x = CryptoUtil.generateKeyPair();

                                byte[] ephemeralShared = CryptoUtil.sharedSecret((byte[]) x[0], ephk);
                                sharedKey = CryptoUtil.deriveKey(ephemeralShared, sharedSessionKey, header.getSource(), context.getAddress());

                                // The reply carries this side's static key, ephemeral public key
                                // and profile, and echoes id 73 so the requester's id check
                                // passes.
                                ret.put(6, context.getPublicKey());
                                ret.put(7, x[1]);

                                ret.put(19, encodeProfile(this.context.getInfo()));

                                Object requestId = rpc.get(73);
                                if (requestId != null) {
                                    ret.put(73, requestId);
                                }
                            }
                        }

                        // Read before the store below overwrites it. The clone keeps the previous
                        // state and goes out with the reply. With no earlier entry, a placeholder
                        // with the new profile, no certificates and the peer's key is sent
                        // instead.
                        EndpointInfo existingEndpoint = context.getEndpointInfo(header.getDestination().getLowByte(), header.getSource());

                        byte[] oldSharedKey = null;

                        String existingAlias = null;
                        EndpointInfo existingCopy = null;
                        if (existingEndpoint != null) {
                            // The earlier entry's public key and label carry over into the new
                            // entry.
                            oldSharedKey = existingEndpoint.getPublicKey();
                            existingAlias = existingEndpoint.getLabel();
                            existingCopy = (EndpointInfo) existingEndpoint.clone();
                        } else {
                            existingCopy = new EndpointInfo(profile, new ArrayList(), null, k, null);
                        }

                        if (sharedKey != null) {
                            Done storeEndpointDone = context.setEndpointInfo(header.getDestination().getLowByte(), header.getSource(), new EndpointInfo(profile, intersectSupport(profile, context.getInfo()), sharedKey, k, oldSharedKey, existingAlias));
                            // If storing fails, the reply is replaced by one holding only
                            // ERROR_100, so the peer receives no keys for an endpoint that was not
                            // saved.
                            if (Done.isFailed(storeEndpointDone)) {
                                if (TaggedLogger.isErrorEnabled()) {
                                    logger.error("Persisting endpoint info failed: " + storeEndpointDone);
                                }
                                ret = new IntKeyedMap();
                                ret.put(1, new ServiceError(ErrorCode.ERROR_100, storeEndpointDone));
                            }
                        }
                        // The reply goes from this side's address to the requester as command 2,
                        // with the reply flag set when no ack was needed.
                        res = transport.sendReply(context.getAddress().getLowByte(), header.getSource(), (short) 2,
                                ret, queryContext, !header.isAckNeeded(), existingCopy);

                        gotIt = true;
                        break;
                    default:
                }
                break;
            default:
        }
        if (!gotIt) {
            res = onUnknownRequest(queryContext, header, contentId, commandId, rpc);
        }
        return res;
    }

}
