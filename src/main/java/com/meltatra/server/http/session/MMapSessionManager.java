package com.meltatra.server.http.session;

import com.meltatra.server.http.util.LogUtil;
import com.meltatra.server.http.util.ResUtil;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/*
   Session manager that keeps session data in memory mapped storage
   handled by the native "MMapSession" library.
*/

public class MMapSessionManager 
  extends IWSHttpSessionManager
{
  private boolean _initialized = false;
  private boolean _is_usable = false;
  private static ResUtil _res = ResUtil.getDefaultResUtil();
  /**
   * Handle returned by _cppInit and passed to every native call; 0 means no native manager yet or
   * already closed.
   */
  private long _nativePtr = 0L;
  private int _timeOut = 0;
  private int _maxSessions = 0;
  /**
   * Total reaped since creation and never reset, so the stats log shows this run's count over the
   * running total.
   */
  private int _reapCount = 0;
  /**
   * Keyed by session id; only sessions that were built without error are put here, so its size is
   * the live count.
   */
  protected Hashtable _sessions = new Hashtable();
  
  public static final String prop_timeOut = "timeOut";
  public static final String prop_maxSessions = "maxSessions";
  public static final String prop_maxValueSize = "maxValueSize";
  public static final String prop_maxValuesPerSession = "maxValuesPerSession";
  
  /*
    Load the native session library.
  */
  static {
    // Runs once when the class loads; if the library cannot be found, loading fails with
    // UnsatisfiedLinkError and no manager is usable.
    System.loadLibrary("MMapSession");
  }

  /**
     MMapSessionManager Constructor with no arguments
  */
  public MMapSessionManager() {
    _initialized = false;
    _is_usable = false;          // default, session won't work
  }
  
  /**
     Cache the HttpSession field references in native code.
  */
  private native void _cacheSessionFieldReference(); // Session FieldReference caching

  /**
     Destroy the native session manager.
     @param nativePtr - native pointer
  */
  private native void _cppDestroy(long nativePtr);

  /**
     Create the native session manager.
     @param sessionDataDir - directory for the session data
     @param maxValueSize - maximum size of a session value
     @param maxSessions - number of total sessions
     @param maxValuesPerSession - number of values per session
     @param timeOut - default session time out
     @param contextName - session context name
     @param maxLocks - number of locks
     @return pointer to the native session manager
  */
  private native long _cppInit(String sessionDataDir, int maxValueSize, int maxSessions, int maxValuesPerSession, int timeOut, String contextName, int maxLocks);
  
  /**
     Check in native code whether the session is valid.
     @param nativePtr - native pointer
     @param sessionKey - session key
     @return boolean - true if valid, false if not
  */
  private native boolean _isValidSession(long nativePtr, String sessionKey);
  
  /**
     Delete a session/memory mapped data entry in native code.
     @param nativePtr - native pointer
     @param sessionKey - session key
     @param location - location of the session data
     @return true if the session was destroyed
  */
  private native boolean _destroySession(long nativePtr, String sessionKey, long location);

  /**
     Check whether the native session manager can be used.
     @param nativePtr - native pointer
  */
  private native boolean _isSessionMangerUsable(long nativePtr);
  
  /**
     Run the C side reaper.
     @param nativePtr - native pointer
     @return - number of reaped/purged sessions
  */
  private native int _run_C_side_reaper(long nativePtr);
  
  /**
     Override HttpSessionManager.close()
  */
  public void close() {
    // Same monitor as init() and the reaper thread's synchronized block, so the native store is
    // not destroyed during a reap.
    synchronized (this) {
      super.close();
      if (_nativePtr != 0L) {
        _cppDestroy(_nativePtr);
        // Clearing the pointer makes a second close log a failure instead of destroying the native
        // manager twice; the manager is no longer usable, so no native call gets the cleared one.
        _nativePtr = 0L;
        _is_usable = false;
      }
      else {
        LogUtil.logFailure(_res.getProp("session.MMapSessionManager.msg_alreadyClosed"));
      }
    }
  }
  
  /**
     Create a HttpSession object for the specified ID.
     @param id - textual id of the HttpSession object
   */
  public HttpSession createSession(String id) {
    return createSession(id, null);
  }
   
  /**
     Create a HttpSession object for the specified ID and Context.
     @param id - textual id of the HttpSession object
     @param cntx - servlet context
   */
  public HttpSession createSession(String id, ServletContext cntx) {
    // Until init has found the native manager usable, no session is created and null is returned.
    if (!_is_usable) {
      return null;
    }
    MMapSession s;
    try {
      s = new MMapSession(id, _timeOut, this, cntx);
    }
    catch (NullPointerException err) { // no room for another session
      LogUtil.logInfo(_res.getProp("session.MMapSessionManager.msg_TooManySessions", getMaxSession()));
      s = null;
    }
    // A failed construction leaves nothing in the table, so getSessionCount() is not inflated by
    // full-store attempts.
    if (s != null)
      _sessions.put(id, s);
    return s;
  }

  /*
    Delete the servlet session object if it exists.
  */
  public void deleteSession(HttpSession s) {
    _deleteSession(s);
  }
  
  /*
    Remove the session data from the native store and from the table.
    This is also called from the reaper.
    @param s - the HttpSession object
    @return - true if the operation succeeded, false if not
  */
  public boolean _deleteSession(HttpSession s) {
    // Returns false for null, an unusable manager, a non-MMapSession object, or a native delete
    // that fails.
    if (_is_usable && s != null) {
      MMapSession ms;
      try {
        ms = (MMapSession)s;
      }
      catch (ClassCastException e) {
        LogUtil.logWarning(_res.getProp("session.MMapSessionManager.msg_sessionType"));
        return false;
      }
      String id = ms.getIdWithoutExceptions(); 
      // Native data goes first; Java-side values and the table entry are cleared only if that
      // succeeds, so a failed delete stays tracked for a later reap.
      if (_destroySession(_nativePtr, id, ms.getLocation())) {
        ms.removeAllObjects();
        _sessions.remove(id);
        return true;
      }
      return false;
    }
    return false;
  }
    
  /**
     Get the default maximum time out (in seconds) for sessions.
     @return result - Default time out
  */
  public int getDefaultTimeOut() {
    return _timeOut;
  }
  
  /*
    Return the maximum number of sessions allowed
  */
  public int getMaxSession() {
    return _maxSessions;
  }

  protected long getNativePtr() {
    return _nativePtr;
  }
  
  /**
     Get a HttpSession object for the specified ID
     @param id - textual id of the HttpSession object
   */
  public HttpSession getSession(String id) {
    return getSession(id, null);
  }
  
  /**
     Get a HttpSession object for the specified ID and Context.
     @param id - textual id of the HttpSession object
     @param cntx - servlet context
   */
  public HttpSession getSession(String id, ServletContext cntx) {
    if (!_is_usable) {
      return null;
    }
    // A cached instance is reused; otherwise a new object is built for the id, and a
    // NullPointerException from construction yields null.
    MMapSession s = (MMapSession)_sessions.get(id);
    if (s == null) {
      try {
        s = new MMapSession(id, _timeOut, this, cntx, false);
      }
      catch (NullPointerException err) {
        s = null;
      }
      if (s != null)
        _sessions.put(id, s);
    }
    if (s != null) {
      try {
        // Data is reloaded on every lookup, including cached sessions; if loading fails, the
        // session is deleted and the caller gets null.
        s.loadSessionData();
      }
      catch (IllegalStateException e) { // session data could not be loaded
        deleteSession(s);
        s = null;
      }
    }
    return s;
  }
  
  /**
     Get the number of sessions managed by this class.
     @return exists - number of session currently managed
  */
  public int getSessionCount() {
    return _sessions.size();
  }
  
  /**
     Get the number of sessions reaped by this class.
     @return reaped - number of sessions reaped by this class
  */
  public int getSessionReapCount() {
    return _reapCount;
  }
  
  /**
     Initialize the MMapSession Manager
     @param props - Properties object that has "maxValuesPerSession", "maxValueSize", "maxSessions", and "timeOut"
     @see MMapSession#getValue
     @see MMapSession#setValue
  */
  public synchronized void init(Properties props) throws Exception {
    if (_initialized) {
      return;
    }
    int maxDataSize, maxCount;
    // Defaults are 10 values per session, 4096 per value, 1000 sessions and 1800 seconds; an
    // unparsable property silently keeps its default.
    maxCount = 10;
    maxDataSize = 4096;
    _maxSessions = 1000;
    _timeOut = 1800;
    
    if (props != null) {
      String sval = props.getProperty(prop_maxSessions);
      if (sval != null) {
        try {
          _maxSessions = Integer.parseInt(sval);
        }
        catch (NumberFormatException e) {}
      }
         
      sval = props.getProperty(prop_maxValuesPerSession);
      if (sval != null) {
        try {
          maxCount = Integer.parseInt(sval);
        }
        catch (NumberFormatException e) {}
      }

      sval = props.getProperty(prop_maxValueSize);
      if (sval != null) {
        try {
          maxDataSize = Integer.parseInt(sval);
        }
        catch (NumberFormatException e) {}
      }
      
      sval = props.getProperty(prop_timeOut);
      if (sval != null) {
        try {
          _timeOut = Integer.parseInt(sval);
          // Any negative timeout becomes -1, e.g. "-300" gives -1; zero is kept as 0.
          if (_timeOut<0)
            _timeOut = -1;
        }
        catch (NumberFormatException e) {}
      }
    }
    else {
      // Without properties every setting below takes its default as well.
      props = new Properties();
    }

    String sessionDataDirectory = props.getProperty("session-data-dir");
    if (sessionDataDirectory == null) {
      // A relative path, so it resolves against the process working directory.
      sessionDataDirectory = "../SessionData/";
    }

    // Ensures a trailing slash, e.g. "/tmp/sess" becomes "/tmp/sess/".
    if(!sessionDataDirectory.endsWith("/"))
      sessionDataDirectory = new StringBuffer(sessionDataDirectory).append("/").toString();

    // Create the session data directory if it does not exist
    File dir = new File(sessionDataDirectory);

    if(!dir.isDirectory()) {
        // A failure to create the directory is only logged; init continues and the native
        // usability check decides.
        if(!dir.mkdirs()) {
            LogUtil.logFailure(_res.getProp("session.MMapSessionManager.msg_DirCreateFailed", sessionDataDirectory));
        } else {
            LogUtil.logInfo(_res.getProp("session.MMapSessionManager.msg_mmapDir", sessionDataDirectory));
        }
        
    }

    String sessionContextName = props.getProperty("session-context-name");
    if (sessionContextName == null) {
        sessionContextName = "default-mmapsessionmanager";
    }
    
    String oVal=props.getProperty("maxLocks");
    // 0 when the property is absent or unparsable, and passed to native init as is.
    int locks=0;
    if( oVal != null ) {
        try {
            locks=Integer.parseInt(oVal);
        } catch (NumberFormatException ex) {
	    LogUtil.logWarning(_res.getProp("session.IWSSessionManager.msg_maxLocksNotValid", new Integer(10)));
        }
    }

    _nativePtr =  
        _cppInit(sessionDataDirectory, maxDataSize, _maxSessions, maxCount, _timeOut, sessionContextName, locks);

    // Field references are cached only after the native manager reports itself usable.
    _is_usable = _isSessionMangerUsable(_nativePtr);
    
    if (_is_usable) {
      _initialized = true;
      _cacheSessionFieldReference();
      LogUtil.logInfo(_res.getProp("session.MMapSessionManager.msg_sessionMgrInit", 
				   new Integer(_maxSessions), 
				   new Integer(maxCount), new Integer(maxDataSize), new Integer(_timeOut)));
    } 
    else {
      // _is_usable stays false here, so createSession and getSession keep returning null.
      throw new Exception(_res.getProp("session.MMapSessionManager.msg_createNativeFailed"));
    }
  }
    
  /**
     Run the native reaper, this is the C side of the code
     @return - number of reaped/purged sessions
  */
  private int nativeReap() {
    return _run_C_side_reaper(_nativePtr);
  }
 
  /**
     Delete all invalid or expired sessions
  */
  public void reaper() {
    if (!_is_usable) {
    return;
    }
    ServletContext cntx = null;
    int nreaped = 0, nsessions = 0;
    
    // record the time before walking the list
    long now = System.currentTimeMillis();
    // One timestamp for the whole walk, so every session is judged against the same instant.
    Enumeration el = _sessions.elements();
    if (el != null) {
      while (el.hasMoreElements()) {
        MMapSession s = (MMapSession)el.nextElement();
        if (s.isInvalid(now)) { // if session timed out or invalidated
          // Only the first invalid session's context is kept, and only to label the stats log.
          if (cntx == null)
	    cntx = s.getServletContext();
	  // An invalid session still in use is left for the next run and is counted neither as live
	  // nor as reaped.
	  if (!s.isInUse() && _deleteSession(s)) {
	    _reapCount++;
	    nreaped++;
	  }
          continue;
        }
        nsessions++;            // live session
      }
    }

    if (nreaped > 0) {
      String contextLabel = cntx != null ? cntx.toString() : "";
      // The form-login figure equals the live count when form-login handling is on, else 0.
      LogUtil.logInfo(new StringBuffer("MMAP session reaper stats: ").append(contextLabel).append(" number of live sessions = ").append(nsessions).append(", number of sessions expired/total = ").append(nreaped).append("/").append(_reapCount).append(", number of live form-login sessions = ").append(getHandleFormLoginSessions() ? nsessions : 0).toString());      
    }
  }
  
  /**
     Save the session data; errors are ignored.
     @param s - the HttpSession object
  */
  public void update(HttpSession s) {
    // A session that is not an MMapSession and any save error are both swallowed.
    try {
      ((MMapSession)s).saveSessionData();
    }
    catch (Exception e) {
    }
  }
}
