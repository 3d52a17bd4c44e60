package com.pelvitec.io;

/**
 * A callback for transmitted packet notifications
 * 
 */
public interface PacketListener
{
  /**
   * Notification that an outgoing packet was sent completely
   * 
   * @param address the destination address for the packet
   * @param packet the transmitted packet
   */
  public void deliver(PacketAddress address, Object packet);
  public void deliver(PacketAddress address, Object packet, byte retries);
  
  /**
   * Notification that an outgoing packet failed to send
   * 
   * @param address the destination address for the packet
   * @param packet the packet that was not transmitted
   */
  public void fail(PacketAddress address, Object packet);
  
}
