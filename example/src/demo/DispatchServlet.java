package demo;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.meltatra.server.http.servlet.IWSWebContainerSupport;

/**
 * Example servlet: includes or forwards to "target" ("mode" = include, forward or named, where
 * named dispatches to the servlet named by "target"); "flush" flushes first; what the dispatch
 * throws is printed; "var" prints a
 * request variable of the host through IWSWebContainerSupport; "info" prints context facts.
 */
public class DispatchServlet extends HttpServlet {

    protected void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        res.setContentType("text/plain");
        PrintWriter out = res.getWriter();
        if (req.getParameter("var") != null) {
            IWSWebContainerSupport ws = (IWSWebContainerSupport) req
                    .getAttribute(IWSWebContainerSupport.IWS_WEBCONTAINER_SUPPORT);
            out.println(req.getParameter("var") + "=" + ws.getNsapiRequestVar(req.getParameter("var")));
        }
        if (req.getParameter("info") != null) {
            out.println("server=" + getServletContext().getServerInfo());
            out.println("mime=" + getServletContext().getMimeType("x.html"));
            out.println("real=" + getServletContext().getRealPath("/index.html"));
            out.println("resource=" + (getServletContext().getResourceAsStream("/index.html") != null));
        }
        String target = req.getParameter("target");
        String mode = req.getParameter("mode");
        if (target == null || mode == null)
            return;
        RequestDispatcher rd = mode.equals("named") ? getServletContext().getNamedDispatcher(target)
                : getServletContext().getRequestDispatcher(target);
        out.println("before " + mode);
        if (req.getParameter("flush") != null)
            res.flushBuffer();
        try {
            if (mode.equals("forward"))
                rd.forward(req, res);
            else
                rd.include(req, res);
        } catch (Exception e) {
            out.println("caught " + e);
        }
        out.println("after " + mode);
    }
}
