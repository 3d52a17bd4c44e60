/*
 * Stores long values under small integer keys and serialises them as a sequence of pairs, each a
 * tag byte holding the key followed by a varint holding the value. Bit 128 set on a tag marks the
 * last pair, so read stops after consuming it and write sets it only on the final entry. Keys must
 * therefore stay below 128 to round-trip. encodedLength counts the same bytes write produces, and
 * equality compares the entry maps.
 */
package com.pelvitec.io;

import com.pelvitec.util.BundleStore;
import com.pelvitec.util.IntKeyedMap;
import com.pelvitec.util.Varint;
import com.pelvitec.util.VarintInputStream;
import com.pelvitec.util.VarintOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class VarintHeader {
   private IntKeyedMap entries = new IntKeyedMap();

   /**
    * Each entry costs one tag byte plus the varint size of its value; for example, two entries
    * whose values each need two varint bytes give 2 × (2 + 1) = 6.
    */
   public final int encodedLength() {
      int length = 0;

      for(int index = 0; index < this.entries.size(); ++index) {
         length += Varint.sizeOf((Long)this.entries.valueAt(index)) + 1;
      }

      return length;
   }

   public final boolean isEmpty() {
      return this.entries.isEmpty();
   }

   /**
    * Stores under key 0 and replaces any value already held there.
    */
   public final void prependValue(long value) {
      this.entries.put(0, new Long(value));
   }

   /**
    * Entries read are added to those already held, and a repeated key overwrites the earlier
    * value. Only the end flag or an exception stops the loop.
    */
   public final void read(InputStream stream) throws IOException {
      VarintInputStream input = new VarintInputStream(stream);
      boolean done = false;

      do {
         int key = input.readTag();
         // A negative tag means the stream ended before the flagged last entry.
         if (key < 0) {
            throw new EOFException();
         }

         if (key >= 0) {
            // the high bit marks the last entry of the header
            if ((key & 128) != 0) {
               // Clearing the flag recovers the key; for example, tag 0x85 gives key 5 and ends
               // the header after its value.
               key ^= 128;
               done = true;
            }

            long value = input.readVarLong();
            this.entries.put(key, new Long(value));
         } else {
            done = true;
         }
      } while(!done);
   }

   @Override
   public final String toString() {
      return this.entries.toString();
   }

   public final void write(OutputStream stream) throws IOException {
      VarintOutputStream output = new VarintOutputStream(stream);
      // An empty header is refused because there would be no last tag to carry the end flag, and
      // read could not find the end.
      if (this.entries.isEmpty()) {
         throw new IllegalStateException("Nothing to write to output stream, header container is empty");
      } else {
         for(int index = 0; index < this.entries.size(); ++index) {
            int key = this.entries.keyAt(index);
            // For example, keys 0 and 5 are written with tags 0x00 and 0x85, in the map's index
            // order.
            int tag = index == this.entries.size() - 1 ? key | 128 : key;
            long value = (Long)this.entries.valueAt(index);
            output.write(tag);
            output.writeVarLong(value);
         }

      }
   }

   @Override
   public final int hashCode() {
      int hash;
      if (this.entries == null) {
         hash = 0;
      } else {
         hash = this.entries.hashCode();
      }

      return 31 + hash;
   }

   @Override
   public final boolean equals(Object other) {
      boolean equal = true;
      if (this != other) {
         if (other == null) {
            equal = false;
         } else if (this.getClass() != other.getClass()) {
            equal = false;
         } else {
            VarintHeader header = (VarintHeader)other;
            if (this.entries == null) {
               if (header.entries != null) {
                  equal = false;
               }
            } else if (BundleStore.findDifference(this.entries, header.entries) != null) {
               equal = false;
            }
         }
      }

      return equal;
   }
}
