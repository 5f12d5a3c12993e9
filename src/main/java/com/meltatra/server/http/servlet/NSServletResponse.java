/*
 * Collects response bytes in a fixed-size array and hands them to the session's native stream when
 * the array fills, when a large write bypasses it, or when flushOutputStream runs. A writer, once
 * requested, wraps the same output stream in the response encoding, so its text passes through the
 * same buffer after it is flushed. Whether the response is committed is the session's answer.
 * Status and headers go straight to the session and are ignored while the include flag is set.
 * After markOutputStreamClosed, writes are silently dropped.
 */
package com.meltatra.server.http.servlet;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;

/**
 * The generic part of a response over one native exchange. Output is kept in a buffer of the
 * context's buffer size and goes to the native stream when the buffer is full or flushed. While
 * the include flag is set, the status and headers can't be changed.
 */
public class NSServletResponse implements ServletResponse {

    NSServletSession _session;
    /**
     * Set during an include, so that included content can't change the status, headers, encoding
     * or locale.
     */
    private boolean _includeFlag = false;
    /**
     * Set after an error page or redirect is sent; from then on, both write methods return without
     * output.
     */
    private boolean _closed = false;
    /**
     * Taken from the charset of the last content type that carried one.
     */
    private String _charEnc = null;
    private Locale _locale = Locale.getDefault();
    /**
     * Pending bytes are held in _buf[0.._count).
     */
    private byte[] _buf;
    private int _count = 0;
    private PrintWriter _writer = null;
    private ServletOutputStream _out = null;

    NSServletResponse(NSServletSession session, int bufferSize) {
        _session = session;
        // A non-positive size falls back to 8192 bytes.
        _buf = new byte[bufferSize > 0 ? bufferSize : 8192];
    }

    boolean getIncludeFlag() {
        return _includeFlag;
    }

    void setIncludeFlag(boolean flag) {
        _includeFlag = flag;
    }

    public String getCharacterEncoding() {
        return (_charEnc != null) ? _charEnc : "ISO-8859-1";
    }

    public void setContentType(String type) {
        if (_includeFlag || type == null)
            return;
        // For example, "text/html; charset=\"UTF-8\"; x=y" leaves "\"UTF-8\"; x=y" after
        // "charset=", and the part before ';' is passed to NSServletSession.unquote. A writer
        // already created keeps its earlier encoding.
        int i = type.toLowerCase().indexOf("charset=");
        if (i >= 0) {
            String cs = type.substring(i + 8).trim();
            int semi = cs.indexOf(';');
            _charEnc = NSServletSession.unquote(semi < 0 ? cs : cs.substring(0, semi));
        }
        _session.setHeader("Content-Type", type);
    }

    public void setContentLength(int len) {
        if (!_includeFlag)
            _session.setContentLength(len);
    }

    public void setLocale(Locale loc) {
        if (_includeFlag || loc == null)
            return;
        _locale = loc;
        // Locale names use '_' while the header uses '-', so "en_US" becomes "en-US".
        _session.setHeader("Content-Language", loc.toString().replace('_', '-'));
    }

    public Locale getLocale() {
        return _locale;
    }

    public ServletOutputStream getOutputStream() {
        if (_out == null) {
            _out = new ServletOutputStream() {
                public void write(int b) throws IOException {
                    if (_closed)
                        return;
                    // A full buffer is sent first, so the byte always has room.
                    if (_count == _buf.length)
                        flushBuffered();
                    _buf[_count++] = (byte) b;
                }

                public void write(byte[] b, int off, int len) throws IOException {
                    if (_closed)
                        return;
                    // Data that doesn't fit makes the buffer be sent first. Data at least as large
                    // as the whole buffer then goes straight to the session. For example, with an
                    // 8192-byte buffer holding 8000 bytes, 500 bytes are copied in after the
                    // flush, while 9000 bytes are written directly.
                    if (len > _buf.length - _count) {
                        flushBuffered();
                        if (len >= _buf.length) {
                            _session.write(b, off, len);
                            return;
                        }
                    }
                    System.arraycopy(b, off, _buf, _count, len);
                    _count += len;
                }
            };
        }
        return _out;
    }

    public PrintWriter getWriter() throws UnsupportedEncodingException {
        if (_writer == null)
            _writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), getCharacterEncoding()));
        return _writer;
    }

    private void flushBuffered() throws IOException {
        if (_count > 0) {
            int n = _count;
            _count = 0;
            _session.write(_buf, 0, n);
        }
    }

    /**
     * Sends what is buffered to the native stream; with writeEOR the native stream is flushed to
     * the client too, which commits the response.
     */
    void flushOutputStream(boolean writeEOR) throws IOException {
        // The writer is flushed first so that its pending characters reach _buf before the buffer
        // is sent.
        if (_writer != null)
            _writer.flush();
        _session.startResponse();
        flushBuffered();
        if (writeEOR)
            _session.flush();
    }

    /**
     * Drops the output that has not been sent to the client yet.
     */
    void clearOutputStream() {
        // The writer's pending characters are pushed into _buf here, so they are dropped with it
        // instead of appearing later.
        if (_writer != null)
            _writer.flush();
        _count = 0;
        _session.ostream_reset();
    }

    void markOutputStreamClosed() {
        _closed = true;
    }

    public void setBufferSize(int size) {
        // Throws once committed or when bytes are buffered. A smaller size keeps the current
        // array, so the buffer only grows.
        if (isCommitted() || _count > 0)
            throw new IllegalStateException();
        if (size > _buf.length)
            _buf = new byte[size];
    }

    public int getBufferSize() {
        return _buf.length;
    }

    public void flushBuffer() throws IOException {
        flushOutputStream(true);
    }

    public void resetBuffer() {
        if (isCommitted())
            throw new IllegalStateException();
        clearOutputStream();
    }

    public boolean isCommitted() {
        return _session.ostream_wasFlushed();
    }

    public void reset() {
        resetBuffer();
        // Status returns to 200 only outside an include; buffered output is cleared in both cases.
        if (!_includeFlag)
            _session.setResponseStatus(200, null);
    }
}
