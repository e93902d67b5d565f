/*
 * Replacement for the node's logging runtime: message bundles. Each public static String field
 * of a bundle class takes its text from the .properties file of the same name beside the class.
 * A text may begin with a message code in brackets, such as "[LOGM-0001]", which every
 * formatted instance of that message then carries.
 */
package com.tibco.ep.dtm.logging;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;

public class MessageBundle {
    protected static void initializeMessages(Class<?> bundle) {
        String resource = bundle.getSimpleName() + ".properties";
        Properties texts = new Properties();
        try (InputStream in = bundle.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("Missing message resource " + resource + " beside " + bundle.getName());
            }
            texts.load(in);
            for (Field field : bundle.getFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                    String text = texts.getProperty(field.getName());
                    if (text == null) {
                        throw new IllegalStateException("Missing text for " + field.getName() + " in " + resource);
                    }
                    field.set(null, text);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The code a message begins with, or the whole message when it has none. */
    public static String messageCodeStringFor(String message) {
        int end = message.indexOf(']');
        return message.startsWith("[") && end > 0 ? message.substring(0, end + 1) : message;
    }
}
