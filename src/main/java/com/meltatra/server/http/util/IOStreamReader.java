/*
 * Runs as a thread that drains one stream into another in 4096-byte reads, flushing once at end of
 * input.
 */
package com.meltatra.server.http.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a stream to another until end of input; a null target discards the input.
 */
public class IOStreamReader extends Thread {

    private InputStream _in;
    private OutputStream _out;

    public IOStreamReader(InputStream in, OutputStream out) {
        _in = in;
        _out = out;
        // A daemon, so a copier still blocked on read does not keep the JVM alive.
        setDaemon(true);
    }

    public void run() {
        byte[] buf = new byte[4096];
        int n;
        try {
            while ((n = _in.read(buf)) != -1) {
                if (_out != null)
                    _out.write(buf, 0, n);
            }
            if (_out != null)
                _out.flush();
        } catch (IOException e) {
            // A read or write failure ends the copy quietly, and neither stream is closed here.
            if (LogUtil.enableTrace)
                LogUtil.TRACE(6, "IOStreamReader: " + e);
        }
    }
}
