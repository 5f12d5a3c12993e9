package com.meltatra.server.http.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Hashtable;
import java.util.concurrent.Semaphore;

/**
 * A named table of maxLocks locks shared by the processes of a server. A key maps to a slot by
 * its hash; slot i is the byte i of the file "name.lck" in java.io.tmpdir, locked with a file
 * region lock. A binary semaphore per slot, shared by all managers of that name in this JVM,
 * keeps two threads of one process apart. A thread that holds a slot takes further keys of it
 * without waiting; the slot is freed when its last key is unlocked. A lock may be released by
 * another thread than the one that took it.
 */
public class LockManager {

    private static Hashtable _tables = new Hashtable();

    private String _path;
    private Table _table;
    private int _maxLocks;
    // key -> Slot, the keys this manager holds
    private Hashtable _held = new Hashtable();

    private static class Slot {
        Semaphore _sem = new Semaphore(1);
        Thread _owner;
        int _keys;
        FileLock _lock;
    }

    private static class Table {
        FileChannel _ch;
        Hashtable _slots = new Hashtable();
        int _users;

        synchronized Slot getSlot(int slot) {
            Integer k = Integer.valueOf(slot);
            Slot s = (Slot) _slots.get(k);
            if (s == null) {
                s = new Slot();
                _slots.put(k, s);
            }
            return s;
        }
    }

    public LockManager(String name, int maxLocks) {
        _maxLocks = maxLocks > 0 ? maxLocks : 1;
        _path = new File(System.getProperty("java.io.tmpdir"),
                         name.replaceAll("[^A-Za-z0-9._-]", "_") + ".lck").getAbsolutePath();
        synchronized (_tables) {
            _table = (Table) _tables.get(_path);
            if (_table == null) {
                _table = new Table();
                _tables.put(_path, _table);
            }
            _table._users++;
        }
    }

    private int slot(String key) {
        return (key.hashCode() & 0x7fffffff) % _maxLocks;
    }

    private FileChannel channel() throws IOException {
        synchronized (_tables) {
            if (_table._ch == null)
                _table._ch = new RandomAccessFile(_path, "rw").getChannel();
            return _table._ch;
        }
    }

    /**
     * Blocks until the key's slot is held, unless this thread holds it already. False only when
     * the lock file can't be used.
     */
    public boolean lock(String key) {
        if (_table == null)
            return false;
        int slot = slot(key);
        Slot s = _table.getSlot(slot);
        synchronized (s) {
            if (s._owner == Thread.currentThread()) {
                if (_held.put(key, s) == null)
                    s._keys++;
                return true;
            }
        }
        s._sem.acquireUninterruptibly();
        try {
            // tryLock and a short sleep: an interrupt during a blocking FileChannel.lock would
            // close the channel and drop every lock of this process.
            FileLock fl;
            boolean interrupted = false;
            while ((fl = channel().tryLock(slot, 1, false)) == null) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted)
                Thread.currentThread().interrupt();
            synchronized (s) {
                s._owner = Thread.currentThread();
                s._keys = 1;
                s._lock = fl;
            }
            _held.put(key, s);
            if (LogUtil.enableTrace)
                LogUtil.TRACE(7, "LockManager.lock " + _path + ":" + slot);
            return true;
        } catch (IOException e) {
            s._sem.release();
            LogUtil.logWarning(_path + ": " + e);
            return false;
        }
    }

    /**
     * True when this manager held the key's lock and has released it.
     */
    public boolean unlock(String key) {
        Slot s = (Slot) _held.remove(key);
        if (s == null)
            return false;
        synchronized (s) {
            if (--s._keys > 0)
                return true;
            try {
                s._lock.release();
            } catch (IOException e) {
            }
            s._owner = null;
            s._lock = null;
            s._sem.release();
        }
        if (LogUtil.enableTrace)
            LogUtil.TRACE(7, "LockManager.unlock " + _path + ":" + slot(key));
        return true;
    }

    /**
     * Forgets the key, releasing its lock if it is still held.
     */
    public void remove(String key) {
        unlock(key);
    }

    /**
     * Releases every lock this manager holds; the last manager of the name closes the file.
     */
    public void destroy() {
        Object[] keys = _held.keySet().toArray();
        for (int i = 0; i < keys.length; i++)
            unlock((String) keys[i]);
        if (_table == null)
            return;
        synchronized (_tables) {
            if (--_table._users == 0) {
                _tables.remove(_path);
                try {
                    if (_table._ch != null)
                        _table._ch.close();
                } catch (IOException e) {
                }
            }
        }
        _table = null;
    }
}
