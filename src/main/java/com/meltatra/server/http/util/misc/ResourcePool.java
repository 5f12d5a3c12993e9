package com.meltatra.server.http.util.misc;

import java.util.Vector;

/**
 * A pool of at most size resources: acquire waits until one is free, release puts one back.
 */
public class ResourcePool {

    private Vector _free;

    public ResourcePool(int size) {
        _free = new Vector(size);
    }

    public synchronized Object acquire() {
        boolean interrupted = false;
        while (_free.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted)
            Thread.currentThread().interrupt();
        return _free.remove(_free.size() - 1);
    }

    public synchronized void release(Object o) {
        _free.addElement(o);
        notify();
    }
}
