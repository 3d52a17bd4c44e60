/*
 * Holds one outgoing packet with its listener, address, sequence, flags and header, plus two
 * timestamps. createdMillis never changes, while timestampMillis drives expiry and is moved by
 * touch and extendTimeout. The reliable timeout applies only once a reliable packet has been
 * acknowledged, and a timeout of 0 turns expiry off.
 */
package com.pelvitec.io;

/**
 * An outgoing packet whose sending is in process
 */
public final class PendingSend
{
  private PacketListener handler;
  private Object payload;
  private PacketAddress address;
  private short sequence;
  private boolean reliable;
  private byte priority;
  private boolean acknowledged;
  private long timestampMillis;
  private boolean cancelled;
  private short flags;
  private TransportHeader header;
  private long createdMillis;
  private byte retryCount;
  
  public PendingSend(PacketListener listener, Object payload_, PacketAddress address_, 
		  			 short sequence_, boolean reliable_, byte priority_, short flags_, 
		  			 TransportHeader header_, byte retryCount_)
  {
    handler = listener;
    payload = payload_;
    address = address_;
    sequence = sequence_;
    flags = flags_;
    reliable = reliable_;
    priority = priority_;
    acknowledged = false;
    timestampMillis = System.currentTimeMillis();
    cancelled = false;
    header = header_;
    createdMillis = System.currentTimeMillis();
    retryCount = retryCount_;
  }
  
  public final PacketListener getHandler()
  {
    return handler;
  }
  
  public final boolean isExpired(long defaultTimeout, long reliableTimeout)
  {
    long timeout = (reliable && acknowledged) ? reliableTimeout : defaultTimeout;
    
    if (timeout == 0)
      return false;
    
    long elapsed = System.currentTimeMillis() - timestampMillis;
    
    return (elapsed > timeout);
  }
  
  /**
   * After this, getHandler returns null.
   */
  public final void clearHandler()
  {
    handler = null;
  }
  
  /**
   * Moves the start time back by half the remaining time. With a timeout of 10000 ms and 4000 ms
   * elapsed, the start moves back 3000 ms, so expiry comes 3000 ms later instead of 6000 ms.
   * Nothing changes once the timeout has already passed.
   */
  public final void extendTimeout(long defaultTimeout, long reliableTimeout)
  {
    long timeout = (reliable && acknowledged) ? reliableTimeout : defaultTimeout;
    
    if (timeout == 0)
      return;
    
    long elapsed = System.currentTimeMillis() - timestampMillis;
    
    if (elapsed < timeout)
      timestampMillis -= (timeout - elapsed) / 2; // wait less time -> resend more
  }
  
  public final Object getPayload()
  {
    return payload;
  }
  
  public final PacketAddress getAddress()
  {
    return address;
  }
  
  public final short getSequence()
  {
    return sequence;
  }
  
  public final short getFlags()
  {
    return flags;
  }
  
  
  public final TransportHeader getHeader()
  {
    return header;
  }
  
  public final boolean isReliable()
  {
    return reliable;
  }
  
  public final boolean isCancelled()
  {
    return cancelled;
  }
  
  public final byte getPriority()
  {
    return priority;
  }
  
  public final void markAcknowledged()
  {
    acknowledged = true;
  }
  
  /**
   * True within 500 ms of creation or of the last touch or extension.
   */
  public final boolean isRecent()
  {
    return ((System.currentTimeMillis() - timestampMillis) < 500);
  }
  
  /**
   * Restarts both the isRecent window and the expiry countdown.
   */
  public final void touch()
  {
    timestampMillis = System.currentTimeMillis();
  }
  
  public final long getCreatedMillis()
  {
    return createdMillis;
  }
  
  public final byte getRetryCount()
  {
    return retryCount;
  }

}
