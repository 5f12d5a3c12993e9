/*
 * Stand-in for the old in-process javac (sun.tools.javac.Main, absent from current JDKs), written
 * from its callers: hands the arguments on to the JDK's own compiler through javax.tools.
 */
package sun.tools.javac;

import java.io.OutputStream;
import java.io.PrintStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

public class Main {

    private OutputStream _out;
    private String _program;

    public Main(OutputStream out, String program) {
        _out = out;
        _program = program;
    }

    public boolean compile(String[] argv) {
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        if (javac == null) {
            new PrintStream(_out, true).println(_program + ": no Java compiler in this runtime");
            return false;
        }
        return javac.run(null, _out, _out, argv) == 0;
    }
}
