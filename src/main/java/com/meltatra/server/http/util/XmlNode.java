/*
 * Builds a tree of element nodes from an XML file with a SAX parser and reads configuration values
 * from it. parse keeps a stack of open elements. Each start tag creates a node, attaches it to the
 * node on top of the stack (or makes it the root) and pushes it; each end tag pops; character data
 * goes to the top node. getString, getInt and getBoolean go through lookup, which prefers a child
 * element and falls back to an attribute, and they return the caller's default when the value is
 * absent or blank.
 */
package com.meltatra.server.http.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A parsed XML element: name, attributes, text, child elements, and the file and line where it
 * starts.
 */
public class XmlNode {

    private String _name;
    private String _file;
    private int _line;
    private Hashtable _attrs = new Hashtable();
    private Vector _children = new Vector();
    /**
     * Holds only the character data directly inside this element, including whitespace between
     * children; getValue trims it.
     */
    private StringBuffer _text = new StringBuffer();

    private XmlNode(String name, String file, int line) {
        _name = name;
        _file = file;
        _line = line;
    }

    /**
     * Parses the file without validation; DTDs and external entities read as empty. Warnings and
     * errors go to eh (when not null); a fatal error goes to eh and is then thrown.
     */
    public static XmlNode parse(String file, final ErrorHandler eh) throws Exception {
        final Vector stack = new Vector();
        // A one-element array, so the anonymous handler can hand the root back to parse.
        final XmlNode[] root = new XmlNode[1];
        DefaultHandler h = new DefaultHandler() {
            Locator _loc;

            public void setDocumentLocator(Locator loc) {
                _loc = loc;
            }

            public InputSource resolveEntity(String publicId, String systemId) {
                // Every external entity and DTD resolves to empty input, so no outside file is
                // read.
                return new InputSource(new StringReader(""));
            }

            public void startElement(String uri, String local, String qName, Attributes atts) {
                // The line comes from the locator at the start-tag event, or is -1 when the parser
                // supplied no locator.
                XmlNode n = new XmlNode(qName, file, _loc == null ? -1 : _loc.getLineNumber());
                for (int i = 0; i < atts.getLength(); i++)
                    n._attrs.put(atts.getQName(i), atts.getValue(i));
                if (stack.isEmpty())
                    root[0] = n;
                else
                    ((XmlNode) stack.lastElement())._children.addElement(n);
                stack.addElement(n);
            }

            public void endElement(String uri, String local, String qName) {
                stack.removeElementAt(stack.size() - 1);
            }

            public void characters(char[] ch, int start, int len) {
                if (!stack.isEmpty())
                    ((XmlNode) stack.lastElement())._text.append(ch, start, len);
            }

            public void warning(SAXParseException e) throws SAXException {
                if (eh != null)
                    eh.warning(e);
            }

            public void error(SAXParseException e) throws SAXException {
                if (eh != null)
                    eh.error(e);
            }

            public void fatalError(SAXParseException e) throws SAXException {
                if (eh != null)
                    eh.fatalError(e);
                // Thrown even when eh returns normally, so parsing stops at a fatal error.
                throw e;
            }
        };
        SAXParserFactory f = SAXParserFactory.newInstance();
        f.setValidating(false);
        f.setNamespaceAware(false);
        try {
            // A parser that does not know this feature throws, and that is ignored because
            // resolveEntity already empties DTDs.
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (Exception e) {
        }
        SAXParser p = f.newSAXParser();
        File fl = new File(file);
        InputStream in = new FileInputStream(fl);
        try {
            InputSource src = new InputSource(in);
            // The system id lets relative references resolve against the file's location and lets
            // parse exceptions name the file.
            src.setSystemId(fl.toURI().toString());
            p.parse(src, h);
        } finally {
            // The stream is closed even when parsing throws.
            in.close();
        }
        return root[0];
    }

    public String getName() {
        return _name;
    }

    /**
     * The trimmed text of the element, null when empty.
     */
    public String getValue() {
        String s = _text.toString().trim();
        // Blank text, as in "<a>  </a>", reads as null, so callers fall back to their default.
        return s.length() == 0 ? null : s;
    }

    public String getString() {
        return getValue();
    }

    public Iterator iterate() {
        return _children.iterator();
    }

    public XmlNode findChildNode(String name) {
        for (int i = 0; i < _children.size(); i++) {
            XmlNode n = (XmlNode) _children.elementAt(i);
            if (n._name.equals(name))
                return n;
        }
        return null;
    }

    /**
     * The child element of that name or, failing that, the attribute as a node of its own.
     */
    XmlNode lookup(String name) {
        XmlNode n = findChildNode(name);
        // A child element wins over an attribute of the same name: in <x
        // port="1"><port>2</port></x>, lookup("port") yields "2". The made-up attribute node takes
        // the parent's file and line.
        if (n == null && _attrs.get(name) != null) {
            n = new XmlNode(name, _file, _line);
            n._text.append((String) _attrs.get(name));
        }
        return n;
    }

    /**
     * The text of the child element, or the attribute, of that name; dflt when absent or empty.
     */
    public String getString(String name, String dflt) {
        XmlNode n = lookup(name);
        String v = n == null ? null : n.getValue();
        return v == null ? dflt : v;
    }

    public int getInt(String name, int dflt) {
        try {
            // The default goes in as text, so a missing value parses back to dflt; a value such as
            // "80x" throws and also gives dflt.
            return Integer.parseInt(getString(name, String.valueOf(dflt)));
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    public boolean getBoolean(String name, boolean dflt) {
        String v = getString(name, null);
        // "true", "yes" and "on", in any case, give true; any other non-blank value, such as "1",
        // gives false rather than dflt.
        return v == null ? dflt : v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("on");
    }

    public String getXmlFile() {
        return _file;
    }

    public int getLineNo() {
        return _line;
    }
}
