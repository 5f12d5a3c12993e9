/*
 * Repeats JspPageTest's tests with pages compiled by a javac forked from the running Java home
 * with debug information, then checks that a compiled page has a local variable table.
 */
package com.meltatra.server.http.servlet;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.BeforeClass;
import org.junit.Test;

/** The tests of JspPageTest with the pages compiled by a forked javac, with debug information. */
public class JspForkedJavacTest extends JspPageTest {
  static {
    System.setProperty("nes.jsp.forkjavac", "1");
    System.setProperty("nes.jvm.NSES_JDK", System.getProperty("java.home"));
    System.setProperty("nes.jsp.enabledebug", "1");
  }

  @BeforeClass
  public static void start() throws Exception {
    JspPageTest.start();
  }

  @Test
  public void classFileHasLocalVariables() throws Exception {
    ok("/hello.jsp");
    byte[] b = Files.readAllBytes(new File(cache, "jsp/_hello_jsp.class").toPath());
    // ISO-8859-1 keeps each byte as one char, so the attribute name can be found as text.
    assertTrue(new String(b, "ISO-8859-1").contains("LocalVariableTable"));
  }
}
