/*
 * Holds one HTTP session whose data lives in native storage reached through native methods,
 * addressed by the manager pointer, the id bytes and a location handle. The constructor either
 * creates the native session or finds an existing one. An existing one gets its attribute table
 * only when loadSessionData deserializes it. saveSessionData serializes the table back and clears
 * the in-use flag. Expiry is judged from times kept in seconds. A counter tracks how many stored
 * values are HttpSessionBindingListeners, so removeAllObjects can unbind them and stop once none
 * remain.
 */
package com.meltatra.server.http.session;

import com.meltatra.server.http.util.LogUtil;
import com.meltatra.server.http.util.ResUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

public class MMapSession implements HttpSession {
    //****************************************
    // C o n s t a n t s
    //****************************************

    private static final String MMAPSESSION_BLOB_NAME = "httpsession";
 
    //****************************************
    // D a t a  M e m b e r s
    //****************************************

    /** The Id assigned to the Session.*/
    private String _id = null;
    /**
     * The id encoded with the platform default charset; this byte array, not the string, is what
     * every native call receives.
     */
    private byte[] _idBytes = null;
    private boolean _isValid = true;
    private boolean _newSession = false;

    /** The Session Manager that instantiated this object.*/
    private MMapSessionManager _mgr = null;

    /** The number of Objects that have to be unbound.*/
    private int _numObjectsToBeUnbound = 0;
    /**
     * Native pointer taken once from the manager in the constructor and passed as the first
     * argument of each native call.
     */
    private long _nativeMgr = 0;

    /** The hashtable that contains the values*/
    private Hashtable _values = null;

    /** Localization */
    private static ResUtil _res = ResUtil.getDefaultResUtil();

    private ServletContext _context=null;
    /**
     * -1 means the native session could not be created or found, and the constructor refuses to
     * finish in that case.
     */
    private long _location = -1;

    /**
     * Both times are in seconds; the getters multiply by 1000 to return milliseconds.
     */
    private long _lastAccessedTime;
    /**
     * Integer.MAX_VALUE stands for no timeout, since setMaxInactiveInterval maps any negative
     * interval to it.
     */
    private long _maxInactiveInterval; // in seconds
    private long _creationTime;
    /**
     * Cleared only by a successful saveSessionData and set again by loadSessionData.
     */
    private boolean _inUse = true;
    /**
     * Set together with the invalid flag when expiry is detected, so removeValue can still run
     * while the session is being torn down.
     */
    private boolean _timingOut = false;
    
    //****************************************
    // C o n s t r u c t o r   M e t h o d s
    //****************************************


    public MMapSession(String id, int timeout, MMapSessionManager mgr, 
                   ServletContext context) throws NullPointerException {
        this (id, timeout, mgr, context, true);
    }

    public MMapSession(String id, int timeout, MMapSessionManager mgr, 
                   ServletContext context, boolean create) throws NullPointerException {
        _id = id;
        _idBytes = _id.getBytes();
        _mgr = mgr;
        _nativeMgr = _mgr.getNativePtr();
        _context = context;
        setMaxInactiveInterval(timeout);

        // When finding rather than creating, _values stays null and _newSession stays false until
        // loadSessionData fills them.
        if (create) {
            _location = _createSession(_nativeMgr, _idBytes, timeout);
        } else {
            _location = _getSession(_nativeMgr, _idBytes);
        }
        // Marks the session invalid before throwing, so the caller gets no usable object.
        if (_location == -1) {
            // The native session could not be created or found.
            _isValid = false;
            throw new NullPointerException();
        }
        if (create) {
            _values = new Hashtable();
            _newSession = true;
        }
    }

    private native long _createSession(long mgr, byte[] id, int timeout);
    private native long _getSession(long mgr, byte[] id);
    /**
     * Every public accessor that guards with this also expires the session as a side effect once
     * its interval has passed.
     */
    private boolean _isInvalid() {
        return isInvalid(System.currentTimeMillis());
    }

    private native byte[] _loadSessionData(long mgr, byte[] id, long location);
    private native boolean _saveSessionData(long mgr, byte[] id, byte[] data, long location, long maxInactiveInterval);

    //****************************************
    // P u b l i c   M e t h o d s
    //****************************************
 
    public Object getAttribute(String key) {
        return getValue(key);
    }

    public Enumeration getAttributeNames() {
        if (_isInvalid())
            throw new IllegalStateException();
        return _values.keys();
    }

    public long getCreationTime() {
        if (_isInvalid()) 
            throw new IllegalStateException();
        return _creationTime * 1000; //For milliseconds.
    }

    public String getId() {
        return _id;
    }

