/*
 * Dispatches provisioning messages by content id and command id, passing responses, data and
 * callbacks to abstract hooks that subclasses implement and sending anything it does not handle to
 * ProvisioningHandler. Its main job is a two-step key renewal with a peer. A request with command
 * 9 checks the peer's key against the stored endpoint info, derives a new key, and keeps the
 * pending info and a random token in fields. A later request with command 11 must return that
 * token encrypted under the derived key before the pending info is committed to the connection
 * context. Those two fields carry the state between the steps.
 */
package com.pelvitec.io;

import com.pelvitec.crypto.CryptoUtil;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.util.CodecUtils;
import com.pelvitec.util.Done;
import com.pelvitec.util.ErrorCode;
import com.pelvitec.util.IntKeyedMap;
import com.pelvitec.util.ServiceError;

public abstract class ProvisioningContentHandler extends ProvisioningHandler {
   private static final TaggedLogger log;
   // Endpoint info negotiated during key renewal, committed once the connector token is verified
   private EndpointInfo endpointInfo;
   /**
    * Random 256-byte token sent in the command 9 reply; set and cleared together with
    * endpointInfo.
    */
   private byte[] storedToken;

   @Override
   protected final Done onUnknownResponse(TransportHeader header, short contentId, short commandId, IntKeyedMap params) {
      Done result = Done.OK;
      switch(contentId) {
      case 2:
         switch(commandId) {
         case 2:
            params.getValueObject(1);
            this.onStart();
            return result;
         case 4:
            params.getValueObject(1);
            this.onRekey();
            return result;
         case 16:
            params.getValueObject(1);
            this.onSync();
            return result;
         case 18:
            params.getValueObject(1);
            this.reset();
            return result;
         case 24:
            params.getValueObject(1);
            params.getStringValue(24);
            this.onRestart();
            return result;
         default:
            if (TaggedLogger.isErrorEnabled()) {
               log.error("Z7ClientProvisioningContentHandler does not handle response commandId " + commandId + " for contentId " + contentId);
            }

            return result;
         }
      case 3:
         if (TaggedLogger.isErrorEnabled()) {
            log.error("Z7ClientProvisioningContentHandler does not handle commandId " + commandId + " for contentId " + contentId);
         }

         return result;
      case 4:
         switch(commandId) {
         case 2:
            params.getValueObject(1);
            params.getList(53);
            params.getList(78);
            // The short under key 30 defaults to 0 when missing and is narrowed to a byte.
            byte channel = (byte)params.getShort(30, (short)0);
            header.getSource();
            long id = header.getSource().getValue();
            new PacketAddress(id, channel, (byte)0);
            params.getBoolean(66);
            params.getSparseMap(67);
            this.onStop();
            return result;
         default:
            if (TaggedLogger.isErrorEnabled()) {
               log.error("Z7ClientProvisioningContentHandler does not handle commandId " + commandId + " for contentId " + contentId);
            }

            return result;
         }
      default:
         if (TaggedLogger.isErrorEnabled()) {
            log.error("Z7ClientProvisioningContentHandler does not handle contentId " + contentId);
         }

         return result;
      }
   }

   public abstract void onRekey();

   @Override
   protected final Done onUnknownData(Object request, TransportHeader header, short contentId, short commandId, IntKeyedMap params) {
      if (TaggedLogger.isDebugEnabled()) {
         log.debug("Z7ClientProvisioningContentHandler received data [contentId: " + contentId + ", commandId: " + commandId + "] from " + header.getSource());
      }

      boolean handled = true;
      Done result = Done.OK;
      switch(contentId) {
      case 3:
         switch(commandId) {
         case 13:
            break;
         default:
            if (TaggedLogger.isErrorEnabled()) {
               log.error("Z7ClientProvisioningContentHandler does not handle data commandId " + commandId + " for contentId " + contentId);
            }
            handled = false;
            break;
         }
         break;
      case 4:
         switch(commandId) {
         case 3:
            if (TaggedLogger.isDebugEnabled()) {
               log.debug("LOGOUT");
            }

            header.getSource();
            header.getDestination();
            break;
         case 4:
            params.getBoolean(51);
            if (TaggedLogger.isDebugEnabled()) {
               log.debug("RELOGIN_REQUIRED_RECEIVED");
            }

            header.getSource();
            header.getDestination();
            params.getValueObject(1);
            this.onRelogin();
            break;
         default:
            if (TaggedLogger.isErrorEnabled()) {
               log.error("Z7ClientProvisioningContentHandler does not handle data commandId " + commandId + " for contentId " + contentId);
            }
            handled = false;
            break;
         }
         break;
      default:
         if (TaggedLogger.isErrorEnabled()) {
            log.error("Z7ClientProvisioningContentHandler does not handle contentId " + contentId);
         }
         handled = false;
      }

      if (!handled) {
         result = super.onUnknownData(request, header, contentId, commandId, params);
      }

      return result;
   }

