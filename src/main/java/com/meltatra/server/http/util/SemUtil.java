package com.meltatra.server.http.util;

/**
 * A named binary semaphore shared by the threads and processes of a server, on a LockManager
 * of one slot.
 */
public class SemUtil {

    private String _name;
    private LockManager _lock;

    public SemUtil(String name) {
        _name = name;
        _lock = new LockManager(name, 1);
    }

    public void acquire() {
        _lock.lock(_name);
    }

    /**
     * Does nothing unless this semaphore was acquired.
     */
    public void release() {
        _lock.unlock(_name);
    }
}
