/*
 * Holds one endpoint's profile, certificate list, three key byte arrays and label, and converts
 * them to and from an IntKeyedMap payload. toPayload writes each field under a fixed integer key,
 * and the IntKeyedMap constructor reads them back from the same keys, so the two must be changed
 * together. The remaining methods get or set single fields, and clone builds a new holder from the
 * same field references.
 */
package com.pelvitec.io;

import com.pelvitec.util.IntKeyedMap;
import java.util.List;

public final class EndpointInfo {
   private ProvisioningReport profile;
   private List certificates;
   private byte[] publicKey;
   private byte[] sessionKey;
   private byte[] secretKey;
   private String label;

   public final IntKeyedMap toPayload() {
      IntKeyedMap profileMap;
      // A null profile is written as an empty map, so key 10004 always holds a map; reading the
      // payload back then builds a ProvisioningReport from that empty map instead of restoring
      // null.
      if (this.profile == null) {
         profileMap = new IntKeyedMap();
      } else {
         profileMap = new IntKeyedMap(this.profile);
      }

      // Keys run 10000 to 10006 with 10003 unused; each must match the key used by the IntKeyedMap
      // constructor below.
      IntKeyedMap payload = new IntKeyedMap();
      payload.put(10000, this.certificates);
      payload.put(10001, this.publicKey);
      payload.put(10002, this.sessionKey);
      payload.put(10004, profileMap);
      payload.put(10005, this.secretKey);
      payload.put(10006, (Object)this.label);
      return payload;
   }

   public final List getCertificates() {
      return this.certificates;
   }

   public final byte[] getPublicKey() {
      return this.publicKey;
   }

   public final void setCertificates(List certificates) {
      this.certificates = certificates;
   }

   public final void setPublicKey(byte[] publicKey) {
      this.publicKey = publicKey;
   }

   public final byte[] getSecretKey() {
      return this.secretKey;
   }

   public final void setSecretKey(byte[] secretKey) {
      this.secretKey = secretKey;
   }

   @Override
   public final Object clone() {
      // The list and the arrays are passed by reference, so the clone and the original share them,
      // and writing into a key array through one is seen by the other.
      return new EndpointInfo(this.profile, this.certificates, this.publicKey, this.sessionKey, this.secretKey, this.label);
   }

   /**
    * Leaves the secret key null.
    */
   public EndpointInfo(ProvisioningReport profile, List certificates, byte[] publicKey, byte[] sessionKey, String label) {
      this(profile, certificates, publicKey, sessionKey, (byte[])null, label);
   }

   public final byte[] getSessionKey() {
      return this.sessionKey;
   }

   public EndpointInfo(ProvisioningReport profile, List certificates, byte[] publicKey, byte[] sessionKey, byte[] secretKey, String label) {
      this.profile = profile;
      this.certificates = certificates;
      this.publicKey = publicKey;
      this.sessionKey = sessionKey;
      this.secretKey = secretKey;
      this.label = label;
   }

   public final void setProfile(ProvisioningReport profile) {
      this.profile = profile;
   }

   /**
    * The profile is always non-null after this constructor, even when the payload had no entry
    * under key 10004.
    */
   public EndpointInfo(IntKeyedMap payload) {
      this.certificates = payload.getList(10000);
      this.publicKey = payload.getBytes(10001);
      this.sessionKey = payload.getBytes(10002);
      this.profile = new ProvisioningReport(payload.getSparseMap(10004));
      this.secretKey = payload.getBytes(10005);
      this.label = payload.getStringValue(10006);
   }

   public final String getLabel() {
      return this.label;
   }

   @Override
   public final String toString() {
      StringBuffer buffer = new StringBuffer();
      buffer.append("[profile=").append(this.profile);
      return buffer.toString();
   }
}
