/*
 * Maps Lifecycle callbacks onto a ConnectionManager: start and stop both restart its transport
 * timeout, while reset disconnects it with the keep-alive timeout event.
 */
package com.pelvitec.io;

import com.pelvitec.client.connection.ConnectionEvent;
import com.pelvitec.client.connection.ConnectionManager;

public final class KeepAliveListener implements Lifecycle {
   private final ConnectionManager client;

   @Override
   public final void reset() {
      this.client.disconnect(ConnectionEvent.DISCONNECT_KEEPALIVE_TO);
   }

   public KeepAliveListener(ConnectionManager client) {
      this.client = client;
   }

   @Override
   public final void stop() {
      this.client.restartTransportTimeout();
   }

   @Override
   public final void start() {
      this.client.restartTransportTimeout();
   }
}
