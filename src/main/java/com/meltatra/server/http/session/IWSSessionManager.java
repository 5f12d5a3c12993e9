package com.meltatra.server.http.session;

import com.meltatra.server.http.util.CfgUtil;
import com.meltatra.server.http.util.LockManager;
import com.meltatra.server.http.util.LogUtil;
import com.meltatra.server.http.util.ResUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * Default session manager. Sessions are kept in memory and, when a
 * session data store is configured, saved to that store.
 */

public class IWSSessionManager extends com.meltatra.server.http.session.IWSHttpSessionManager {

    /**
     * In seconds; -1 means sessions never time out.
     */
    private int    _timeOut     = DEFAULT_TIMEOUT;
    // hashtable holds IWSHttpSession objects
    private Hashtable _sessions = null;
    // maximum number of sessions managed by servlet container
    private int    _maxSessions = 1000;
    /**
     * When true, sessions are not kept in _sessions, and each getSession loads from the store.
     */
    private boolean _failoverEnabled = false;
    private boolean _initialized = false;
    private int _reapCount = 0;
    private SessionDataStore _store = null;
    private static ResUtil _res = ResUtil.getDefaultResUtil();
    /**
     * Evaluated once, when the class loads.
     */
    private static boolean _multiProcessMode = !CfgUtil.isSingleProcess();
    private static final String DEFAULT_STORE_CLASS="com.meltatra.server.http.session.FileStore";
    /**
     * Created only in multi-process mode; null otherwise.
     */
    private LockManager _mpLockMgr      = null;
    private LockManager _mpStoreLockMgr = null;

    /**
     * Constructor for the IWSSessionManager.
     */

    public IWSSessionManager() {
        super();
        _sessions = new Hashtable();
    }

    /**
     * Close the manager: stop the reaper, reap the data store and
     * release the multi-process locks.
     */

    public void close() {
	// The reaper and the multi-process locks are released even when init failed; only the store's
	// reap needs a manager that init left usable.
	super.close();
	if (_initialized) {
	    if (_store != null) {
		if (_multiProcessMode) {
		    // Store reaping is done under the shared store lock, as in reaper().
		    _mpStoreLockMgr.lock("store");
		}
		_store.reap(System.currentTimeMillis());
		if (_multiProcessMode) {
		    _mpStoreLockMgr.unlock("store");
		}
	    }
	}
	if (_multiProcessMode) {
	    if (_mpLockMgr != null) {
		_mpLockMgr.destroy();
	    }
	    if (_mpStoreLockMgr != null) {
		_mpStoreLockMgr.destroy();
	    }
	}
    }

    /**
     * Create a session with the given ID.
     *
     * @param id The session ID.
     *
     * @return The new HttpSession object.
     */

    public HttpSession createSession(String id) {
	return createSession(id, null);
    }

    /**
     * Create a session with the given ID for a servlet context.
     *
     * @param id The session ID.
     * @param ctx The servlet context.
     *
     * @return The new HttpSession object, or null if the manager is not
     * initialized or too many sessions exist.
     */

    public HttpSession createSession(String id, javax.servlet.ServletContext ctx) {
	if (!_initialized) {
	    return null;
	}
	String mangledId = null;
	if (_multiProcessMode) {
	    mangledId = IWSHttpSession.getMangledString(id);
	    // The per-session lock taken here stays held after a successful create and is released by
	    // update(). It is released below only when creation fails.
	    lock(mangledId);
	}
	HttpSession newSession = new IWSHttpSession(id, _timeOut,
						    this, ctx);
	((IWSHttpSession) newSession).setNew();
	// In failover mode _sessions stays empty and the limit never applies.
	if (_sessions.size() < _maxSessions) {	 
	    if (!_failoverEnabled) {
		_sessions.put(id, newSession);
	    }
	}
	else {
	    LogUtil.logInfo(_res.getProp("session.IWSSessionManager.msg_TooManySessions", new Integer(_maxSessions)));
	    newSession = null;
	}
	if (_store != null && newSession != null) {
	    _store.save((com.meltatra.server.http.session.IWSHttpSession) newSession);
	}
	if (LogUtil.enableTrace) {
	    LogUtil.TRACE(7, 
			  new StringBuffer("IWSSessionManager: newSession ")
			  .append(id).toString());
	}
	if (newSession == null) {
	    unlock(mangledId);
	}
	return newSession;
    }

    /**
     * Delete the session from the HTTP session manager.
     * Called by HttpSession.invalidate().
     *
     * @param session The HttpSession object.
     */

