/*
 * Implements FrameSink for the transport: each frame, signal or ack callback becomes one call to
 * reportNetLog. toOperationType maps a header opcode, and for data frames also a command and
 * service id, to an OperationType. reportNetLog puts the byte count into the column that matches
 * the direction and adds the relay host and port from resources plus several values encoded as
 * byte ordinals. Cached-data operations that carry a CachedDataToken are handled differently:
 * their server byte counts are added to that token and no log record is written. onFrame logs
 * frames as SERVER_IN and onFrameFlagged as SERVER_OUT.
 */
package com.pelvitec.client.core;

import static com.pelvitec.client.core.TrafficDirection.*;
import static com.pelvitec.telemetry.OperationType.*;
import static com.pelvitec.telemetry.ProtocolType.PROT_7TP;

import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.io.CachedDataToken;
import com.pelvitec.io.FrameSink;
import com.pelvitec.io.TransportHeader;
import com.pelvitec.oc.R;
import com.pelvitec.telemetry.AppCategory;
import com.pelvitec.asimov.ocengine.receivers.NetworkType;
import com.pelvitec.telemetry.OperationType;
import com.pelvitec.telemetry.RadioAwareState;
import com.pelvitec.util.ErrorCode;

/**
 * Forwards transport traffic events to the OCEngine network log
 */
final public class TrafficLogger implements FrameSink {

    /**
     * Only opcode 0 (data) looks at the command and service id. For example, opcode 0, command 288
     * and serviceId 1004 give OP_Z7_GET_CACHED_DATA. A known command with an unlisted service id
     * gives OP_Z7_UNKNOWN, an unlisted command gives OP_Z7_DATA, and an opcode outside 0 to 5
     * gives OP_Z7_UNKNOWN.
     */
    private static OperationType toOperationType(int opcode, int serviceId, short command) {
        switch (opcode) {
            case 0: // data
                switch (command) {
                    case 288: // polling
                        switch (serviceId) {
                            case 1001:
                                return OP_Z7_START_POLL_CMD;
                            case 1002:
                                return OP_Z7_STOP_POLL_CMD;
                            case 1003:
                                return OP_Z7_INVALIDATION_DATA;
                            case 1004:
                                return OP_Z7_GET_CACHED_DATA;
                            case 1006:
                                return OP_Z7_MIXED_LIST;
                            case 1007:
                                return OP_Z7_SET_CLUMPING;
                            case 1008:
                                return OP_Z7_FLUSH_CLUMPING;
                            case 1009:
                                return OP_Z7_GENERATE_CERT_KEY;
                            default:
                                return OP_Z7_UNKNOWN;
                        }
                    case 289:
                        switch (serviceId) {
                            case 1:
                                return OP_Z7_REPORT;
                            case 2:
                                return OP_Z7_REPORT;
                            default:
                                return OP_Z7_UNKNOWN;
                        }
                    case
                        291: //policy
                        switch (serviceId) {
                            case 1:
                                return OP_Z7_POLICY_GET;
                            case 2:
                                return OP_Z7_POLICY_GET;
                            case 6:
                                return OP_Z7_POLICY_GET;
                            case 3:
                                return OP_Z7_POLICY_UPDATE;
                            default:
                                return OP_Z7_UNKNOWN;
                        }
                    case 296:
                        switch (serviceId) {
                            case 2:
                                return OP_Z7_FIREWALL_POLICY_GET;
                            case 3:
                                return OP_Z7_FIREWALL_POLICY_GET;
                            case 5:
                                return OP_Z7_FIREWALL_POLICY_GET;
                            case 1:
                                return OP_Z7_FIREWALL_POLICY_UPDATE;
                            default:
                                return OP_Z7_UNKNOWN;
                        }
                    default:
                        return OP_Z7_DATA;
                }
            case 1:
                return OP_Z7_ACK;
            case 2:
                return OP_Z7_NACK;
            case 3:
                return OP_Z7_PING;
            case 4:
                return OP_Z7_PACK;
            case 5:
                return OP_Z7_STATUS;
        }
        return OP_Z7_UNKNOWN;
    }

