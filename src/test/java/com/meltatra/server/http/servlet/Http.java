/*
 * Test client for a host server that a test class starts on a configuration folder and stops
 * afterwards. send opens a loopback connection to the host's port and adds the header pairs and an
 * optional form body. The constructor reads status, headers and body at once, so each Http is a
 * finished response.
 */
package com.meltatra.server.http.servlet;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import standin.host.HostServer;

/** Starts the stand-in host on a configuration folder and sends it requests. */
final class Http {
  static HostServer host;
  final int status;
  final String body;
  /**
   * Case-insensitive, so header("set-cookie") finds "Set-Cookie".
   */
  final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  private Http(HttpURLConnection c) throws Exception {
    status = c.getResponseCode();
    for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet())
      if (e.getKey() != null)
        headers.put(e.getKey(), e.getValue());
    // getInputStream throws for error statuses, so their body comes from getErrorStream, which can
    // be null.
    InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
    // ISO-8859-1 maps each byte to one char, so no body byte is lost.
    body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
  }

  static void start(String configDir) throws Exception {
    host = HostServer.start(configDir, 0);
  }

  static void stop() {
    if (host != null)
      host.stop();
  }

  /** Writes a test file (and its folders) in ISO-8859-1. */
  static File write(File f, String text) throws Exception {
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    return f;
  }

  String header(String name) {
    List<String> l = headers.get(name);
    return l == null ? null : l.get(0);
  }

  /** headers: name, value, name, value ... */
  static Http get(String path, String... headers) throws Exception {
    return send(path, null, headers);
  }

  static Http post(String path, String form, String... headers) throws Exception {
    return send(path, form, headers);
  }

  private static Http send(String path, String form, String... headers) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + host.getPort() + path).openConnection();
    // Redirects are not followed, so tests see the redirect status and its Location header.
    c.setInstanceFollowRedirects(false);
    // A trailing name without a value is ignored.
    for (int i = 0; i + 1 < headers.length; i += 2)
      c.setRequestProperty(headers[i], headers[i + 1]);
    if (form != null) {
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      try (OutputStream out = c.getOutputStream()) {
        out.write(form.getBytes(StandardCharsets.ISO_8859_1));
      }
    }
    return new Http(c);
  }
}
