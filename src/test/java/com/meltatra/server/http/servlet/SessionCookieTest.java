/*
 * Drives the example server's cookie-based sessions, URL-encoded session ids and Set-Cookie
 * output. find returns group 1 of the first match and fails the test, showing the text, when
 * nothing matches. Most checks read headers through Http. One test writes a raw HTTP/1.0 request
 * over a socket so the older cookie form can be seen.
 */
package com.meltatra.server.http.servlet;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

public class SessionCookieTest extends ExampleServerTest {
  static String find(String regex, String text) {
    Matcher m = Pattern.compile(regex).matcher(text);
    assertTrue(text, m.find());
    return m.group(1);
  }

  @Test
  public void sessionCookieKeepsTheSessionUntilInvalidated() throws Exception {
    Http r = Http.get("/counter");
    // The anchored pattern accepts only the cookie name, a word-character id and path=/, with no
    // other attributes.
    String id = find("^NSSESSIONID=(\\w+);path=/$", r.header("Set-Cookie"));
    assertTrue(r.body.startsWith("count=1 new=true id=" + id + "\n"));
    r = Http.get("/counter", "Cookie", "NSSESSIONID=" + id);
    // The client already sent a valid id, so no new cookie is issued.
    assertNull(r.header("Set-Cookie"));
    assertEquals("count=2 new=false id=" + id + "\nnext=/counter\n", r.body);
    assertEquals("invalidated\n", Http.get("/counter?invalidate=1", "Cookie", "NSSESSIONID=" + id).body);
    // After invalidation, the old id starts a new session with count 1 and a different id.
    r = Http.get("/counter", "Cookie", "NSSESSIONID=" + id);
    assertTrue(r.body.startsWith("count=1 new=true"));
    assertNotEquals(id, find("NSSESSIONID=(\\w+)", r.header("Set-Cookie")));
  }

  @Test
  public void memoryMappedContextKeepsTheSessionAcrossRequests() throws Exception {
    Http r = Http.get("/mmap/counter");
    String id = find("^MMSESSIONID=(\\w+);path=/$", r.header("Set-Cookie"));
    r = Http.get("/mmap/counter", "Cookie", "MMSESSIONID=" + id);
    assertTrue(r.body, r.body.startsWith("count=2 new=false id=" + id));
  }

  @Test
  public void withoutCookiesTheEncodedUrlContinuesTheSession() throws Exception {
    String id = find("id=(\\w+)", Http.get("/counter").body);
    // Without a cookie, the ;jsessionid path parameter carries the id. The servlet's next link
    // repeats it in the encoded URL.
    Http r = Http.get("/counter;jsessionid=" + id);
    assertEquals("count=2 new=false id=" + id + "\nnext=/counter;jsessionid=" + id + "\n", r.body);
  }

  @Test
  public void setCookieVersions() throws Exception {
    assertEquals("a=b;path=/", Http.get("/cookie?set=a&value=b").header("Set-Cookie"));
    String v1 = Http.get("/cookie?set=a&value=b&version=1&maxAge=60").header("Set-Cookie");
    assertTrue(v1, v1.contains("Version=1") && v1.contains("Max-Age=60"));
    // A raw socket lets the request declare HTTP/1.0. The server then writes the version 1 cookie
    // in the older form, with expires and no Version. readAllBytes reads until the server closes
    // the connection.
    try (Socket s = new Socket("127.0.0.1", Http.host.getPort())) {
      OutputStream out = s.getOutputStream();
      out.write("GET /cookie?set=a&value=b&version=1&maxAge=60 HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
      out.flush();
      String res = new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
      // (?im) makes the header name match in any case, and lets ^ and $ match at each line. The
      // captured value therefore stops before the \r\n.
      String v0 = find("(?im)^Set-Cookie: (.*)$", res);
      assertTrue(v0, v0.startsWith("a=b;path=/;expires="));
      assertFalse(v0, v0.contains("Version"));
    }
  }

  @Test
  public void requestCookiesAreParsedByVersion() throws Exception {
    // Version 1 syntax: the $Version and $Path attributes are not reported as cookies, and the
    // quotes around the value are removed.
    assertEquals("c=v1 version=1\n", Http.get("/cookie", "Cookie", "$Version=\"1\"; c=\"v1\"; $Path=\"/\"").body);
    // A plain header gives two version 0 cookies, in the order they were sent.
    assertEquals("c=v0 version=0\nd=e version=0\n", Http.get("/cookie", "Cookie", "c=v0; d=e").body);
  }

  @Test
  public void cookieValueWithSpaceOrSeparatorsIsEncodedAndDecoded() throws Exception {
    String c = Http.get("/cookie?set=s&value=x+y").header("Set-Cookie");
    assertEquals("s=x%20y;path=/", c);
    assertEquals("s=x y version=0\n", Http.get("/cookie", "Cookie", c.substring(0, c.indexOf(';'))).body);
    // The value a;b=c is sent percent-encoded, so its separators do not split the cookie, and it
    // comes back whole.
    c = Http.get("/cookie?set=s&value=a%3Bb%3Dc").header("Set-Cookie");
    assertEquals("s=a;b=c version=0\n", Http.get("/cookie", "Cookie", c.substring(0, c.indexOf(';'))).body);
  }
}
