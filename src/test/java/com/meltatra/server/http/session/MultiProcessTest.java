package com.meltatra.server.http.session;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Properties;
import javax.servlet.http.HttpSession;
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
    t.join(500);
    assertTrue("getSession did not wait for the lock", t.isAlive());
    m.update(s);
    t.join(5000);
    assertEquals("alice", got[0].getAttribute("user"));
    m.update(got[0]);
    m.close();
    new File(System.getProperty("java.io.tmpdir"), name + ".lck").delete();
    new File(System.getProperty("java.io.tmpdir"), name + "_store.lck").delete();
  }
}