    public void deleteSession(HttpSession session) {
	if (_initialized && session != null) {
	    // Sessions of other types are left untouched.
	    if (session instanceof IWSHttpSession ) {
		IWSHttpSession iwsSession = (IWSHttpSession) session;
		// unbind all session values
		iwsSession.removeAllObjects();
		if (_store != null) {
		    // The stored copy is removed only after the values are unbound.
		    _store.remove(iwsSession);
		}
		String id = iwsSession.getId();
		if (!_failoverEnabled) {
		    _sessions.remove(id);
		}
		if (LogUtil.enableTrace) {
		    LogUtil.TRACE(7, 
				  new StringBuffer("IWSSessionManager: deleteSession ")
				  .append(id).toString());
		}
		// close nulls the value table and the manager, so it comes after every step that uses
		// them.
		iwsSession.close();
	    }
	}			     
    } 
  
    /**
     * Get the session time out.
     * 
     * @return The session time out is returned.
     */

    public int getDefaultTimeOut() {
       return _timeOut;
    }


    /**
     * Get the maximum number of sessions that can be
     * managed by the session manager.
     *
     * @return This method returns the maximum number of sessions.
     */

    public int getMaxSession() {
        return _maxSessions;
    }

    /**
     * Find the session associated with this Session ID (SID).
     *
     * <p>If the session is not found, this method returns null.
     *
     * @param id the session ID (SID)
     * @return the session associated with the SID or null if no
     * such session exists
     */

    public HttpSession getSession(String id) {
	return getSession(id,null);
    }

    /**
     * Find the session associated with this Session ID (SID).
     *
     * <p>If the session is not found, or it has timed out, this
     * method returns null.
     *
     * @param id the session ID (SID)
     * @param ctx the servlet context
     * @return the session associated with the SID or null if no
     * such session exists
     */

    public HttpSession getSession(String id, javax.servlet.ServletContext ctx) {

	if (!_initialized) {
	    return null;
	}
	IWSHttpSession session = null;
	boolean notFound = false;
	// A null ID returns null without taking a lock.
	if (id != null) {
	    String mangledId = null;
	    if (_multiProcessMode) {
		mangledId = IWSHttpSession.getMangledString(id);
		lock(mangledId);
	    }
	    if (_failoverEnabled == false) {
		session = (IWSHttpSession) _sessions.get(id);
	    }
	    if (session == null) {
		notFound = true;
	    }
	    // The store is always consulted in failover mode; otherwise only when the ID is not in
	    // memory.
	    if ((_store != null) && (_failoverEnabled || notFound == true)) {
		// The temporary session only carries the ID, timeout and context to the store's load. Load
		// returns the session to use, or null.
		IWSHttpSession tmpSession = new IWSHttpSession(id, _timeOut, this, ctx);
		session = _store.load(tmpSession);
		if (session != null) {		
		    session.setIWSContext(this, ctx);
		    if (_failoverEnabled == false) {
			_sessions.put(id, session);
		    }
		}
	    }
	    if (session != null) {
		// The timeout is measured from the latest access, before this request becomes it.
		if (session._isInvalid()) {
		    deleteSession(session);
		    session = null;
		} else {
		    session.updateAccessTime();
		    session.unsetNew();
		}
	    }
	    if (session == null) {
		// On a miss or an expired session the lock is released and its entry dropped. On a hit it
		// stays held until update().
		unlock(mangledId);
		reaped(mangledId);
	    }
	}
	return session;
    }
  
    /**
     * Get the number of sessions that exist in the session manager.
     *
     * @return This method returns the number of sessions
     * that the session manager is currently handling.
     */

    public int getSessionCount() {
        return _sessions.size();
    }
  
    /**
     * Get the number of sessions that have been reaped
     * in the session manager.
     *
     * @return This method returns the number of sessions
     * that have been cleaned up by the session manager.
     */

    public int getSessionReapCount() {
        return _reapCount;
    }
  
    /**
     * Check if the Session manager has persistent storage.
     *
     * @return If the session manager has persistent storage,
     * <b>true</b> is returned. Otherwise, <b>false</b> is returned.
     */

    protected boolean hasPersistence() {
        return (_store != null);
    }

    /**
     * Initialize the session manager.
     *
     * <P>The props may contain:
     *
     * <blockquote>timeOut &nbsp;&nbsp;&nbsp; = default Timeout in
     * seconds<br> maxSessions = maximum number of sessions that can
     * be held simultaneously.
     *
     * <br>
     *
     * <P><code>maxSessions</code> is defaulted to 1000 if it is not specified or if
     * an invalid entry is detected.</blockquote>
     *
     * @param props The properties required to initialize the
     * instance of the session manager.
     */

