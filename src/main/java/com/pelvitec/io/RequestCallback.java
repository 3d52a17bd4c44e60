package com.pelvitec.io;

import com.pelvitec.util.ServiceError;
import com.pelvitec.util.ErrorCode;
import com.pelvitec.util.Done;

public final class RequestCallback implements PacketListener {

	private ProvisioningHandler handler;
	private short callbackId;

	/**
	 * Create new request callback.
	 * 
	 * @param handler
	 *            the provisioning handler
	 */
	RequestCallback(ProvisioningHandler handler) {
		this.handler = handler;
		this.callbackId = 1;
	}

	/**
	 * Called when a packet is acknowledged.
	 * 
	 * @param address
	 *            the associated endpoint address
	 * @param context
	 *            the query context object registered by the user.
	 */
	@Override
	public final void deliver(PacketAddress address, Object context) {
		if (callbackId == 15) {
			handler.onCallback(context, address, null, callbackId);
		}
	}

	/**
	 * Called when a packet does not go through.
	 * 
	 * @param address
	 *            the associated endpoint address
	 * @param context
	 *            the query context object registered by the user.
	 * @param reason
	 *            the reason the packet can not be sent
	 */
	@Override
	public final void deliver(PacketAddress address, Object context, byte reason) {
		handler.onCallback(
				context,
				address,
				new ServiceError(ErrorCode.ERROR_104, Done.FAILED,
						"nack reason code: " + reason), callbackId);
	}

	/**
	 * Called when sending a packet times out.
	 * 
	 * @param address
	 *            the associated endpoint address
	 * @param context
	 *            the query context object registered by the user.
	 */
	@Override
	public final void fail(PacketAddress address, Object context) {
		handler.onCallback(context, address, new ServiceError(
				ErrorCode.ERROR_105, "send timed out"), callbackId);
	}
}
