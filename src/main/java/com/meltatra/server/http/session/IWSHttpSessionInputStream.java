package com.meltatra.server.http.session;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * This class can be used by storage providers to deserialize the
 * IWSHttpSession objects given a classloader context. By providing
 * this extension to java.io.ObjectInputStream, you can ensure that the
 * server will be able to deserialize objects from your application
 * context.
 */

class IWSHttpSessionInputStream extends ObjectInputStream {

    private ClassLoader _classLoader;

    IWSHttpSessionInputStream(InputStream in, ClassLoader cl) throws IOException {
	super(in);
	_classLoader = cl;
    }

    /**
     * Delegates the reading of the class to the ClassLoader passed in
     * the constructor.
     */

    protected Class resolveClass(ObjectStreamClass objectStreamClass)
	throws IOException, ClassNotFoundException {
	// Every class in the stream is loaded through the loader given at construction, so application
	// classes held as session values can be resolved. That loader must not be null.
	// Class.forName also resolves array classes such as "[Ljava.lang.String;".
	return Class.forName(objectStreamClass.getName(), false, _classLoader);
    }
}
