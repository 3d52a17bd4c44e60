/*
 * Callback interface for transport events: signals, frames with header, version, number, payload,
 * flags and length, flagged frames with an extra fc byte, and acks.
 */
package com.pelvitec.io;

public interface FrameSink {

	void onSignal(byte key);
	
	void onFrame(
			long id, 
			TransportHeader header, 
			short protocolVersion, 
			short frameNumber, 
			Object payload, 
			int flags, 
			byte length);
	
	void onFrameFlagged(
			long id, 
			TransportHeader header,
			short protocolVersion, 
			short frameNumber, 
			Object payload, 
			int flags, 
			byte length,
			byte fc);
	
	void onAck(byte cid);
}
