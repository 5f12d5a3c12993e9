/*
 * Static helpers that turn parsed XML configuration nodes into servlet runtime objects and check
 * them. The element-name tables built in the static initializer feed validateXmlTags.
 * createServletLoader joins a node's class path, an instance class path and a document root's
 * WEB-INF directories into an NSServletLoader. createSessionManager gathers init-param children
 * into a Properties through setParams and asks the runner for a manager, falling back to the
 * runner's default class. Configuration errors name the node's file and line as file:line:message.
 */
package com.meltatra.server.http.servlet;

import com.meltatra.server.http.session.IWSHttpSessionManager;
import com.meltatra.server.http.util.LogUtil;
import com.meltatra.server.http.util.ResUtil;
import com.meltatra.server.http.util.SlashUtil;
import com.meltatra.server.http.util.XmlNode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.ServletException;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public class WebAppConfig {
    // the following ht's store the names of the xml elements as key
    // and the actual xml element name as value. this is used to validate
    // the xml elements at parsing time. Only used in place of a DTD.
    static public HashMap commonAppElements = null;
    /**
     * Names accepted directly under a "web-app" node: the five common names plus "icon".
     */
    static public HashMap webAppElements = null;
    /**
     * The five common names plus "javac".
     */
    static public HashMap vsAppElements = null;

    private static ResUtil _res = ResUtil.getDefaultResUtil();

    static {
	commonAppElements = new HashMap();
	commonAppElements.put("auth-native", "auth-native");
	commonAppElements.put("auth-manager", "auth-manager");
	commonAppElements.put("class-loader", "class-loader");
	commonAppElements.put("directory-index", "directory-index");
	commonAppElements.put("include-transparency", 
			      "include-transparency");
	// Cloning after the shared puts lets each table start with the five common names and add its
	// own name without changing the other tables.
	vsAppElements = (HashMap) commonAppElements.clone();
	vsAppElements.put("javac", "javac");
	webAppElements = (HashMap) commonAppElements.clone();
	webAppElements.put("icon", "icon");
    }

    // to prevent creation of instances of this class
    private WebAppConfig() {
    }

    public static ServletException configException(XmlNode node, String msg) {
        return new ServletException(new StringBuffer(String.valueOf(node.getXmlFile ()))
                .append(":").append(node.getLineNo()).append(":")
                .append(msg).toString());
    }

    /**
     * Same message format as above, with e kept as the cause.
     */
    public static ServletException configException(XmlNode node, String msg, 
					    Exception e) {
        return new ServletException(new StringBuffer(String.valueOf(node.getXmlFile()))
                .append(":").append (node.getLineNo()).append(":")
                .append(msg).toString(), e);
    }
    public static NSServletLoader createServletLoader(XmlNode node, String docroot, 
					       String instance_classpath, 
					       ClassLoader pLoader) {
        String classpath = null;
        boolean delegateFlag = false;
        if (node != null) {
	    classpath = node.getString("classpath", null);
            // not used any more by the servlet loader
	    node.getBoolean("check-aggressive", false);
	    node.getBoolean("auto-compile", false);
	    node.getString("class-source", null);
	    delegateFlag = node.getBoolean("delegate", false);
        }
        // The node's path comes first and the instance path second, joined by the platform
        // delimiter. For example, "a.jar" and "b.jar" with ':' give "a.jar:b.jar". Either one
        // alone is used as is.
        if (instance_classpath != null) {
            if (classpath == null) 
		classpath = instance_classpath;
            else {
		classpath = new StringBuffer(classpath).append(SlashUtil.getClassPathDelimiter()).
                    append(instance_classpath).toString();
	    }   
	}
	
	return createServletLoader(docroot, classpath, pLoader, delegateFlag);
    }

    /**
     * Returns null only when both docroot and classpath are null. With no docroot, libs stays null
     * and only classpath reaches the loader.
     */
    public static NSServletLoader createServletLoader(String docroot, String classpath,
	    ClassLoader pLoader, boolean delegate) {
	ArrayList libs = null;
    	if (docroot == null && classpath == null)
   	    return null;
        if (docroot != null) {
            libs = new ArrayList();
            // WEB-INF/classes is added before any archive, so it heads the list handed to the
            // loader.
            libs.add(SlashUtil.resolveNativePath(docroot, "WEB-INF/classes"));
            File libdir = new File(SlashUtil.resolveNativePath(docroot, "WEB-INF/lib"));
            // list() returns null when WEB-INF/lib is missing or unreadable. The loop guard then
            // skips it, so the classes directory is still used. Archive order follows whatever
            // order list() returns.
            String[] jarFiles = libdir.list();
            for (int i = 0; jarFiles != null && i < jarFiles.length; i++) {
	        // The suffix test is case-sensitive, so "A.JAR" is skipped.
	        if (jarFiles[i].endsWith(".jar")||jarFiles[i].endsWith(".zip"))
		    libs.add(SlashUtil.resolveNativePath(libdir.getAbsolutePath(), jarFiles[i]));
            }
        }
        return new NSServletLoader(pLoader, libs, classpath, delegate);
    }

    public static IWSHttpSessionManager createSessionManager(NSServletRunner runner, 
                             XmlNode node, Properties cfgInfo) {
        Iterator iter;
        String name;
        XmlNode elem;
        // we save the timeout value if the config file has it
        Object configTimeout = null;
        boolean initParamIsInConfig= false;
        // A null cfgInfo is replaced by an empty Properties. Otherwise the caller's object is
        // filled in place.
        if (cfgInfo == null) {
            cfgInfo = new Properties();
        } else {
            // this is the timeout value that has come in thru the config file
            configTimeout = cfgInfo.get("timeOut");
        }
        for (iter = node.iterate(); iter.hasNext(); ) {
            elem = (XmlNode) iter.next();
            name = elem.getName();
            // Every init-param merges into the same cfgInfo. A later duplicate key overwrites an
            // earlier one.
            if (name.equals("init-param")) {
                setParams(elem, cfgInfo);
                initParamIsInConfig = true;
            } else if (!name.equals("class")) {
                LogUtil.logWarning(new StringBuffer(String.valueOf(elem.getXmlFile())).
                           append(":").append(elem.getLineNo()).
                           append(_res.getProp("servlet.WebAppConfig.msg_unknownElementInSessionManager", name)).toString());
            }
        }
        if (!initParamIsInConfig) {
            LogUtil.logInfo(new StringBuffer(String.valueOf(_res.getProp("servlet.WebAppConfig.msg_defaultInitParam"))).append(node.getXmlFile()).append(":").append(node.getLineNo()).append(")").toString());
        }
        // if the value got over written or if there was no value
        // put the config value in cfgInfo
        if (configTimeout != null) 
            cfgInfo.put("timeOut", configTimeout);

        String cls = node.getString("class", null);
        IWSHttpSessionManager mgr = null;
        // An empty class name counts as absent and leads to the default manager.
        if (cls != null && cls.length() > 0) {
            mgr = runner.createSessionManager(cls, cfgInfo);
        }
        // no session manager has been created yet
        // Create a default session manager
        if (mgr == null) {
            // Also reached when a named class yields null from the runner.
            cls = runner.getDefaultSessionManagerName();
            mgr = runner.createSessionManager(cls, cfgInfo);
        }
        return mgr;
    }

    /**
     * Accepts two forms of child. In the first, a param-name is followed by the next sibling; only
     * if that sibling is a param-value is an entry stored, and the sibling is consumed either way.
     * In the second, any other element name becomes the key and its text the value.
     */
    public static void setParams(XmlNode node, HashMap map) {
        String key;
        String value;
        XmlNode valueNode;
        boolean found_value=false;
        Iterator viter;
        
        for (viter = node.iterate(); viter.hasNext(); ) {
            valueNode = (XmlNode) viter.next();
            if (valueNode.getName().equals("param-name")){
                key = valueNode.getValue();
                // A null name, or a param-name that is the last child, stores nothing.
                if (key!=null && viter.hasNext()) {
                    XmlNode propNode = (XmlNode) viter.next();
                    if (propNode.getName().equals("param-value")) {
                        value = propNode.getValue();
                        if (value == null)
                            value = "";
                        if(LogUtil.enableTrace)
                            LogUtil.TRACE(5, "WebAppConfig:setParams "+key+":"+value);
			found_value=true;
                        map.put(key,value);
                    }
                }
            }
            else if (!(valueNode.getName().equals("param-value")) && (valueNode.getName()!= null)){ // this is shorter form for <param-name> <param-value> attribs
                value=valueNode.getValue();
                if (value == null)
                    value=""; 
                if(LogUtil.enableTrace)
                    LogUtil.TRACE(5,"WebAppConfig:setParams "+valueNode.getName()+":"+valueNode.getValue());
		found_value=true;
                map.put(valueNode.getName(),value);           

            }
        }
	// Warns only when no entry at all was stored. Partly malformed input with at least one entry
	// is silent.
	if(!found_value){
            LogUtil.logWarning(node.getXmlFile() + ":" + node.getLineNo() +
                               " Incorrectly formatted " + node.getName() + 
                               " element (param-name or param-value may be missing)");
        }
    }

    /**
     * Same parsing as the HashMap overload. A null value becomes "", so Properties never receives
     * a null value.
     */
    public static void setParams(XmlNode node, Properties props) {
        String key;
        String value;
        XmlNode valueNode;
        boolean found_value=false;
        Iterator viter;
        
        for (viter = node.iterate(); viter.hasNext(); ) {
            valueNode = (XmlNode) viter.next();
            if (valueNode.getName().equals("param-name")) {
                key = valueNode.getValue();
                if (key!=null && viter.hasNext()) {
                    XmlNode propNode = (XmlNode) viter.next();
                    if (propNode.getName().equals("param-value")) {
                        value = propNode.getValue();
                        if (value == null)
                            value = "";
                        if(LogUtil.enableTrace)
                            LogUtil.TRACE(5, "WebAppConfig:setParams "+key+":"+value);
			found_value=true;
                        props.put(key,value);
                    }
                }
            }
            else if (!(valueNode.getName().equals("param-value")) && (valueNode.getName()!= null)){ // this is shorter form for <param-name> <param-value> attribs
                value=valueNode.getValue();
                if (value == null)
                    value=""; 
                if(LogUtil.enableTrace)
                    LogUtil.TRACE(5,"WebAppConfig:setParams "+valueNode.getName()+":"+valueNode.getValue());
		found_value=true;
                props.put(valueNode.getName(),value);           

            }
        }
	if(!found_value){
            LogUtil.logWarning(node.getXmlFile() + ":" + node.getLineNo() +
                               " Incorrectly formatted " + node.getName() + 
                               " element (param-name or param-value may be missing)");
        }
    }
    /**
     * Only the "web-app" type is checked; any other appType lets every child through. The first
     * unknown child throws, carrying that child's file and line.
     */
    public static void  validateXmlTags(XmlNode appNode, String appType) 
        throws ServletException 
    {
	for (Iterator iter = appNode.iterate(); iter.hasNext(); ) {
	    XmlNode elem = (XmlNode) iter.next();
            if (appType.equals("web-app")) {
                if (webAppElements.get(elem.getName()) == null) {
                    throw configException(elem, "`" + elem.getName()+"':"+
			_res.getProp("servlet.WebAppConfig.msg_unknownElement"));
                }
            }               
	}
    }
}
