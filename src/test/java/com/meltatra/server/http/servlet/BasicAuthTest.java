/*
 * Checks BASIC login on a protected page: no credentials or wrong ones get 401 with the realm,
 * alice gets 200 and her identity, and bob, whom the page's role check rejects, gets 403.
 */
package com.meltatra.server.http.servlet;

import static org.junit.Assert.*;

import java.util.Base64;
import org.junit.Test;

/** The host checks the BASIC login of the example's /basic application before the engine runs. */
public class BasicAuthTest extends ExampleServerTest {
  static final String PAGE = "/basic/secure/whoami.jsp";

  static Http as(String userAndPassword) throws Exception {
    // For example "alice:secret" is sent as "Basic YWxpY2U6c2VjcmV0".
    return Http.get(PAGE, "Authorization", "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes("ISO-8859-1")));
  }

  @Test(timeout = 30000)
  public void challengeThenRoleDecides() throws Exception {
    Http r = Http.get(PAGE);
    assertEquals(401, r.status);
    assertEquals("Basic realm=\"example\"", r.header("WWW-Authenticate"));
    assertEquals(401, as("alice:wrong").status);
    r = as("alice:secret");
    assertEquals(200, r.status);
    assertEquals("user=alice type=BASIC staff=true\n", r.body);
    assertEquals(403, as("bob:builder").status);
  }
}
