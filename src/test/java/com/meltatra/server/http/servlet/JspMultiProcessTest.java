package com.meltatra.server.http.servlet;

import static org.junit.Assert.*;

import com.meltatra.server.http.util.SemUtil;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** JSP pages of a host of several processes, whose page loads take a shared semaphore. */
public class JspMultiProcessTest {
  static {
    System.setProperty("nes.processes", "2");
  }

  @BeforeClass
  public static void start() throws Exception {
    JspPageTest.tmp.create();
    JspPageTest.start();
  }

  @AfterClass
  public static void stop() {
    JspPageTest.stop();
    JspPageTest.tmp.delete();
  }

  @Test(timeout = 30000)
  public void pageWhoseConstructorThrowsReleasesTheSemaphore() throws Exception {
    JspPageTest.edit("/throws.jsp", "<%! { if (true) throw new IllegalStateException(\"no page\"); } %>");
    assertEquals(500, Http.get("/throws.jsp").status);
    // taken on another thread than the request's, as another page load would
    Thread t = new Thread() {
      public void run() {
        SemUtil sem = new SemUtil("JspSem");
        sem.acquire();
        sem.release();
      }
    };
    t.start();
    t.join(5000);
    assertFalse("the page load left the semaphore held", t.isAlive());
    assertTrue(JspPageTest.ok("/hello.jsp?name=Jo").contains("Hello, Jo!"));
  }
}
