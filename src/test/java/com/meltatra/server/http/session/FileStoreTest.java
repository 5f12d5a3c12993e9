/*
 * Builds session managers backed by FileStore in a data directory that starts out missing. Many
 * tests save a session with one manager and read it with a fresh one, so the value must come back
 * from disk. Every manager made is recorded and closed after each test.
 */
package com.meltatra.server.http.session;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.*;
import javax.servlet.ServletContext;
import javax.servlet.http.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class FileStoreTest {
  @Rule public TemporaryFolder _tmp = new TemporaryFolder();
  private Vector _managers = new Vector();

  static class Listener implements HttpSessionBindingListener, java.io.Serializable {
    /**
     * Static, because the copy that gets unbound is one another manager has read back from disk,
     * not the instance the test created.
     */
    static boolean _unbound;
    public void valueBound(HttpSessionBindingEvent e) {}
    public void valueUnbound(HttpSessionBindingEvent e) { _unbound = true; }
  }

  private IWSHttpSessionManager manager(int timeOut) throws Exception {
    Properties p = new Properties();
    p.setProperty("session-data-store", "com.meltatra.server.http.session.FileStore");
    // The data path is two directories deep under an empty folder, so the store must create it.
    p.setProperty("session-data-dir", _tmp.getRoot().getPath() + "/a/b/data");
    p.setProperty("timeOut", String.valueOf(timeOut));
    IWSHttpSessionManager m = (IWSHttpSessionManager)
        Class.forName("com.meltatra.server.http.session.IWSSessionManager").newInstance();
    m.init(p);
    _managers.add(m);
    return m;
  }

  private String[] list(String dir) {
    String[] names = new File(_tmp.getRoot(), dir).list();
    Arrays.sort(names);
    return names;
  }

  @After
  public void close() {
    for (int i = 0; i < _managers.size(); i++)
      ((IWSHttpSessionManager) _managers.get(i)).close();
  }

  @Test
  public void sessionSavedByOneManagerIsLoadedByAnother() throws Exception {
    IWSHttpSessionManager m1 = manager(600);
    HttpSession s = m1.createSession("s1");
    s.setAttribute("user", "alice");
    m1.update(s);
    // The second manager has nothing in memory, so the attribute can only come from the saved
    // file.
    assertEquals("alice", manager(600).getSession("s1").getAttribute("user"));
  }

  @Test
  public void arrayValueIsLoadedThroughTheContextsClassLoader() throws Exception {
    IWSHttpSessionManager m1 = manager(600);
    HttpSession s = m1.createSession("s1");
    s.setAttribute("names", new String[] {"a", "b"});
    m1.update(s);
    final ClassLoader cl = getClass().getClassLoader();
    // A proxy context whose getAttribute returns the test's class loader for any name, while every
    // other method returns null. The session is loaded with this context.
    ServletContext ctx = (ServletContext) Proxy.newProxyInstance(cl, new Class[] {ServletContext.class},
        (proxy, method, args) -> method.getName().equals("getAttribute") ? cl : null);
    HttpSession t = manager(600).getSession("s1", ctx);
    assertArrayEquals(new String[] {"a", "b"}, (String[]) t.getAttribute("names"));
  }

  @Test
  public void invalidatingALoadedSessionUnbindsItsValues() throws Exception {
    IWSHttpSessionManager m1 = manager(600);
    HttpSession s = m1.createSession("s1");
    s.setAttribute("l", new Listener());
    m1.update(s);
    manager(600).getSession("s1").invalidate();
    assertTrue(Listener._unbound);
  }

  @Test
  public void reapDeletesOnlyExpiredFiles() throws Exception {
    IWSHttpSessionManager m1 = manager(1);
    m1.createSession("old");
    HttpSession kept = m1.createSession("kept");
    // kept is saved with an hour's interval, while old keeps the manager's one-second timeout.
    kept.setMaxInactiveInterval(3600);
    m1.update(kept);
    Thread.sleep(1100);
    // a second manager has nothing in memory, so only FileStore.reap can delete the files
    manager(1).reaper();
    // Each session is stored as two files, id.iws and id-timeout.iws. After 1.1 seconds only old's
    // pair is past its time.
    assertArrayEquals(new String[] {"kept-timeout.iws", "kept.iws"}, list("a/b/data"));
  }

  @Test
  public void idWithPathSeparatorsStaysInsideTheDirectory() throws Exception {
    manager(600).createSession("../../evil");
    // Each of the six dots and slashes in ../../evil becomes an underscore, which gives
    // ______evil. The listings of a and a/b show that nothing was written outside data.
    assertArrayEquals(new String[] {"______evil-timeout.iws", "______evil.iws"}, list("a/b/data"));
    assertArrayEquals(new String[] {"b"}, list("a"));
    assertArrayEquals(new String[] {"data"}, list("a/b"));
  }

  @Test(expected = IllegalArgumentException.class)
  public void valueThatIsNotSerializableIsRefused() throws Exception {
    // Storing a value that is not Serializable is refused at setAttribute.
    manager(600).createSession("s1").setAttribute("x", new Object());
  }
}
