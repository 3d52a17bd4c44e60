/*
 * Starts the client only if it has not started yet. The check is made under receiverLock, so it
 * cannot interleave with other tasks that take that lock.
 */
package com.pelvitec.asimov.ocengine;

final class DelayedStartTask implements Runnable {

    final OCEngineService service;

    DelayedStartTask(OCEngineService aThis) {
        this.service = aThis;
    }

    @Override
    public final void run() {
        synchronized (service.receiverLock) {
            if (!service.z7ClientStarted) {
                OCEngineService.startClient(service);
            }
        }
    }
    
}
