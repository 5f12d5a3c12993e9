package com.meltatra.server.http.servlet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * A servlet configuration object used by a servlet container to pass
 * information to a servlet during initialization
 */
public class NSServletConfig
    implements ServletConfig
{

    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

	/**
	 * Constructs a new instance
	 */
    public NSServletConfig()
    {
        this(null, null, null);
    }

    /**
     * Constructs a new instance of the servlet configuration object
	 * @param name servlet name
	 * @param context servlet context
	 * @param props init parameters
     */
    public NSServletConfig(String name,
						   ServletContext context,
						   Properties props)
    {
        super();
        _context = context;
        // A null props argument is replaced by an empty Properties object, so the init-parameter
        // getters never see a null _props. A non-null argument is kept by reference, so later
        // changes to it show up here.
        _props = (props == null) ? (new Properties()) : props;
        _attrs = new Hashtable();
        _servletName = name;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public methods
    ///////////////////////////////////////////////////////////////////////////

    public Object getAttribute(String name)
    {
        return _attrs.get(name);
    }

    // implements javax.servlet.ServletConfig
    public String getInitParameter(String name)
    {
        return _props.getProperty(name);
    }

    // implements javax.servlet.ServletConfig
    public Enumeration getInitParameterNames()
    {
        return _props.propertyNames();
    }

    // implements javax.servlet.ServletConfig
    public ServletContext getServletContext()
    {
        return _context;
    }

    // implements javax.servlet.ServletConfig
    public String getServletName()
    {
        return _servletName;
    }

    boolean isAvailable()
    {
        // The permanent flag overrides the timer. unAvailableTill starts at 0, so a new config is
        // available. Example: setUnAvailable(5000) called at time 1000 makes isAvailable false
        // until time 6000.
        return isPermanentlyUnavailable ? false : 
            	(unAvailableTill <= System.currentTimeMillis());
    }

    String lookupSecurityRoleRef(String name)
    {
        // Security role references are not mapped; always null.
        return null;
    }

    public void setAttribute(String name, Object o)
    {
        // Hashtable rejects a null name or a null value with NullPointerException. The context's
        // setAttribute ignores a null name, but this method does not.
        _attrs.put(name, o);
    }

    void setInitParameter(String name, String value)
    {
        // put replaces any existing value for the name. Because Properties is a Hashtable, a null
        // name or value throws NullPointerException.
        _props.put(name, value);
    }

    void setPermanentlyUnavailable()
    {
        isPermanentlyUnavailable = true;
    }

    void setUnAvailable(long length)
    {
        unAvailableTill = System.currentTimeMillis() + length;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Data members
    ///////////////////////////////////////////////////////////////////////////

    protected ServletContext _context;

    protected Properties _props;

    protected Hashtable _attrs;

    protected String _servletName;

    private long unAvailableTill;

    private boolean isPermanentlyUnavailable = false;
}
