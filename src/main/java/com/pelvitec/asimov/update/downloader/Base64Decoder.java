package com.pelvitec.asimov.update.downloader;

/**
 * Converts base64 binary representation to byte array.
 */

public class Base64Decoder {

  /**
   * Not intended to be instantiated.
   */

  private Base64Decoder() {}

  /**
   * Decodes <code>input</code>.
   * 
   * @param input
   *          text representation to be converted into byte array.
   * @throws IllegalArgumentException
   *           if <code>input</code> is not a valid base64 representation.
   * @return decoded base64.
   */

  static public byte[] decodeBase64(String input) {
    // guess at the size of the output
    byte[] tmp = input.getBytes();
    int length = tmp.length;
    Base64DecodeBuffer decoder;
    byte[] out;
  
    decoder = new Base64DecodeBuffer(new byte[length*3/4]);
    if (!decoder.decode(tmp, length))
      throw new IllegalArgumentException("bad base-64");
    // trim the excess
    if (decoder.size == decoder.buffer.length)
      out = decoder.buffer;
    else {
      out = new byte[decoder.size];
      System.arraycopy(decoder.buffer, 0, out, 0, decoder.size);
    }
    return out;
  }
}
