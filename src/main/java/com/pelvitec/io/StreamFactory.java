/*
 * Receives incoming streams of three kinds (data, response and request). Each is given the
 * connection, packet header, protocol id, channel id and input stream, and answers with a Done
 * status.
 */
package com.pelvitec.io;

import com.pelvitec.util.Done;

import java.io.InputStream;

/** The consumer of incoming streams 
 **/
public interface StreamFactory
{		
  public Done onDataReceived(Object connection, 
		  					 TransportHeader h, short protocol, short channelId, InputStream in);
  
  public Done onResponseReceived(Object connection, 
		  						 TransportHeader h, short protocol, short channelId, InputStream in);
  
  public Done onRequestReceived(Object connection, 
		  						TransportHeader h, short protocol, short channelId, InputStream in);
}
