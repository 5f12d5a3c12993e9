/*
 * Uses the shared example server's /app application to check mapped servlets, named dispatch,
 * welcome and error pages, and form login. cookie requires a JSESSIONID cookie scoped to /app and
 * returns only its name=value part, for sending back. redirectsTo accepts a Location that is
 * absolute or only a path, with or without a ;jsessionid suffix.
 */
package com.meltatra.server.http.servlet;

import static org.junit.Assert.*;

import org.junit.Test;

public class WebAppTest extends ExampleServerTest {
  static String cookie(Http r) {
    String c = r.header("Set-Cookie");
    assertNotNull(c);
    assertTrue(c, c.matches("(?i)JSESSIONID=[^;]+;.*path=/app(;.*)?"));
    return c.substring(0, c.indexOf(';'));
  }

  static void redirectsTo(String path, Http r) {
    assertEquals(302, r.status);
    assertTrue(r.header("Location"), r.header("Location").matches("(http://[^/]+)?" + path + "(;jsessionid=\\w+)?"));
  }

  @Test
  public void mappedServletAnswersWithItsInitParameters() throws Exception {
    Http r = Http.get("/app/greet?name=Zed");
    assertEquals(200, r.status);
    assertEquals("Welcome from the example application to Zed\napp=Example contextPath=/app servletPath=/greet\n", r.body);
  }

  @Test
  public void namedDispatchIncludesAndForwards() throws Exception {
    // During the include, the greeting reports servletPath /named, the path of the calling
    // servlet. No name parameter reaches it, so it prints null.
    assertEquals("before\nWelcome from the example application to null\n"
        + "app=Example contextPath=/app servletPath=/named\nafter\n", Http.get("/app/named?target=greet").body);
    Http r = Http.get("/app/named?target=greet&mode=forward");
    assertEquals(200, r.status);
    // A forward sends only the target's output, without the caller's before and after lines.
    assertEquals("Welcome from the example application to null\napp=Example contextPath=/app servletPath=/named\n", r.body);
  }

  @Test
  public void welcomeFileAndErrorPage() throws Exception {
    Http r = Http.get("/app/");
    assertEquals(200, r.status);
    assertTrue(r.body, r.body.contains("Example application"));
    r = Http.get("/app/nothing-here");
    assertEquals(404, r.status);
    assertTrue(r.body, r.body.contains("No such page"));
  }

  @Test
  public void formLoginRedirectsToTheLoginPageAndBackToTheSavedUri() throws Exception {
    // An anonymous request to a protected page redirects to the login page and starts the session
    // that must be sent back with the credentials.
    Http r = Http.get("/app/secure/whoami");
    redirectsTo("/app/login.html", r);
    String c = cookie(r);
    assertTrue(Http.get("/app/login.html", "Cookie", c).body.contains("j_security_check"));
    r = Http.post("/app/j_security_check", "j_username=alice&j_password=secret", "Cookie", c);
    // After a good login in the same session, the redirect returns to the URI first asked for.
    redirectsTo("/app/secure/whoami", r);
    r = Http.get("/app/secure/whoami", "Cookie", c);
    assertEquals(200, r.status);
    assertEquals("user=alice boss=true\n", r.body);
  }

  @Test
  public void badCredentialsAndEmptyUserGoToTheErrorPage() throws Exception {
    String c = cookie(Http.get("/app/secure/whoami"));
    redirectsTo("/app/error.html", Http.post("/app/j_security_check", "j_username=alice&j_password=wrong", "Cookie", c));
    redirectsTo("/app/error.html", Http.post("/app/j_security_check", "j_username=&j_password=secret", "Cookie", c));
    // Neither failed attempt logged the session in, so the protected page still redirects to
    // login.
    redirectsTo("/app/login.html", Http.get("/app/secure/whoami", "Cookie", c));
  }

  @Test
  public void loggedInUserWithoutRightsGets403() throws Exception {
    // This login is posted without a session cookie and no protected URI was asked for first. The
    // redirect goes to /app, and the cookie it sets identifies a user who is refused the protected
    // page.
    Http r = Http.post("/app/j_security_check", "j_username=bob&j_password=builder");
    redirectsTo("/app", r);
    assertEquals(403, Http.get("/app/secure/whoami", "Cookie", cookie(r)).status);
  }
}
