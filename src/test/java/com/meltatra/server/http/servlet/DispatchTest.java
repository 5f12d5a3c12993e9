/*
 * Drives the /dispatch servlet through include, forward and named dispatch, failing dispatches and
 * the nesting limit. It also checks host variables, the servlet context, a server-parsed page and
 * the runner's per-context statistics.
 */
package com.meltatra.server.http.servlet;

import static org.junit.Assert.*;

import java.util.Collections;
import javax.servlet.ServletContext;
import org.junit.Test;

public class DispatchTest extends ExampleServerTest {
  static int count(String text, String part) {
    // The -1 limit keeps trailing empty parts, so a match at the very end still counts: "a\nb\n"
    // split on "\n" gives 3 parts, hence 2. Note that part is a regular expression.
    return text.split(part, -1).length - 1;
  }

  @Test
  public void includeInsertsTargetOutputWithTheNewerQueryFirst() throws Exception {
    // The included servlet sees the target's own query name=New first, although the outer request
    // carries name=Old.
    Http r = Http.get("/dispatch?name=Old&mode=include&target=/hello?name=New");
    assertEquals(200, r.status);
    assertTrue(r.body, r.body.matches("(?s)before include\nHello, New!\n.*\nafter include\n"));
    // The X-Method header set by the included servlet does not reach the response, while the
    // forward case shows it.
    assertNull(r.header("X-Method"));
  }

  @Test
  public void forwardReplacesBufferedOutputAndEndsTheResponse() throws Exception {
    Http r = Http.get("/dispatch?mode=forward&target=/hello?name=Fwd");
    assertEquals(200, r.status);
    assertEquals("GET", r.header("X-Method"));
    assertEquals("Hello, Fwd!\nmethod=GET site=example\nservletPath=/hello pathInfo=null query=name=Fwd\n", r.body);
  }

  @Test
  public void namedDispatcherIncludesTheServlet() throws Exception {
    assertTrue(Http.get("/dispatch?mode=named&target=hello").body.startsWith("before named\nHello, null!\n"));
  }

  @Test
  public void failedDispatchesThrowToTheCaller() throws Exception {
    // flush=1 commits the response before forwarding, so forward throws IllegalStateException,
    // which the page catches and reports.
    assertEquals("before forward\ncaught java.lang.IllegalStateException\nafter forward\n",
        Http.get("/dispatch?mode=forward&target=/hello&flush=1").body);
    Http r = Http.get("/dispatch?mode=include&target=/hello?fail=1");
    assertEquals(200, r.status);
    assertEquals("before include\ncaught javax.servlet.ServletException: failed on request\nafter include\n", r.body);
  }

  @Test
  public void selfIncludeStopsAtTheNestingLimit() throws Exception {
    // The target is percent-encoded so that its nested query survives one level. Each level
    // includes /dispatch again until MAX_NESTED_DISPATCHES is passed, which gives one more
    // before/after pair than the limit and a single failure.
    Http r = Http.get("/dispatch?mode=include&target=/dispatch%3Fmode%3Dinclude%26target%3D/dispatch");
    assertEquals(200, r.status);
    assertEquals(1, count(r.body, "caught javax.servlet.ServletException: Too many nested includes\n"));
    assertEquals(NSServletRequest.MAX_NESTED_DISPATCHES + 1, count(r.body, "before include\n"));
    assertEquals(NSServletRequest.MAX_NESTED_DISPATCHES + 1, count(r.body, "after include\n"));
  }

  @Test
  public void hostRequestVariableThroughContainerSupport() throws Exception {
    // The jsessionid path parameter is read back through var.
    assertEquals("JSESSIONID=abc\n", Http.get("/dispatch;jsessionid=abc?var=JSESSIONID").body);
  }

  @Test
  public void servletContextAnswersFromTheHost() throws Exception {
    String b = Http.get("/dispatch?info=1").body;
    assertTrue(b, b.matches("(?s)server=\\S+\nmime=text/html\nreal=\\S*docroot/index.html\nresource=true\n"));
  }

  @Test
  public void serverParsedPageKeepsStatusAndTagOutputs() throws Exception {
    Http r = Http.get("/page.shtml");
    assertEquals(200, r.status);
    assertTrue(r.body, r.body.contains("<p>First: <b>from the first tag</b></p>\n<p>Second: <b>from the second tag</b></p>"));
  }

  @Test
  public void servletStatReportsTheDefaultContext() throws Exception {
    NSServletRunner runner = Http.host.getRunner();
    ServletContext ctx = null;
    for (Object c : Collections.list(runner.getAllContexts()))
      if ("default".equals(runner.getContextName((ServletContext) c)))
        ctx = (ServletContext) c;
    assertNotNull(ctx);
    assertEquals(100, runner.getMaxSession(ctx));
    assertEquals("com.meltatra.server.http.session.IWSSessionManager", runner.getSessionManagerClassName(ctx));
    int before = runner.getSessionCount(ctx);
    // Requesting /counter adds exactly one session to the default context.
    Http.get("/counter");
    assertEquals(before + 1, runner.getSessionCount(ctx));
  }
}
