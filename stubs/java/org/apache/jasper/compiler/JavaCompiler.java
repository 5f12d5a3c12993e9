/*
 * Stand-in for the JSP 1.x engine's class: the Java compiler interface the engine compiles
 * generated servlets through, written from its callers.
 */
package org.apache.jasper.compiler;

import java.io.OutputStream;

public interface JavaCompiler {

    void setEncoding(String encoding);

    void setClasspath(String cp);

    void setOutputDir(String dir);

    void setMsgOutput(OutputStream msgout);

    boolean compile(String source);
}