    protected String getIdWithoutExceptions() {
        return _id;
    }

    public long getLastAccessedTime() {
        return _lastAccessedTime * 1000; // For milliseconds.
    }

    public final long getLocation() {
        return _location;
    }

    /**
     * For example setMaxInactiveInterval(-5) stores Integer.MAX_VALUE, which this getter reports
     * as -1.
     */
    public int getMaxInactiveInterval() {
        int timeOut = (int)_maxInactiveInterval;
        if (timeOut == Integer.MAX_VALUE)
            timeOut = -1;
        return timeOut;
    }
    public final ServletContext getServletContext() {
        return _context;
    }
    
    public HttpSessionContext getSessionContext() {
        if (_isInvalid())
            throw new IllegalStateException();
        return _mgr.getContext();
    }

    public Object getValue(String key) {
        if (_isInvalid())
            throw new IllegalStateException();
        if (key == null) 
            throw new NullPointerException(_res.getProp("session.MMapSession.msg_namevalueNull"));
        return _values.get(key);
    }

    public String[] getValueNames() {
        if (_isInvalid())
            throw new IllegalStateException();
        String names[] = null;
        // Holding the Hashtable's own lock keeps the size taken for the array and the keys
        // enumerated consistent against concurrent puts and removes.
        synchronized (_values) {
            names = new String[_values.size()];
            int idx=0;
            Enumeration e = _values.keys();
            while (e.hasMoreElements()) {
                names[idx++] = (String)e.nextElement();
            }
        }
        return names;
    }

    public void invalidate() {
        if (_isInvalid())
            throw new IllegalStateException();
        // Invalidate the session.
        _mgr.deleteSession(this);
    }

    public final boolean isInUse() {
        return _inUse;
    }
    /**
     * For example with _lastAccessedTime = 100 s and an interval of 30 s, currentTime 130,000 ms
     * gives 130 - 100 = 30 >= 30, so the session becomes invalid; once false, _isValid never
     * returns to true here.
     */
    public boolean isInvalid(long currentTime) {
        if (!_isValid)
            return true;

        if ((currentTime/1000 - _lastAccessedTime) >= _maxInactiveInterval) {
            _isValid = false;
            _timingOut = true;
            return true;
        }
        return false;
    }

    public boolean isNew() {
        if (_isInvalid())
            throw new IllegalStateException();
        return _newSession;
    }

    public void loadSessionData() throws IllegalStateException {
        Object data = null;                        
        ByteArrayInputStream bais=null;  
        ObjectInputStream ois = null;

        // A null or empty result from native storage is treated like a failed read: the session
        // starts from an empty table.
        byte[] info = _loadSessionData(_nativeMgr, _idBytes, _location);
        if (info != null && info.length > 0) { 
            // The following block is to load the 'httpsession' hashtable...
            try {                             
                bais = new ByteArrayInputStream(info);
                // The servlet context's class loader lets application classes inside the stored
                // table be resolved when deserializing.
                if (_context != null) {
                    ClassLoader cl = (ClassLoader)_context.getAttribute("com.meltatra.server.http.servlet.classloader");
                    ois = new IWSHttpSessionInputStream(bais, cl);
                } else {
                    ois = new ObjectInputStream(bais);
                }
                data = ois.readObject();

            } catch (Exception e) {
                data = null;
                LogUtil.logWarning(_res.getProp("session.MMapSession.msg_unable2Retrieve", e));
            } finally {
                try {
                    if (ois != null) {
                        ois.close();
                        ois = null;
                    }
                } catch (IOException ex) {
                }
                try {
                    if (bais != null) {
                        bais.close();
                        bais = null;
                    }
                } catch (IOException ex) {
                }
            }
        }
        
        // This checks only the flag, not the clock, so a session already marked invalid throws
        // here instead of being loaded.
        if (_isValid) {
            // The old table is emptied before it is replaced, so no stale values remain reachable
            // through it.
            if (_values != null) _values.clear();
            // Clear the flags.
            _newSession = false;
            _inUse = true;

            // NOw restore the data from the Hashtable!
            if (data != null)
                _values = (Hashtable)data;
            else 
                _values = new Hashtable();
            // The listeners among the loaded values are counted, so removeAllObjects unbinds them.
            _numObjectsToBeUnbound = 0;
            // Recounting from the loaded table keeps the listener counter matched to what is
            // actually stored.
            for (Enumeration e = _values.elements(); e.hasMoreElements();)
                if (e.nextElement() instanceof HttpSessionBindingListener)
                    _numObjectsToBeUnbound++;
        } else {
            LogUtil.TRACE(5, new StringBuffer("loadSessionData: failed to load ").append(_id).toString());
            throw new IllegalStateException();
        }
    }