    private static void reportNetLog(long timestamp, int bytesTransferred,
                                     OperationType operationCode, int networkType,
                                     TrafficDirection trafficDirection,
                                     Object requestToken, int errorCode, byte requestId,
                                     byte radioAwareStatus) {
        // The token path is taken only when the token really is a CachedDataToken; otherwise a
        // cached-data operation is logged like any other. Only SERVER_IN and SERVER_OUT add bytes,
        // so a token at 100 server bytes in that gets a 40-byte SERVER_IN frame ends at 140. Other
        // directions are dropped.
        if (operationCode == OP_Z7_GET_CACHED_DATA
            && requestToken instanceof CachedDataToken) {
            CachedDataToken cacheToken = (CachedDataToken) requestToken;
            if (SERVER_IN.equals(trafficDirection)) {
                cacheToken.setServerBytesIn(cacheToken.getServerBytesIn() + bytesTransferred);
            } else if (SERVER_OUT.equals(trafficDirection)) {
                cacheToken.setServerBytesOut(cacheToken.getServerBytesOut() + bytesTransferred);
            }
        } else {
            // Exactly one of the six byte columns is non-zero: a 120-byte SERVER_OUT event sends
            // 0,120,0,0,0,0. Host and port come from resources, not the preference overrides that
            // ClientEngine uses. The app category is always FOREGROUND here, and network type 1 is
            // logged as IF_SMS while every other type is logged as IF_UNKNOWN.
            OCEngine.reportZ7NetLog(timestamp, SERVER_IN.equals(trafficDirection) ? bytesTransferred
                                                : 0, SERVER_OUT.equals(trafficDirection) ? bytesTransferred : 0,
                CLIENT_IN.equals(trafficDirection) ? bytesTransferred
                    : 0, CLIENT_OUT.equals(trafficDirection) ? bytesTransferred : 0,
                CACHE_IN.equals(trafficDirection) ? bytesTransferred
                    : 0, CACHE_OUT.equals(trafficDirection) ? bytesTransferred : 0,
                AppContext.appContext.getResources().getString(R.string.general_relay_host),
                AppContext.appContext.getResources().getInteger(R.integer.general_relay_port),
                (byte) operationCode.ordinal(),
                (byte) AppCategory.FOREGROUND.ordinal(),
                (byte) (networkType == 1 ? NetworkType.IF_SMS.ordinal()
                    : NetworkType.IF_UNKNOWN.ordinal()),
                requestId,
                (byte) PROT_7TP.ordinal(), errorCode,
                radioAwareStatus);
        }
    }

    @Override
    public void onSignal(byte appCategory) {
        // Logs a fixed 2-byte keepalive as server input, with network type 0, no token and error
        // code ERROR_0.
        reportNetLog(System.currentTimeMillis(), 2, OP_Z7_KEEPALIVE, 0, SERVER_IN, null,
            ErrorCode.ERROR_0.getValue(), appCategory,
            (byte) RadioAwareState.NOT_RADIO_AWARE.ordinal());
    }

    @Override
    public void onFrame(long timeStamp, TransportHeader header, short serviceId, short command,
                        Object requestToken, int errorCode, byte appCategory) {

        // The header's dispatch state is passed as the network type, so a value of 1 is logged as
        // SMS.
        reportNetLog(timeStamp, header.getPacketSize(),
            toOperationType(header.getOpcode(), command, serviceId),
            header.getDispatchState(), SERVER_IN, requestToken, errorCode, appCategory,
            (byte) RadioAwareState.NOT_RADIO_AWARE.ordinal());
    }

    @Override
    public void onFrameFlagged(long timeStamp, TransportHeader header, short serviceId,
                               short command, Object requestToken, int errorCode,
                               byte appCategory, byte radioAwareStatus) {
        reportNetLog(timeStamp, header.getPacketSize(),
            toOperationType(header.getOpcode(), command, serviceId),
            header.getDispatchState(), SERVER_OUT, requestToken, errorCode, appCategory,
            radioAwareStatus);
    }

    @Override
    public void onAck(byte appCategory) {
        // Same fixed 2-byte keepalive record as onSignal, but counted as server output.
        reportNetLog(System.currentTimeMillis(), 2, OP_Z7_KEEPALIVE, 0, SERVER_OUT, null,
            ErrorCode.ERROR_0.getValue(), appCategory,
            (byte) RadioAwareState.NOT_RADIO_AWARE.ordinal());

    }

}
