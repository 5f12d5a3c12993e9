package com.meltatra.server.http.session;

/**
   Callback invoked to reap sessions.
*/
public interface NSHttpSessionReaperListener {

  /**
   * Called periodically by the reaper thread; takes no time argument.
   */
  public void reaper();

}
