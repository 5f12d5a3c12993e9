/*
 * Optionally adds one cookie to the response, then lists the cookies the request carried, one per
 * line, as name=value followed by the version.
 */
package demo;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Example servlet: lists the request's cookies; "set" and "value" (and "version", "maxAge")
 * add a cookie to the response.
 */
public class CookieServlet extends HttpServlet {

    protected void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        String name = req.getParameter("set");
        // A cookie is added only when "set" is given; its value comes from "value", which may be
        // absent.
        if (name != null) {
            Cookie c = new Cookie(name, req.getParameter("value"));
            // Integer.parseInt throws NumberFormatException for a non-numeric version or maxAge,
            // so such a request fails before any output is written.
            if (req.getParameter("version") != null)
                c.setVersion(Integer.parseInt(req.getParameter("version")));
            if (req.getParameter("maxAge") != null)
                c.setMaxAge(Integer.parseInt(req.getParameter("maxAge")));
            // Path "/" makes the client send the cookie back for every path on the host.
            c.setPath("/");
            res.addCookie(c);
        }
        res.setContentType("text/plain");
        PrintWriter out = res.getWriter();
        // The listing shows only incoming cookies, so a cookie added above appears on the next
        // request, not this one; getCookies may return null, which the loop condition checks
        // before reading the length.
        Cookie[] cookies = req.getCookies();
        for (int i = 0; cookies != null && i < cookies.length; i++)
            out.println(cookies[i].getName() + "=" + cookies[i].getValue() + " version="
                    + cookies[i].getVersion());
    }
}
