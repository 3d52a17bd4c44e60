package com.pelvitec.client.core;

import android.text.TextUtils;

import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.io.MultiplexTransport;
import com.pelvitec.io.StreamFactory;
import com.pelvitec.io.TransportHeader;
import com.pelvitec.util.Done;
import com.pelvitec.util.IntKeyedMap;
import com.pelvitec.util.ObjectSerializer;

import java.io.IOException;
import java.io.InputStream;

public class UpgradeNotificationHandler implements StreamFactory {

    private static final TaggedLogger log = TaggedLogger
            .getInstance(UpgradeNotificationHandler.class);
    private final UpgradeListener handler;
    private final MultiplexTransport transport;

    public UpgradeNotificationHandler(MultiplexTransport transport, UpgradeListener handler) {
        this.transport = transport;
        this.handler = handler;
        transport.registerStreamFactory(Protocol.PROTOCOL_DOWNLOADER, this);
        transport.setMaxVersion(Protocol.PROTOCOL_DOWNLOADER, Protocol.VERSION_DOWNLOADER);
    }

    @Override
    public final Done onRequestReceived(Object token, TransportHeader header, short protocol,
            short version, InputStream in) {
        return Done.OK;
    }

    private Done handleUpgradeResponse(Object token, TransportHeader header, InputStream in) {
        IntKeyedMap upgradeResponse = null;
        try {
            upgradeResponse = (IntKeyedMap) ObjectSerializer.deserialize(in);
        } catch (IOException e) {
            if(TaggedLogger.isWarnEnabled()) {
                log.warnWithThrowable("Decoding the recevied data failed.", e);
            }
            byte destinationId = header.getDestination().getLowByte();
            header.getSource();
            return transport.sendReply(destinationId, token, false, (byte) -1);
        }
        String packageUri = upgradeResponse.getStringValue(Protocol.Upgrade.packageUri);
        final boolean isValid = packageUri != null && !TextUtils.isEmpty(packageUri);
        if(isValid) {
            if (TaggedLogger.isInfoEnabled()) {
                log.info("Received upgrade available notification. Starting download, uri= "
                        + packageUri);
            }
            handler.startDownload(packageUri);
        }
        byte destinationId = header.getDestination().getLowByte();
        header.getSource();
        return transport.sendAck(destinationId, token);
    }

    @Override
    public final Done onDataReceived(Object token, TransportHeader header, short protocol,
            short version, InputStream in) {
        Done done = Done.OK;
        //if protocols and versions match only then handle it
        if(protocol == Protocol.PROTOCOL_DOWNLOADER &&
                version == Protocol.VERSION_DOWNLOADER) {
            done = handleUpgradeResponse(token, header, in);
        }
        return done;
    }

    @Override
    public final Done onResponseReceived(Object token, TransportHeader header, short protocol,
            short version, InputStream in) {
        return Done.OK;
    }

    /**
     * Defines protocol related constants
     */
    private static class Protocol {

        /**
         * Downloader protocol id
         */
        static final short PROTOCOL_DOWNLOADER = 7;

        /**
         * Downloader protocol version
         */
        static final short VERSION_DOWNLOADER = 3;

        /**
         * Keys of the upgrade notification
         */
        static class Upgrade {
            /**
             * Key of the package URI.
             */
            static final int packageUri = 0;
        }
    }
}
