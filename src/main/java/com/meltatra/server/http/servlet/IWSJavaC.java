/*
 * Compiles generated Java sources, either in-process with the sun.tools.javac compiler or by
 * forking an external javac. The choice and the debug flag come from system properties, read once
 * on the first compile. A compiler path set before that first compile is kept rather than derived
 * from nes.jvm.NSES_JDK. init must have run, since error messages come from _res. Compiler errors
 * go to the caller's stream, and compile either returns true or throws.
 */
package com.meltatra.server.http.servlet;

import com.meltatra.server.http.util.IOStreamReader;
import com.meltatra.server.http.util.LogUtil;
import com.meltatra.server.http.util.ResUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import sun.tools.javac.Main;

public final class IWSJavaC {
    
    private static boolean fork_java_c = false;
    private static boolean enable_debug = false;
    private static String javac_location = null;
    /**
     * Checked first without a lock, then again inside the synchronized extractProperties; being
     * volatile, its true value also shows the settings written before it.
     */
    private static volatile boolean parameters_extracted = false;
    
    private static ResUtil _res = null;

    public static boolean compile(String [] args, OutputStream err_stream)
        throws Exception
    {
        if (!parameters_extracted)
            extractProperties(); 
        
	// If forking is requested but no javac path came from setCompilerPath or NSES_JDK, compiling
	// fails at once.
	if (fork_java_c && javac_location == null)
	    throw new Exception(_res.getProp("msg_javacNotThere"));
            
	// Puts the javac executable first, since exec uses it as the command, then -g; e.g.
	// {-d,out,A.java} with both flags becomes {javac,-g,-d,out,A.java}.
	if (enable_debug || fork_java_c) {
	        
            String [] new_args =
                new String[args.length +
                           (enable_debug?1:0) + (fork_java_c?1:0)];
            
            int index = 0;
	    
	    if (fork_java_c)
                new_args[index++] = javac_location;
	    
	    if (enable_debug)
                new_args[index++] = "-g";
	    
	    for (int i = 0; i < args.length; i++)
                new_args[index + i] = args[i];
	    
	    args = new_args;
	}
        
	boolean result = false;
        
	if (fork_java_c) {
	    Runtime r = Runtime.getRuntime();
	    InputStream err = null, in = null;
	    int status = -1;
	    Thread err_reader = null;
	    Thread in_reader = null;
	    Process proc = null;
            
	    if (LogUtil.enableTrace)
                LogUtil.TRACE(6, "IWSJavaC.compile(): forking external compiler, java=" + args[0]);
            
	    try {
                
		proc = r.exec(args);
		err = proc.getErrorStream();  // compilation error messages
		in = proc.getInputStream();      // compilation stdout
                
		if (err != null) {
                    // Both output streams are drained on their own threads so the child never
                    // stalls on a full pipe; stderr goes to err_stream, and the stdout reader gets
                    // a null target.
                    err_reader =
                        new IOStreamReader(err, err_stream);
		    err_reader.start();
		}
                
		if (in != null) {
                    in_reader =
                        new IOStreamReader(in, null);
		    in_reader.start();
		}
                
		// Closing stdin tells the child that no input will come.
		proc.getOutputStream().close();
                
		// Collect return code from compiler process
		for (boolean retry = true; retry;) {
                    retry = false;
                    try {
                        status = proc.waitFor();
                    } catch (InterruptedException e) { retry = true; }
		}
                
	    } catch (IOException e) {
		throw new Exception(_res.getProp("msg_compileError", e.toString()), e);
	    } catch (SecurityException e) {
		throw new Exception(_res.getProp("msg_compileError", e.toString()), e);
	    } finally {
		// Joining the readers first ensures all error text is in err_stream before it is used.
		try {
		    if (err_reader != null) {
			err_reader.join();
			err_reader = null;
		    }
		} catch (InterruptedException e) {
		}
                
		try {
		    if (in_reader != null) {
			in_reader.join();
			in_reader = null;
		    }
		} catch (InterruptedException e) {
		}
	    }
            
	    // A compiler that could not be started is reported above with its cause.
	    result = status == 0;
	}
	else {
            
	    // The in-process compiler writes its diagnostics straight to err_stream.
	    Main compiler =
		new Main(err_stream, "jsp->javac");
            
	    result = compiler.compile(args);
            
	    compiler = null;
	}
        
	if (LogUtil.enableTrace)
            LogUtil.TRACE(6, "IWSJavaC.compile (): Java compiler success=" + result);
        
	// The exception text includes err_stream.toString(), so compile never returns false.
	if (result == false)
	    throw new Exception(_res.getProp("msg_compileError", err_stream.toString()));
        
	return result;
    }
    
    private synchronized static void extractProperties() {
    
	if (parameters_extracted)  // protect against multiple threads
            return;       // coming into this code

	fork_java_c = extractProperty("nes.jsp.forkjavac");
	// A debug flag set through setDebugFlag before the first compile stays set.
	enable_debug = enable_debug || extractProperty("nes.jsp.enabledebug");
        
	if (javac_location == null) { // not set via API
            String nsesJDK = System.getProperty("nes.jvm.NSES_JDK");
            if (nsesJDK != null)
                javac_location = nsesJDK + File.separatorChar + "bin" +
                    File.separatorChar +  "javac";
	}
        
	parameters_extracted = true;
        
	if (LogUtil.enableTrace)
            LogUtil.TRACE(6, "For JSP Compilation : javac Location=" + 
                        (javac_location == null ? "null" : javac_location) +
                        ",fork_java_c=" + (fork_java_c? "yes" : "no") +
                        ",enable_debug=" + (enable_debug? "yes" : "no"));
    }
    
    private static boolean extractProperty(String name) {
	if (name != null) {
            String val = System.getProperty(name);
            
            // A property counts as true when it's non-empty and doesn't start with '0', e.g. "1",
            // "yes" and even "false" are true, while "" and "0x" are false.
            if ((val != null) && (val.length() > 0) && (val.charAt(0) != '0'))
                return true;
	}
	return false;
    }
    
    public static void init() {
	// Builds the resource helper that compile uses for its error messages.
	_res = new ResUtil(new IWSJavaC());
    }
    
    public static void setCompilerPath(String path) {
        javac_location = path;
    }
    
    public static void setDebugFlag(boolean debug) {
        enable_debug = debug;
    }
    
}
