/*
 * Builds MMapSessionManager instances that share a session file under one directory and context
 * name. That file holds a fixed number of slots, each with a maximum data size, so two managers
 * see each other's sessions and slot use. Every manager made is recorded and closed after each
 * test unless the test closed it itself.
 */
package com.meltatra.server.http.session;

import static org.junit.Assert.*;

import java.io.Serializable;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MMapSessionManagerTest {
  @Rule public TemporaryFolder _tmp = new TemporaryFolder();
  private Vector _managers = new Vector();

  static class Listener implements HttpSessionBindingListener, Serializable {
    /**
     * An instance field is enough here because the test reads the listener back out of the session
     * before invalidating it.
     */
    boolean _unbound;
    public void valueBound(HttpSessionBindingEvent e) {}
    public void valueUnbound(HttpSessionBindingEvent e) { _unbound = true; }
  }

  /**
   * maxSessions sets the slot count, maxValueSize the bytes a session may store, and timeOut the
   * timeout in seconds. Each session may hold four values.
   */
  private IWSHttpSessionManager manager(int maxSessions, int maxValueSize, int timeOut) throws Exception {
    Properties p = new Properties();
    p.setProperty("session-data-dir", _tmp.getRoot().getPath() + "/sessions");
    p.setProperty("session-context-name", "test");
    p.setProperty("maxSessions", String.valueOf(maxSessions));
    p.setProperty("maxValuesPerSession", "4");
    p.setProperty("maxValueSize", String.valueOf(maxValueSize));
    p.setProperty("timeOut", String.valueOf(timeOut));
    IWSHttpSessionManager m = (IWSHttpSessionManager)
        Class.forName("com.meltatra.server.http.session.MMapSessionManager").newInstance();
    m.init(p);
    _managers.add(m);
    return m;
  }

  @After
  public void close() {
    for (int i = 0; i < _managers.size(); i++)
      ((IWSHttpSessionManager)_managers.get(i)).close();
  }

  @Test
  public void managersShareSessionsAndSlotsThroughTheFile() throws Exception {
    IWSHttpSessionManager m1 = manager(2, 1024, 600), m2 = manager(2, 1024, 600);
    HttpSession s = m1.createSession("s1");
    s.setAttribute("user", "alice");
    s.setAttribute("l", new Listener());
    m1.update(s);
    HttpSession t = m2.getSession("s1");
    assertNotNull(t);
    assertEquals("alice", t.getAttribute("user"));
    // s1 already exists in the shared file, so m2 refuses to create it again.
    assertNull(m2.createSession("s1"));
    assertNotNull(m2.createSession("s2"));
    // With two slots, s1 and s2 fill the file, so m1 sees no free slot for s3.
    assertNull(m1.createSession("s3"));
    Listener l = (Listener) t.getAttribute("l");
    t.invalidate();
    assertTrue(l._unbound);
  }

  @Test
  public void valueLargerThanTheSlotIsRefused() throws Exception {
    IWSHttpSessionManager m = manager(2, 64, 600);
    MMapSession s = (MMapSession)m.createSession("s1");
    s.setAttribute("big", new byte[1000]);
    try {
      s.saveSessionData();
      // The 1000-byte array cannot fit in a 64-byte slot, so saveSessionData must throw.
      fail("oversized data saved");
    }
    catch (Exception e) {
    }
    // The failed save leaves the session in use.
    assertTrue(s.isInUse());
  }

  @Test
  public void invalidateUnbindsValuesAndFreesTheSlot() throws Exception {
    IWSHttpSessionManager m = manager(1, 256, 600);
    HttpSession s = m.createSession("s1");
    Listener l = new Listener(), first = new Listener();
    s.setAttribute("l", first);
    s.setAttribute("l", l);
    // Replacing an attribute unbinds the old value.
    assertTrue(first._unbound);
    // The single slot is taken by s1.
    assertNull(m.createSession("s2"));
    s.invalidate();
    assertTrue(l._unbound);
    assertEquals(0, m.getSessionCount());
    assertNotNull(m.createSession("s2"));
  }

  @Test
  public void expiredSessionIsReapedAndItsSlotReused() throws Exception {
    IWSHttpSessionManager m = manager(1, 256, 1);
    m.update(m.createSession("s1"));
    // The sleep runs past the one-second timeout before the reaper runs.
    Thread.sleep(2100);
    m.reaper();
    assertEquals(1, m.getSessionReapCount());
    assertEquals(0, m.getSessionCount());
    assertNull(m.getSession("s1"));
    assertNotNull(m.createSession("s2"));
  }

  @Test
  public void closedManagerServesNoSession() throws Exception {
    IWSHttpSessionManager m = manager(1, 256, 600);
    m.update(m.createSession("s1"));
    m.close();
    // The manager is taken off the list so the after-test cleanup does not close it a second time.
    _managers.remove(m);
    // After close, the manager returns null for both lookup and creation.
    assertNull(m.getSession("s1"));
    assertNull(m.createSession("s2"));
  }
}
