package com.meltatra.server.http.session;

import com.meltatra.server.http.util.LogUtil;
import com.meltatra.server.http.util.ResUtil;

import java.util.Properties;

/**
   A session reaper
*/
public final class SessionReaper extends Thread {

  /**
   * In seconds; default 600 (ten minutes); an unparsable value keeps the default.
   */
  private int _reapInterval = 600;
  private IWSHttpSessionManager _sessionMgr;
  
  private static ResUtil _res = ResUtil.getDefaultResUtil();

  /**
   * Volatile so the reaper thread sees the flag set by shutdown() from another thread.
   */
  private volatile boolean _done;
  /**
     Create and start the reaper thread
     @param props - a Properties object
     @param mgr - session manager
  */
  public SessionReaper(Properties props, IWSHttpSessionManager mgr) {
    if (props != null) {
      String sval = props.getProperty("reapInterval");
      if (sval != null) {
        try {
          _reapInterval = Integer.parseInt(sval);
        }
        catch (NumberFormatException e) {}
      }
    }
    _sessionMgr = mgr;
    _done = false;
    if (LogUtil.enableTrace) {
      LogUtil.TRACE(5, new StringBuffer("Starting reaper for ").append(_sessionMgr).toString());
    }
    // Starting in the constructor means creating the reaper begins the loop; the first reap comes
    // after one full interval.
    start();
  }
  
  /**
     This is the actual inner-workings of the reaper thread.
  */
  public void run() {
    while (!_done) {
      try {
        // reap interval is in seconds
        Thread.sleep(_reapInterval * 1000);
        // Locks the manager object, the same monitor its synchronized init() and close() use;
        // exceptions from a reap are logged and the loop continues.
        synchronized (_sessionMgr) {
          try {                
            _sessionMgr.reaper();
          }
          catch (Exception err) {
	    LogUtil.logWarning(_res.getProp("session.SessionReaper.msg_reaperException", err));
          }
        }
      }
      catch (InterruptedException e) { 
        // triggered by shutdown()
      }
    }
  }
  
  /**
     Stop and exit the reaper thread
  */
  public void shutdown() {
    if (_done)
      return;
    if (LogUtil.enableTrace) {
      LogUtil.TRACE(5, new StringBuffer("Stopping reaper for ").append(_sessionMgr).toString());
    }
    // Set before interrupt() so a cut-short sleep ends the loop; join() then waits for any reap in
    // progress to finish.
    _done = true;
    interrupt();
    try {
      join();
    }
    catch (InterruptedException e) {}
    if (LogUtil.enableTrace) {
      LogUtil.TRACE(5, new StringBuffer("Stopped reaper for ").append(_sessionMgr).toString());
    }
  }  
}
