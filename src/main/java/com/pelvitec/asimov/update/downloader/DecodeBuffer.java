package com.pelvitec.asimov.update.downloader;

/**
 * Decoding context.
 */

abstract class DecodeBuffer {

  /**
   * Bytes currently in buffer.
   */

  public int size;

  /**
   * Decoded data is located in this buffer.
   */

  public byte[] buffer;

}
