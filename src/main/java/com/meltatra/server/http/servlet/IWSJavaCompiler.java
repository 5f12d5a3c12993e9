/*
 * Adapts the JSP engine's compiler interface to IWSJavaC: the setters store encoding, class path,
 * output directory and message stream, and compile builds a javac command line from them. The
 * debug and compiler-path settings go straight into IWSJavaC's static state, so they affect every
 * instance.
 */
package com.meltatra.server.http.servlet;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.jasper.compiler.JavaCompiler;

public class IWSJavaCompiler implements JavaCompiler {

    String encoding;
    String classpath;
    String outdir;
    OutputStream msgout;
     
    public boolean compile(String infile) {
        boolean rc = false;
        // Example: encoding UTF-8, classpath lib, outdir out and infile A.java give -encoding
        // UTF-8 -classpath lib -d out A.java.
        String [] args = { "-encoding", encoding, "-classpath", classpath, "-d", outdir, infile };
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(msgout, true);
        try {
            rc = IWSJavaC.compile(args, errors);
        } catch (Exception e) {
            // A failure that left no compiler messages, such as a compiler that can't be
            // started, is told by its exception instead.
            if (errors.size() == 0)
                out.println(e);
        };
        out.write(errors.toByteArray(), 0, errors.size());
        return rc;
    }

    public void setClassDebugInfo(boolean enable) {
        IWSJavaC.setDebugFlag(enable);
    }

    public void setClasspath(String cp) {
        this.classpath = cp;
    }

    public void setCompilerPath(String path) {
        IWSJavaC.setCompilerPath(path);
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setMsgOutput(OutputStream msgout) {
        this.msgout = msgout;
    }
 
    public void setOutputDir(String dir) {
        this.outdir = dir;
    }
}
