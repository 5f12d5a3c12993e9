package com.meltatra.server.http.servlet;

import org.apache.jasper.JspEngineContext;
import org.apache.jasper.compiler.Compiler;

/**
 * The JSP 1.x page compiler NSServletEntity uses; the page's Java source is compiled by the
 * IWSJavaCompiler handed to it.
 */
class JSPCompiler1x extends Compiler {

    JSPCompiler1x(JspEngineContext ctxt) {
        super(ctxt);
    }
}
