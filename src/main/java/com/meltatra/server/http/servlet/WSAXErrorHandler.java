/*
 * Collects SAX parser warnings and errors in static counters and logs each one against a
 * virtual-server id, so the caller can turn the counts into a failure afterwards. A parse is
 * expected to begin with getErrorHandler, which stores the id, zeroes both counters and returns
 * the single shared instance, and to end with checkParserErrors. All of this state is static, so
 * every caller shares the same counters, id and checking level.
 */
package com.meltatra.server.http.servlet;

import com.meltatra.server.http.util.LogUtil;
import com.meltatra.server.http.util.ResUtil;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class WSAXErrorHandler implements ErrorHandler {

    /**
     * These are the levels for errorChecking. At 0 nothing is counted. At 1 only warnings are
     * counted, and any warning fails the check. At 2 both warnings and errors are counted, but
     * only errors fail the check.
     */
    static final int PARSER_ERROR_CHECKING_DISABLED = 0;
    static final int CHECK_PARSER_WARNINGS = 1;
    static final int CHECK_PARSER_ERRORS = 2;

        private static ResUtil _res = ResUtil.getDefaultResUtil();

    static int errorChecking = CHECK_PARSER_ERRORS;

    static int warnings, errors;
    static String _vsID;

    private static WSAXErrorHandler staticHandler = new WSAXErrorHandler();

        private WSAXErrorHandler () {
        }

    public void checkParserErrors() throws Exception {
        if ( ((errorChecking == CHECK_PARSER_WARNINGS) && (warnings != 0))
                || ((errorChecking == CHECK_PARSER_ERRORS) && (errors != 0)) ) {
            throw new Exception(_res.getProp("servlet.WSAXErrorHandler.msg_ParserErrors"));
        }
    }

        public void error(SAXParseException s) throws SAXException {

        if (errorChecking < CHECK_PARSER_ERRORS) {
            return;
        }
        errors++;
        LogUtil.logWarning(_vsID, _res.getProp("servlet.WSAXErrorHandle.msg_SAXParserError",
                                        s.getMessage(), s.getSystemId(), new Integer(s.getLineNumber())));
    }

        /**
         * Fatal errors are only logged and never counted, so on their own they cannot make
         * checkParserErrors throw.
         */
        public void fatalError(SAXParseException s) throws SAXException {
        LogUtil.logFailure(_vsID, _res.getProp("servlet.WSAXErrorHandler.msg_SAXParserFatalError",
                                        s.getMessage(), s.getSystemId(), new Integer(s.getLineNumber()) ));
    }

    static WSAXErrorHandler getErrorHandler(String vsID) {
        _vsID = vsID;
        warnings = errors = 0;
        return staticHandler;
    }

    void reset() {
        _vsID = null;
        errors = warnings = 0;
    }

    /**
     * A null string leaves the level unchanged. A non-numeric value such as "high" makes parseInt
     * throw; the exception is swallowed, so the previous level stays in force.
     */
    static void setErrorChecking(String errorCheckingString) {
        if (errorCheckingString == null) {
            return;
        }

        try {
            errorChecking = Integer.parseInt(errorCheckingString);
        } catch (Exception e) {
            /* invalid value: keep the current setting */
        }
    }

    public void warning(SAXParseException s) throws SAXException {
        if (errorChecking < CHECK_PARSER_WARNINGS) {
            return;
        }
        warnings++;
        LogUtil.logInfo(_vsID, _res.getProp("servlet.WSAXErrorHandler.msg_SAXParserWarning",
                                       s.getMessage(), s.getSystemId(), new Integer(s.getLineNumber())));
    }

}
