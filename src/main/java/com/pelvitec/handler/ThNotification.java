/*
 * Notification record decoded from a binary stream. readFrom pulls a subscription id, a type byte,
 * an optional size byte and an optional timestamp, and size() reports how many bytes that took so
 * RecordReader can step through a batch. Sizes are kept in 100000-byte buckets, and equals and
 * hashCode compare the bucket from encodedSize() rather than the raw size.
 */
package com.pelvitec.handler;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

public final class ThNotification implements Record, Serializable {

	private int clientSubscriptionId;
	private long endpointId;
	private String armId;
	private String nodeId;
	private Date sendBy;
	private byte type;
	/**
	 * For type 1 this holds the top of the decoded bucket, e.g. 299999 for an encoded byte of 3;
	 * other types leave it 0.
	 */
	private long size;
	private boolean extended = false;
	
	/**
	 * Maps size back to its one-byte bucket, capped at 255: 299999 / 100000 + 1 = 3, the same byte
	 * readFrom decoded.
	 */
	private int encodedSize() {
		return Math.min(0xff, (int)(size / 100000) + 1);
	}
	
	// Encoded length of this record in bytes.
	public final byte size() {
		// With extended false the base is 6 bytes (4 for the id, 1 for the type, 1 for the size
		// byte), less 1 when type is not 1 because no size byte is read, plus 8 once a timestamp
		// is present; type 1 with a timestamp gives 14.
		byte result = (byte)((extended ? 4 : 6)
				- (type == 1 ? 0 : 1)
				+ (sendBy == null ? 0 : 8)
				);
		return result;
	}
	
	public final void readFrom(DataInputStream in, byte size) throws IOException {
		clientSubscriptionId = in.readInt();
		type = in.readByte();
		// Only type 1 carries the size byte, read unsigned, so 0xff decodes to 255 * 100000 - 1 =
		// 25499999.
		if (type == 1) {
			this.size = ((in.readByte() & 0xff) * 100000) - 1;
		}
		// eight extra bytes carry the send-by timestamp
		if ((size - size()) == 8) {
			sendBy = new Date(in.readLong());
		}
	}

	public final long getSize() {
		return size;
	}
	
	public final byte getType() {
		return type;
	}
	
	public final int getClientSubscriptionId() {
		return clientSubscriptionId;
	}
	
	public final boolean equals(Object obj) {
		if (this == obj){
	        return true;
		}
	    if (obj == null) { 
	        return false;
		}
	    if (!(getClass() == obj.getClass())) { 
	        return false;
		}
	    ThNotification other = (ThNotification) obj;
	    if (clientSubscriptionId != other.clientSubscriptionId) {
	        return false;
		}
	    if (endpointId != other.endpointId) {
	        return false;
		}
        if (nodeId == null) {
            if (other.nodeId != null) {
                return false;
            }
        } else if (!nodeId.equals(other.nodeId)) {
            return false;
        }
        if (armId == null) {
            if (other.armId != null) {
                return false;
            }
        } else if (!armId.equals(other.armId)) {
            return false;
        }
        
        if (sendBy == null) {
            if (other.sendBy != null) {
                return false;
            }
        } else if (!sendBy.equals(other.sendBy)) {
            return false;
        }
	    if (type != other.type) {
	        return false;
		}
	    // Raw sizes in the same bucket compare equal, e.g. 250000 and 299999 both encode to 3.
	    if (encodedSize() != other.encodedSize()) {
	        return false;
		}
	    return true;
	}

	public final int hashCode() {
		final int prime = 31;
	    int result = 1;
	    result = prime * result + (clientSubscriptionId ^ (clientSubscriptionId >>> 32));
	    result = prime * result + (int) (endpointId ^ (endpointId >>> 32));
	    result = prime * result + ((nodeId == null) ? 0 : nodeId.hashCode());
	    result = prime * result + ((armId == null) ? 0 : armId.hashCode());
	    result = prime * result + ((sendBy == null) ? 0 : sendBy.hashCode());
	    result = prime * result + type;
	    // Uses encodedSize() as equals does, so equal notifications hash alike even when their raw
	    // sizes differ.
	    result = prime * result + encodedSize();
	    return result;
	}
	
	public final String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("ThNotification [");
		buffer.append("clientSubscriptionId=").append(clientSubscriptionId);
		buffer.append(", endpointId=").append(endpointId);
		buffer.append(", armId=").append(armId);
		buffer.append(", nodeId=").append(nodeId);
		buffer.append(", sendBy=").append(sendBy);
		buffer.append(", type=").append(type);
		buffer.append(", size =").append(size);
		buffer.append("]");
		return buffer.toString();
	}
}
