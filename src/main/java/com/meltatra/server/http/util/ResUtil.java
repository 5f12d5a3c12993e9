package com.meltatra.server.http.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message lookup in a resource bundle. The default bundle is com.meltatra.server.http.util.messages;
 * new ResUtil(o) reads the bundle named after o's class. A missing key gives the key itself.
 */
public class ResUtil {

    private static ResUtil _default = null;

    private ResourceBundle _bundle;

    private ResUtil(String bundleName) {
        _bundle = ResourceBundle.getBundle(bundleName);
    }

    public ResUtil(Object o) {
        this(o.getClass().getName());
    }

    public static synchronized ResUtil getDefaultResUtil() {
        if (_default == null)
            _default = new ResUtil("com.meltatra.server.http.util.messages");
        return _default;
    }

    public String getProp(String key, Object... args) {
        String msg;
        try {
            msg = _bundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
        return MessageFormat.format(msg, args);
    }
}