    public void putValue(String key, Object value) {
        if (_isInvalid())
            throw new IllegalStateException();
        if ((key == null) || (value == null))
            throw new NullPointerException(_res.getProp("session.MMapSession.msg_namevalueNull"));
        // Values must be Serializable because saveSessionData writes the whole table with an
        // ObjectOutputStream.
        if (!(value instanceof Serializable))
            throw new IllegalArgumentException(_res.getProp("session.MMapSession.msg_badAttribute", key));
        // A value replaced under the same key is unbound, as a removed one is.
        unbindObject(key, _values.put(key, value));

        // The old value's unbind on the line above has already decremented the counter, so
        // replacing one listener with another leaves it unchanged.
        if (value instanceof HttpSessionBindingListener) {
            _numObjectsToBeUnbound++;
            ((HttpSessionBindingListener)value).valueBound(new HttpSessionBindingEvent(this, key));
        }
    }
    
    /**
     * Unbinds each listener value and then drops the table; _values is null afterwards, so later
     * attribute calls cannot use it until loadSessionData builds a new one.
     */
    protected synchronized void removeAllObjects() {  
        if (_values == null) return; 
        if (_numObjectsToBeUnbound > 0) {
            Enumeration e = _values.keys();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                Object valueObject = _values.get(key);
                if (valueObject != null) {
                   try {
                       unbindObject(key, valueObject);
                   } catch (Exception x) {
                       LogUtil.logWarning(_res.getProp("session.IWSHttpSession.msg_UnbindError", key, LogUtil.getStackTrace(x)) );
                    }
                    // Stops scanning as soon as the counter shows every listener has been unbound,
                    // skipping the remaining plain values.
                    if (_numObjectsToBeUnbound == 0)
                        break;
                }
             }
        }

        _values.clear();
        _values = null;
    }

    public void removeAttribute(String key) {
        removeValue(key);
    }

    public void removeValue(String key) {
        // Removal stays allowed after a timeout is detected, so values can still be removed while
        // the expired session is being cleared.
        if (_isInvalid() && !_timingOut)
            throw new IllegalStateException();
        if (key == null)
            throw new NullPointerException(_res.getProp("session.MMapSession.msg_namevalueNull"));
        Object value = _values.remove(key);

        if (value instanceof HttpSessionBindingListener) {
            _numObjectsToBeUnbound--;
            ((HttpSessionBindingListener)value).valueUnbound(new HttpSessionBindingEvent(this, key));
        }
    }

    public void saveSessionData() throws Exception {                         
        ByteArrayOutputStream baos=null;          
        ObjectOutputStream oos=null;
        byte[] b = null;
        Exception err = null;

        // Saving/Writing out the httpsession hashtable
        try {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos); 
            // The whole attribute table is serialized as one object, the same form loadSessionData
            // reads back and casts to Hashtable.
            oos.writeObject(_values);
            oos.flush();
            b = baos.toByteArray();
        } catch (Exception ex) {
            err = ex;
        } finally {
            try {
                if (oos != null) {
                    oos.close();
                    oos = null;
                }
            } catch (IOException ex) {
            }
            try {
                if (baos != null) {
                    baos.close();
                    baos = null;
                }
            } catch (IOException ex) {
            }
        }

        if (b != null) {
            // The native store also receives the location and interval; a false return becomes an
            // IOException, which is logged and rethrown below.
            if (! _saveSessionData(_nativeMgr, _idBytes, b, _location, _maxInactiveInterval)) {
                err = new IOException("_saveSessionData");
            }
        }
        if (err != null) {
            LogUtil.logWarning(_res.getProp("session.MMapSession.msg_unable2Store",err));
            throw err;
        }
        // Reached only when serialization and the native save both succeeded; on failure the
        // session stays marked in use.
        _inUse = false;
    }
 
    public void setAttribute(String key, Object value) {
        putValue(key,value);
    }

    public void setMaxInactiveInterval(int interval) {
        if (interval < 0) 
            interval = Integer.MAX_VALUE;
        _maxInactiveInterval = interval; 
    }

    //****************************************
    // P r i v a t e   M e t h o d s
    //****************************************

    private void unbindObject(String key, Object valueObject) {
        // Only listener values change the counter, keeping it equal to the number of
        // HttpSessionBindingListener values still stored.
        if (valueObject instanceof HttpSessionBindingListener) {
            ((HttpSessionBindingListener)valueObject).valueUnbound(new HttpSessionBindingEvent(this, key));
            _numObjectsToBeUnbound--;
        }
    }
}
