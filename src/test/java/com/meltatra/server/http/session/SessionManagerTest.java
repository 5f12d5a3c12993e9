/*
 * Exercises the session manager, loaded by class name and configured from one Properties object.
 * It covers lookup and isNew, expiry counted from the latest access by both the reaper thread and
 * getSession, unbinding on invalidate, and the maxSessions limit. The @After method closes
 * whichever manager the test built through manager.
 */
package com.meltatra.server.http.session;

import static org.junit.Assert.*;

import java.util.Properties;
import javax.servlet.http.*;
import org.junit.After;
import org.junit.Test;

public class SessionManagerTest {
  private Properties _props = new Properties();
  private IWSHttpSessionManager _mgr;

  /**
   * Adds one setting to the shared properties before init, so settings given later, such as
   * reapInterval, go into the same object.
   */
  private IWSHttpSessionManager manager(String key, String value) throws Exception {
    _props.setProperty(key, value);
    _mgr = (IWSHttpSessionManager) Class.forName("com.meltatra.server.http.session.IWSSessionManager").newInstance();
    _mgr.init(_props);
    return _mgr;
  }

  @After
  public void close() {
    _mgr.close();
  }

  @Test
  public void createdSessionIsFoundAgainAndNoLongerNew() throws Exception {
    IWSHttpSessionManager m = manager("timeOut", "600");
    HttpSession s = m.createSession("s1");
    assertTrue(s.isNew());
    assertSame(s, m.getSession("s1"));
    assertFalse(s.isNew());
    assertNull(m.getSession("s2"));
  }

  @Test
  public void reaperThreadRemovesExpiredSession() throws Exception {
    IWSHttpSessionManager m = manager("timeOut", "1");
    m.createSession("s1");
    _props.setProperty("reapInterval", "1");
    m.startReaper(_props);
    // Polls for up to three seconds, waiting for the reaper to remove s1.
    for (int i = 0; i < 30 && m.getSessionCount() > 0; i++)
      Thread.sleep(100);
    assertEquals(0, m.getSessionCount());
    assertEquals(1, m.getSessionReapCount());
  }

  @Test
  public void sessionExpiresATimeOutAfterItsLatestAccess() throws Exception {
    IWSHttpSessionManager m = manager("timeOut", "1");
    m.createSession("s1");
    // With a one-second timeout, the access at 0.6 s restarts the clock, so reaping at 1.2 s keeps
    // s1. The access at 1.2 s is 1.1 s old at the last lookup, which therefore gives null and
    // leaves the count at zero.
    Thread.sleep(600);
    assertNotNull(m.getSession("s1"));
    Thread.sleep(600);
    m.reaper();
    assertNotNull(m.getSession("s1"));
    Thread.sleep(1100);
    assertNull(m.getSession("s1"));
    assertEquals(0, m.getSessionCount());
  }

  @Test
  public void invalidateUnbindsValues() throws Exception {
    final boolean[] unbound = new boolean[1];
    IWSHttpSessionManager m = manager("timeOut", "600");
    HttpSession s = m.createSession("s1");
    s.setAttribute("l", new HttpSessionBindingListener() {
      public void valueBound(HttpSessionBindingEvent e) {}
      public void valueUnbound(HttpSessionBindingEvent e) { unbound[0] = true; }
    });
    s.invalidate();
    assertTrue(unbound[0]);
    assertNull(m.getSession("s1"));
  }

  @Test
  public void sessionsBeyondMaxSessionsAreRefused() throws Exception {
    IWSHttpSessionManager m = manager("maxSessions", "1");
    assertNotNull(m.createSession("s1"));
    assertNull(m.createSession("s2"));
    assertEquals(1, m.getSessionCount());
  }
}