   public abstract void onSync();

   public abstract void onRestart();

   public abstract void reset();

   public abstract void onStop();

   public abstract void onStart();

   @Override
   public final void onCallback(Object request, PacketAddress address, ServiceError error, short callbackId) {
      switch(callbackId) {
      case 16:
         this.onRekey();
         break;
      case 17:
         this.onStop();
         break;
      case 18:
         this.onStart();
         break;
      case 19:
         this.onSync();
         break;
      case 20:
         this.reset();
         break;
      case 21:
         this.onRestart();
         break;
      default:
         super.onCallback(request, address, error, callbackId);
      }

   }

   public ProvisioningContentHandler(MultiplexTransport transport, TransportConnection context, int id) {
      super(transport, context, id);
   }

   @Override
   protected final Done onUnknownRequest(Object request, TransportHeader header, short contentId, short commandId, IntKeyedMap params) {
      boolean handled = false;
      IntKeyedMap response;
      switch(contentId) {
      case 3:
         switch(commandId) {
         case 9:
            response = new IntKeyedMap();
            byte[] endpointKey = params.getBytes(6);
            byte[] ephemeralKey = params.getBytes(7);
            // The peer's ephemeral key is used for agreement when present; otherwise the static
            // endpoint key is used for both secrets.
            byte[] agreementKey = ephemeralKey == null ? endpointKey : ephemeralKey;
            ProvisioningReport profile = this.decodeProfile(params.getBytes(19));
            // Both the static endpoint key and a decodable profile are required; if either is
            // missing, the reply carries ERROR_101 and no pending state changes.
            if (endpointKey != null && profile != null) {
               boolean untrusted = false;
               // The stored info is keyed by the destination's low byte and the source address,
               // the same pair used when committing in command 11.
               EndpointInfo previousInfo = this.context.getEndpointInfo(header.getDestination().getLowByte(), header.getSource());
               if (previousInfo != null) {
                  // The stored session key holds the endpoint key accepted at the last renewal
                  // (see the constructor call below), so a mismatch means the peer presented a
                  // different static key. A null stored session key passes this check.
                  if (previousInfo.getSessionKey() != null && !CodecUtils.arraysEqual(previousInfo.getSessionKey(), endpointKey)) {
                     if (TaggedLogger.isErrorEnabled()) {
                        log.error("Endpoint public key miscmatch during key-renewal. This may indicate some kind of phising attempt.");
                     }

                     untrusted = true;
                  }
               } else {
                  if (TaggedLogger.isErrorEnabled()) {
                     log.error("No old endpoing information found. Cannot trust this endpoint.");
                  }

                  untrusted = true;
               }

               if (untrusted) {
                  // A rejected renewal replies with ERROR_315 and leaves any earlier pending info
                  // and token untouched.
                  response.put(1, new ServiceError(ErrorCode.ERROR_315));
               } else {
                  byte[] privateKey = this.context.getPrivateKey();
                  // Index 0 of the generated pair is used as the private half in the agreement
                  // below and index 1 is sent to the peer under key 7.
                  Object[] keyPair = CryptoUtil.generateKeyPair();
                  byte[] staticSecret = CryptoUtil.sharedSecret(privateKey, endpointKey);
                  // The derived key mixes the ephemeral agreement with the static agreement
                  // between our private key and the peer's endpoint key, and is bound to the
                  // source and destination addresses.
                  byte[] derivedKey = CryptoUtil.deriveKey(CryptoUtil.sharedSecret((byte[])keyPair[0], agreementKey), staticSecret, header.getSource(), header.getDestination());
                  response.put(6, this.context.getPublicKey());
                  response.put(7, keyPair[1]);
                  response.put(19, this.encodeProfile(this.context.getInfo()));
                  // Key 73 is echoed back unchanged when the request carries it; command 11 does
                  // the same.
                  Object extra = params.get(73);
                  if (extra != null) {
                     response.put(73, extra);
                  }

                  // The derived key goes into the public-key slot, which command 11 uses for
                  // decryption, and the peer's endpoint key goes into the session-key slot, which
                  // the next renewal compares against. The secret key and label are null.
                  EndpointInfo pendingInfo = new EndpointInfo(profile, this.intersectSupport(profile, this.context.getInfo()), derivedKey, endpointKey, (String)null);
                  this.endpointInfo = null;
                  this.endpointInfo = pendingInfo;
                  // The peer must return this token encrypted under the derived key in command 11.
                  byte[] newToken = CryptoUtil.randomBytes(256);
                  response.put(72, newToken);
                  this.storedToken = newToken;
               }
            } else {
               response.put(1, new ServiceError(ErrorCode.ERROR_101));
            }

            this.transport.sendReply(header.getDestination().getLowByte(), header.getSource(), (short)10, response, request, false, null);
            handled = true;
            break;
         case 11:
            response = new IntKeyedMap();
            boolean failed = false;
            // Checks run in order, and the first failure sets the error and skips the rest, so a
            // reply carries at most one error. A missing pending info or token gives ERROR_400; a
            // missing, undecryptable or mismatched token gives ERROR_101. On failure the pending
            // info and token are kept.
            if (this.endpointInfo == null) {
               if (TaggedLogger.isErrorEnabled()) {
                  log.error("Temporary endpoint info not found.");
               }

               response.put(1, new ServiceError(ErrorCode.ERROR_400));
               failed = true;
            }

            if (!failed && this.storedToken == null) {
               if (TaggedLogger.isErrorEnabled()) {
                  log.error("Stored provisioning token not found.");
               }

               response.put(1, new ServiceError(ErrorCode.ERROR_400));
               failed = true;
            }

            if (!failed && params.getBytes(72) == null) {
               if (TaggedLogger.isErrorEnabled()) {
                  log.error("No token sent by connector.");
               }

               response.put(1, new ServiceError(ErrorCode.ERROR_101));
               failed = true;
            }

            byte[] decryptedToken = null;
            if (!failed) {
               // Decrypts with the derived key stored in the pending info's public-key slot.
               decryptedToken = CryptoUtil.decrypt(this.endpointInfo.getPublicKey(), params.getBytes(72));
               if (decryptedToken == null) {
                  if (TaggedLogger.isErrorEnabled()) {
                     log.error("Decrypting connector encrypted token failed.");
                  }

                  response.put(1, new ServiceError(ErrorCode.ERROR_101));
                  failed = true;
               } else if (!CodecUtils.arraysEqual(decryptedToken, this.storedToken)) {
                  if (TaggedLogger.isErrorEnabled()) {
                     log.error("Decrypted connector token does not match clients token. Ecryption key exchange failed.");
                  }

                  response.put(1, new ServiceError(ErrorCode.ERROR_101));
                  failed = true;
               }
            }

            if (!failed) {
               response.put(72, decryptedToken);
               Object extra = params.get(73);
               if (extra != null) {
                  response.put(73, extra);
               }

               // Commits the pending info under the same key as the lookup in command 9, then
               // clears both fields so a repeated command 11 fails with ERROR_400.
               this.context.setEndpointInfo(header.getDestination().getLowByte(), header.getSource(), this.endpointInfo);
               this.endpointInfo = null;
               this.storedToken = null;
               if (TaggedLogger.isInfoEnabled()) {
                  log.info("Successfully changed connector encryption key.");
               }
            }

            this.transport.sendReply(header.getDestination().getLowByte(), header.getSource(), (short)12, response, request, false, null);
            handled = true;
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

      // Requests that were not handled take their result from the superclass.
      return handled ? Done.OK : super.onUnknownRequest(request, header, contentId, commandId, params);
   }

   public abstract void onRelogin();

   static {
      log = TaggedLogger.getInstance(ProvisioningContentHandler.class);
   }
}
