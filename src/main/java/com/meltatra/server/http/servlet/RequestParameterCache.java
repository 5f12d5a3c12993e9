package com.meltatra.server.http.servlet;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpUtils;

/**
    Provides caching the uri specific request parameters for better performance

*/


public class RequestParameterCache {

    /**
     * Snapshot of URI-specific request data. Parameters are parsed only from the aggregate query
     * string, not from _queryString. Until aggregateQuery() or setAggregateQueryString() is
     * called, parameter lookups return null.
     */
    private String _requestUri;
    private String _queryString;
    private String _pathInfo;
    private String _pathTranslated;
    private String _servletPath;
    private String _contextPath;
    private String _aggregateQueryString;
    private Hashtable _queryHash;
    private Exception _storeException = null;

/**
    Constructor that is used to cache the uri specific request parameters for
    better performance
    @param requestUri the orginal uri for this request
    @param contextPath the context path for this request
    @param pathInfo the pathInfo on the request
    @param pathTranslated the pathTranslated on the request
    @param queryString The original request's query string
    @param servletPath The path to the servlet
*/
    RequestParameterCache(String requestUri, String contextPath,String pathInfo, String pathTranslated, String queryString, String servletPath) {
        _requestUri = requestUri;
        _contextPath = contextPath;
        _pathInfo = pathInfo;
        _pathTranslated = pathTranslated;
        _queryString = queryString;
        _servletPath = servletPath;

    }

/**
    Aggregates additional query string information onto the orginal's requests
    query string
    @param additionalQuery The additional request's query string
*/
    void aggregateQuery(String additionalQuery) {
        // A null or empty query leaves the aggregate and the parsed parameters untouched.
        if (additionalQuery == null || additionalQuery.length() == 0)
            return;
        if (_aggregateQueryString == null) {
            _aggregateQueryString = additionalQuery;
        } else {
            // The newer query is prepended, so its values come first. For example, "a=1" plus
            // "a=2" gives "a=2&a=1", and getParameter("a") returns "2".
            _aggregateQueryString = additionalQuery + "&" + _aggregateQueryString;
        }

        parseQuery();
    }

/**
    Gets the aggregate query string
    @return aggregate query string
*/
    String getAggregateQueryString() {
        return _aggregateQueryString;
    }

    String getContextPath() {
        return _contextPath;
    }
/**
    Checks to see if an Exception ocurred during the caching
    @return Exception if one ocurred during the caching
*/
    Exception getException() {
        return _storeException;
    }

/**
    Fetches the parameter value
    @param name parameter name
    @return parameter value
*/
    String getParameter(String name) {
        String parameterValue = null;
        String[] inputArray = getParameterValues(name);
        if (inputArray != null) {
            // Returns the first value, or null when the name is absent.
            parameterValue = inputArray[0];
        }
        return parameterValue;
    }

/**
    Fetches a parameter's names
    @return an enumeration of the parameter's names or null if empty
*/
    Enumeration getParameterNames() {
        // Returns null, not an empty enumeration, when no query has been parsed.
        Enumeration parameterNames = null;
        if (_queryHash != null) {
            parameterNames = _queryHash.keys();
        }
        return parameterNames;
    }

/**
    Fetches the parameter's values
    @return parameter's String array or null if empty
*/
    String[] getParameterValues(String name) {
        String[] parameterValues = null;
        if (_queryHash != null) {
            parameterValues = (String[]) _queryHash.get(name);
        }
        return parameterValues;
    }

    String getPathInfo() {
        return _pathInfo;
    }
    String getPathTranslated() {
        return _pathTranslated;
    }

    String getQueryString() {
        return _queryString;
    }

    String getRequestUri() {
        return _requestUri;
    }
    
    String getServletPath() {
        return _servletPath;
    }

    private void parseQuery() {
        if (_aggregateQueryString == null) {
            _queryHash = null;
        } else {
            // Re-parses the whole aggregate on every change. Repeated names collect their values
            // into one array in order of appearance.
            _queryHash = HttpUtils.parseQueryString(_aggregateQueryString);
        }
    }

/**
    Sets the aggregate query string
    @param aggregateQueryString aggregat of the additional query string
*/
    void setAggregateQueryString(String aggregateQueryString) {
        // Passing null clears all parameters.
        _aggregateQueryString = aggregateQueryString;
        parseQuery();
    }

/**
    Stores an Excepotion that may occur during the construction of the object
    @param storeException the exception that occurred during the constructor
*/
    void setException(Exception storeException) {
        // The exception is stored rather than thrown; callers check it through getException().
        _storeException = storeException;
    }

}
