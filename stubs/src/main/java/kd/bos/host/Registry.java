// Part of the platform stand-in: the registries of services and extensions, "<name>.properties" files on the class path.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public final class Registry {
    private Registry() {
    }

    /** The values a key has in the registry files of that name, in class path order. */
    public static List<String> values(String registry, String key) {
        List<String> values = new ArrayList<>();
        try {
            Enumeration<URL> files = Thread.currentThread().getContextClassLoader().getResources(registry);
            while (files.hasMoreElements()) {
                Properties p = new Properties();
                try (InputStream in = files.nextElement().openStream()) {
                    p.load(in);
                }
                if (p.getProperty(key) != null) {
                    values.add(p.getProperty(key));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return values;
    }
}