    public void init(Properties props) {
	if (props != null && !_initialized) {
	    String propValue = props.getProperty("timeOut");
	    if (propValue != null) {
		try {
		    _timeOut = Integer.parseInt(propValue);
		    // Any negative timeout becomes -1, and IWSHttpSession treats negatives as never
		    // expiring. A timeout of 0 gives sessions that expire at their first check.
		    if (_timeOut < 0) {
			_timeOut = -1;
		    }  
		}
		catch (NumberFormatException e) {
		    // An unparsable value keeps the previous timeout.
		    LogUtil.logWarning(_res.getProp("session.IWSSessionManager.msg_timeoutNotValid", propValue));
		}
	    }
	    propValue = props.getProperty("maxSessions");
	    if (propValue != null) {
		try {
		    _maxSessions  = Integer.parseInt(propValue);
		}
		catch (NumberFormatException e) {
		    LogUtil.logWarning(_res.getProp("session.IWSSessionManager.msg_maxSessionsNotValid", propValue));
		}
	    }
	    LogUtil.logInfo(_res.getProp("session.IWSSessionManager.msg_Settings", new Integer(_maxSessions)));
	    // Set before the store is loaded. A store that fails to load or init clears it again,
	    // after which createSession and getSession return null.
	    _initialized = true;
	    String sFailover = props.getProperty("session-failover-enabled");
	    if (sFailover != null) {
		_failoverEnabled = Boolean.valueOf(sFailover).booleanValue();
	    }

	    if (_multiProcessMode) {
		LogUtil.logInfo(_res.getProp("session.IWSSessionManager.msg_mpMode"));
		if (!_failoverEnabled) {
		    // Multi-process mode always uses failover, so sessions are read from the shared store,
		    // never from this process's memory.
		    _failoverEnabled = true;
		}
		String ctxName = props.getProperty("session-context-name");
		if (ctxName == null) {
		    ctxName = "default-iwssessionmanager";
		}
		int maxLocksVal = 10;
		String maxLocks = props.getProperty("maxLocks");
		if (maxLocks != null) {
		    try {
			maxLocksVal  = Integer.parseInt(maxLocks);
		    }
		    catch (NumberFormatException e) {
			LogUtil.logWarning(_res.getProp("session.IWSSessionManager.msg_maxLocksNotValid", new Integer(maxLocksVal)));
		    }
		}
		_mpLockMgr = new LockManager(ctxName, maxLocksVal);
		StringBuffer newStoreName = new StringBuffer(ctxName).append("_store") ;
		// A single lock named "store" serializes store init and reaping across processes.
		_mpStoreLockMgr = new LockManager(newStoreName.toString(), 1);
	    }
	    String storeName = props.getProperty("session-data-store");
	    // Multi-process mode needs a store, so the file store class is the default.
	    if ((storeName == null) && _multiProcessMode) {
		storeName = DEFAULT_STORE_CLASS;
	    }
	    if (storeName != null) {
	        try {
		    // The class must implement SessionDataStore and have a public no-argument constructor.
		    // Otherwise the exception below leaves the manager uninitialized.
		    _store = (SessionDataStore) Class.forName(storeName).newInstance();
		    _store.setManager(this);
		    if (_multiProcessMode) {
			_mpStoreLockMgr.lock("store");
		    }
		    if (_store.init(props) == false) {
			_initialized = false;
		    }
		    if (_multiProcessMode) {
			_mpStoreLockMgr.unlock("store");
		    }
		}
		catch (Exception e) {
		    LogUtil.logInfo(_res.getProp("session.IWSSessionManager.msg_BadClass", LogUtil.getStackTrace(e)));
		    _initialized = false;
		    if (_multiProcessMode) {
			// A store whose init threw still holds the shared store lock.
			_mpStoreLockMgr.unlock("store");
		    }
		}
	    }
	}
	return;
    }

    /**
     * Lock the session with mangled sid.
     *
     * @param mangledSID The SID.
     *
     * @return If the session is successfully locked, <b>true</b>
     * is returned. Otherwise, <b>false</b> is returned.
     *
     * @see com.meltatra.server.http.session.IWSSessionManager#unlock 
     */

    protected boolean lock(String mangledSID) {
	boolean locked = false;
	// Outside multi-process mode no lock is taken and false is returned.
	if (_multiProcessMode && _mpLockMgr != null) {
	    if (mangledSID != null) {
		locked = _mpLockMgr.lock(mangledSID);
	    }
	}
	return locked;
    }

