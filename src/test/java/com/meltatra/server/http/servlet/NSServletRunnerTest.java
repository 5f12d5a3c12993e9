/*
 * Checks against the shared example server that the servlet runner reaches a servlet through a
 * prefix rule, reads query and form parameters, and leaves unmapped URIs to the host.
 */
package com.meltatra.server.http.servlet;

import static org.junit.Assert.*;

import org.junit.Test;

public class NSServletRunnerTest extends ExampleServerTest {
  @Test
  public void getWithQueryReachesServletByPrefixRule() throws Exception {
    Http r = Http.get("/hello/x/y?name=Bob");
    assertEquals(200, r.status);
    assertEquals("GET", r.header("X-Method"));
    assertEquals("text/plain", r.header("Content-Type"));
    // The prefix rule /hello splits /hello/x/y into servletPath /hello and pathInfo /x/y. The
    // query string reaches the servlet unchanged.
    assertEquals("Hello, Bob!\nmethod=GET site=example\nservletPath=/hello pathInfo=/x/y query=name=Bob\n", r.body);
  }

  @Test
  public void postFormBodyGivesParameters() throws Exception {
    Http r = Http.post("/hello", "name=Ann+Lee");
    assertEquals(200, r.status);
    assertEquals("POST", r.header("X-Method"));
    // The + in the form body decodes to a space. With no path info and no query, the servlet
    // prints null for both.
    assertEquals("Hello, Ann Lee!\nmethod=POST site=example\nservletPath=/hello pathInfo=null query=null\n", r.body);
  }

  @Test
  public void unmappedUriIsDeclinedToTheHost() throws Exception {
    Http r = Http.get("/index.html");
    assertEquals(200, r.status);
    assertEquals("text/html", r.header("Content-Type"));
    assertTrue(r.body.contains("<h1>Servlet engine example</h1>"));
    // A URI that matches no rule and no file still gets an answer from the host, here 404.
    assertEquals(404, Http.get("/nothing/here").status);
  }

  @Test
  public void throwingServletGives500() throws Exception {
    Http r = Http.get("/hello?fail=1");
    assertEquals(500, r.status);
    assertNull(r.header("X-Method"));
  }
}
