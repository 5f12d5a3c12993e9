package com.meltatra.server.http.servlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** The tests run against the example's configuration, one host per test class. */
public abstract class ExampleServerTest {
  @BeforeClass
  public static void start() throws Exception {
    Http.start("example/conf");
  }

  @AfterClass
  public static void stop() {
    Http.stop();
  }
}
