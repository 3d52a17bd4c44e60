package com.pelvitec.asimov.update.downloader;

/**
 * Decoding context for base64 text: the decoded bytes are appended to
 * {@link #buffer} and counted in {@link #size}.
 */

final class Base64DecodeBuffer extends DecodeBuffer {

  /**
   * Creates a context that decodes into <code>out</code>.
   * 
   * @param out
   *          buffer receiving the decoded bytes.
   */

  Base64DecodeBuffer(byte[] out) {
    this.buffer = out;
    this.size = 0;
  }

  /**
   * Returns the 6-bit value of a base64 character, or -1 if it is none.
   */

  private static int valueOf(byte c) {
    if (c >= 'A' && c <= 'Z') return c - 'A';
    if (c >= 'a' && c <= 'z') return c - 'a' + 26;
    if (c >= '0' && c <= '9') return c - '0' + 52;
    if (c == '+' || c == '-') return 62;
    if (c == '/' || c == '_') return 63;
    return -1;
  }

  /**
   * Decodes the first <code>len</code> bytes of <code>in</code>. White space
   * is skipped; decoding stops at the first '=' padding character.
   * 
   * @param in
   *          base64 text.
   * @param len
   *          number of bytes of <code>in</code> to decode.
   * @return false if <code>in</code> is not valid base64 or does not fit into
   *         the buffer.
   */

  boolean decode(byte[] in, int len) {
    int bits = 0;
    int count = 0;

    for (int i = 0; i < len; i++) {
      byte c = in[i];
      if (c == '=') break;
      if (c == ' ' || c == '\t' || c == '\r' || c == '\n') continue;
      int value = valueOf(c);
      if (value < 0) return false;
      bits = (bits << 6) | value;
      count++;
      if (count == 4) {
        if (!put(bits >> 16) || !put(bits >> 8) || !put(bits)) return false;
        bits = 0;
        count = 0;
      }
    }

    switch (count) {
      case 0:
        return true;
      case 2:
        return put(bits >> 4);
      case 3:
        return put(bits >> 10) && put(bits >> 2);
      default:
        return false;
    }
  }

  private boolean put(int b) {
    if (size >= buffer.length) return false;
    buffer[size++] = (byte) b;
    return true;
  }
}