    /**
     * Clean up the lock held for the session.
     *
     * @param mangledSID The SID.
     *
     * @see com.meltatra.server.http.session.IWSSessionManager#unlock 
     */

    protected void reaped(String mangledSID) {
	if (_multiProcessMode && _mpLockMgr != null) {
	    if (mangledSID != null) {
		// Drops the lock entry for an ID that no longer has a session.
		_mpLockMgr.remove(mangledSID);
	    }
	}
    }

    /**
     * Reap timed-out sessions and reap the session data store.
     *
     * <p>Each timed-out session is deleted, which unbinds all of its
     * session values.
     */

    public synchronized void reaper() {
	if (!_initialized) {
	    return;
	}
	IWSHttpSession aSession;
	ServletContext ctx = null;
	int numInvalid = 0;
	int numValid = 0;
	long currentTime = System.currentTimeMillis();
	if (_failoverEnabled == false) {
	    Enumeration e = _sessions.elements();
	    if (e != null) {
		while (e.hasMoreElements()) {
		    aSession = (IWSHttpSession) e.nextElement();	 
		    // One timestamp serves the whole sweep, so all sessions are judged against the same
		    // instant.
		    if (aSession.isInvalid(currentTime)) {
			_reapCount += 1;          
			// reap session and its attribute values
			// remember the first context for the trace message
			if (ctx == null) {
			    // The first expired session's context only labels the trace message.
			    ctx = aSession.getServletContext();
			}
			deleteSession(aSession);
			aSession = null;
			numInvalid += 1;
		    }
		    else {
			numValid += 1;
		    } 
		}
	    }
	}
	if (_store != null) {
            if (_multiProcessMode) {
	        _mpStoreLockMgr.lock("store");
	    }
	    // The store is reaped even in failover mode, where the memory table is not scanned.
	    _store.reap(currentTime);
            if (_multiProcessMode) {
	        _mpStoreLockMgr.unlock("store");
	    }
        }
	// trace the reaper statistics when sessions were reaped
	if (numInvalid > 0 && LogUtil.enableTrace) {
	    String ctxtstr = ctx != null ? ctx.toString() : "";
	    int numFormLogin = 0;
	    if (getHandleFormLoginSessions()) {
		// Live sessions are reported as form-login sessions only when that handling is on;
		// otherwise the count is 0.
		numFormLogin = numValid;
	    }
	    if (LogUtil.enableTrace) {
		LogUtil.TRACE(5,
			      new StringBuffer("session reaper stats: ")
			      .append(ctxtstr)
			      .append(" number of live sessions = ")
			      .append(numValid)
			      .append(", number of sessions expired/total = ")
			      .append(numInvalid)
			      .append("/")
			      .append(_reapCount)
			      .append(", number of live form-login sessions = ")
			      .append(numFormLogin).toString());
	    }
	}
    }

    /**
     * Unlock the session with mangled sid.
     *
     * @param mangledSID The SID.
     *
     * @return If the session is successfully unlocked, <b>true</b>
     * is returned. Otherwise, <b>false</b> is returned.
     *
     * @see com.meltatra.server.http.session.IWSSessionManager#lock 
     */

    protected boolean unlock(String mangledSID) {
	boolean unlocked = false;
	if (_multiProcessMode && _mpLockMgr != null) {
	    if (mangledSID != null) {
		unlocked = _mpLockMgr.unlock(mangledSID);
	    }
	}
	return unlocked;
    }

    /**
     * Save a valid session to the data store and, in multi-process
     * mode, release its lock.
     *
     * @param session A handle to the session.
     */

    public void update(HttpSession session) {
	if (!_initialized) {
	    return;
	}
	if (session instanceof IWSHttpSession) {
	    IWSHttpSession iwsSession = (IWSHttpSession) session;
	    // Invalid sessions are not saved, but the lock is still released below.
	    if (iwsSession.isValid()) {
		iwsSession.unsetNew();
		if (LogUtil.enableTrace) {
		    LogUtil.TRACE(7, 
				  new StringBuffer("IWSSessionManager: update ")
				  .append(iwsSession.getId()).toString());
		}
		if (_store != null) {
		    _store.save(iwsSession);
		}
	    }
	    if (_multiProcessMode) {
		// Releases the lock taken in getSession or createSession.
		unlock(iwsSession.getMangledId());
	    }
	}
    }
}
