/*
 * Runs a host of two processes with two virtual servers, /mm and /iws. Each uses form-login
 * sessions under a different session manager with its own temporary data folder, and both serve
 * the example's application through symbolic links. login requests a protected page to get the
 * FLID cookie, posts the credentials with that cookie and expects a redirect back; the tests then
 * reuse the cookie.
 */
package com.meltatra.server.http.servlet;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Form-login sessions in multi-process mode: the example's application under /mm and /iws. */
public class FormLoginSessionTest {
  static {
    // Set in the static initializer so that it is in place before start launches the host.
    System.setProperty("nes.processes", "2");
  }

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  static String vs(String uri, String manager) throws Exception {
    // Each call takes a new temporary folder, so the two managers never share session data.
    return "<vs>\n  <form-login-session>\n    <cookie-name>FLID</cookie-name>\n"
        + "    <session-manager><class>com.meltatra.server.http.session." + manager + "</class>\n"
        + "      <init-param><param-name>session-data-dir</param-name><param-value>"
        + tmp.newFolder().getPath() + "</param-value></init-param>\n    </session-manager>\n"
        + "  </form-login-session>\n  <web-app uri=\"" + uri + "\"/>\n</vs>\n";
  }

  @BeforeClass
  public static void start() throws Exception {
    File conf = tmp.newFolder("conf");
    File example = new File("example/conf").getAbsoluteFile(), docroot = tmp.newFolder("docroot");
    for (String app : new String[] { "mm", "iws" }) // both serve the example's application
      Files.createSymbolicLink(new File(docroot, app).toPath(), new File("example/docroot/app").getAbsoluteFile().toPath());
    Http.write(new File(conf, "server.properties"), "docroot=" + docroot
        + "\nusers=" + new File(example, "users") + "\nacl=" + new File(example, "acl"));
    Http.write(new File(conf, "virtual-servers.properties"), "mm=mm.xml\niws=iws.xml");
    Http.write(new File(conf, "mm.xml"), vs("/mm", "MMapSessionManager"));
    Http.write(new File(conf, "iws.xml"), vs("/iws", "IWSSessionManager"));
    Http.start(conf.getPath());
  }

  @AfterClass
  public static void stop() {
    Http.stop();
  }

  static String login(String app) throws Exception {
    Http r = Http.get(app + "/secure/whoami");
    String c = r.header("Set-Cookie");
    assertTrue(c, c.startsWith("FLID="));
    // Keeps only "FLID=value", dropping the cookie attributes after the first ';'.
    c = c.substring(0, c.indexOf(';'));
    r = Http.post(app + "/j_security_check", "j_username=alice&j_password=secret", "Cookie", c);
    // The redirect must lead back to the page that was first requested.
    assertTrue(r.header("Location"), r.header("Location").endsWith(app + "/secure/whoami"));
    return c;
  }

  @Test(timeout = 30000)
  public void memoryMappedLoginSessionKeepsThePrincipal() throws Exception {
    Http r = Http.get("/mm/secure/whoami", "Cookie", login("/mm"));
    assertEquals(200, r.status);
    assertEquals("user=alice boss=true\n", r.body);
  }

  @Test(timeout = 30000)
  public void staticRequestAfterLoginLeavesTheSessionUnlocked() throws Exception {
    String c = login("/iws");
    Http.get("/iws/index.html", "Cookie", c); // declined by the engine, served by the host
    // Finishing within the timeout shows that the static request left the login session free for
    // the next request.
    assertEquals("user=alice boss=true\n", Http.get("/iws/secure/whoami", "Cookie", c).body);
  }
}
