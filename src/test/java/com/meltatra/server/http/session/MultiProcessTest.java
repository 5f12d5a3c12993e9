/*
 * Checks the session locking used when sessions are shared by two processes. A session stays
 * locked by its creator until update, so a getSession from another thread blocks meanwhile.
 * LockManager instances with the same name share their slots, and a thread may take further keys
 * of a slot it already holds. A data store whose init throws must not leave the store lock held.
 * Each test builds a name made unique by System.nanoTime and deletes the .lck files for that name
 * in java.io.tmpdir.
 */
package com.meltatra.server.http.session;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Properties;
import javax.servlet.http.HttpSession;
import com.meltatra.server.http.util.LockManager;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MultiProcessTest {
  static {
    // read once, when IWSSessionManager loads
    System.setProperty("nes.processes", "2");
  }

  @Rule public TemporaryFolder _tmp = new TemporaryFolder();

  @Test
  public void sessionStaysLockedFromCreateUntilUpdate() throws Exception {
    String name = "mptest" + System.nanoTime();
    Properties p = new Properties();
    p.setProperty("session-data-dir", _tmp.getRoot().getPath());
    p.setProperty("session-context-name", name);
    final IWSHttpSessionManager m = (IWSHttpSessionManager)
        Class.forName("com.meltatra.server.http.session.IWSSessionManager").newInstance();
    m.init(p);
    HttpSession s = m.createSession("s1");
    s.setAttribute("user", "alice");
    final HttpSession[] got = new HttpSession[1];
    Thread t = new Thread() {
      public void run() { got[0] = m.getSession("s1"); }
    };
    t.start();
    // After half a second the reader must still be blocked, because createSession left s1 locked.
    t.join(500);
    assertTrue("getSession did not wait for the lock", t.isAlive());
    m.update(s);
    t.join(5000);
    // The reader gets the session only after update, and it sees the attribute that was set before
    // the update.
    assertEquals("alice", got[0].getAttribute("user"));
    m.update(got[0]);
    m.close();
    new File(System.getProperty("java.io.tmpdir"), name + ".lck").delete();
    new File(System.getProperty("java.io.tmpdir"), name + "_store.lck").delete();
  }

  @Test(timeout = 10000)
  public void aThreadTakesASecondKeyOfItsSlotWithoutWaiting() throws Exception {
    String name = "mpslot" + System.nanoTime();
    final LockManager one = new LockManager(name, 1), two = new LockManager(name, 1);
    // With one slot every key shares it, so the same thread takes b through a second manager, and
    // a once more, without waiting.
    assertTrue(one.lock("a") && two.lock("b") && one.lock("a"));
    one.unlock("a");
    Thread t = new Thread() {
      public void run() { one.lock("c"); }
    };
    t.start();
    // The test expects the slot to stay held until b is also released, even though a was locked
    // twice and unlocked only once.
    t.join(300);
    assertTrue("the slot was freed before its last key", t.isAlive());
    two.unlock("b");
    t.join(5000);
    assertFalse(t.isAlive());
    one.destroy();
    two.destroy();
    new File(System.getProperty("java.io.tmpdir"), name + ".lck").delete();
  }

  public static class FailingStore extends SessionDataStore {
    public boolean init(Properties p) { throw new IllegalStateException("no store here"); }
    public IWSHttpSession load(IWSHttpSession s) { return null; }
    public boolean remove(IWSHttpSession s) { return false; }
    public boolean save(IWSHttpSession s) { return false; }
  }

  @Test(timeout = 10000)
  public void storeThatFailsItsInitLeavesTheStoreLockFree() throws Exception {
    final String name = "mpfail" + System.nanoTime();
    Properties p = new Properties();
    p.setProperty("session-data-store", FailingStore.class.getName());
    p.setProperty("session-context-name", name);
    IWSSessionManager m = new IWSSessionManager();
    m.init(p);
    assertNull(m.createSession("s1"));
    Thread t = new Thread() {
      public void run() {
        // This thread can finish within two seconds only if the manager's failed store init left
        // this lock free.
        LockManager other = new LockManager(name + "_store", 1);
        other.lock("store");
        other.destroy();
      }
    };
    t.start();
    t.join(2000);
    assertFalse("the store lock is still held", t.isAlive());
    m.close();
    new File(System.getProperty("java.io.tmpdir"), name + ".lck").delete();
    new File(System.getProperty("java.io.tmpdir"), name + "_store.lck").delete();
  }
}
