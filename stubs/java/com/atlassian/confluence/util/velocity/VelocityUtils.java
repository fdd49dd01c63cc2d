// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.util.velocity;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/** Renders Velocity text and classpath templates. */
public class VelocityUtils {
    private static final VelocityEngine engine = createEngine();

    /**
     * This stub starts its own engine that loads templates only from the classpath, unlike
     * Confluence, which renders with the host's own configured Velocity engine.
     */
    private static VelocityEngine createEngine() {
        Properties properties = new Properties();
        properties.setProperty("resource.loader", "class");
        properties.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        properties.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.Log4JLogChute");
        properties.setProperty("runtime.log.logsystem.log4j.logger", "velocity");
        properties.setProperty("input.encoding", "UTF-8");
        VelocityEngine velocityEngine = new VelocityEngine();
        try {
            velocityEngine.init(properties);
        } catch (Exception e) {
            throw new IllegalStateException("Velocity failed to start", e);
        }
        return velocityEngine;
    }

    public static String getRenderedContent(String text, Map context) {
        StringWriter out = new StringWriter();
        try {
            engine.evaluate(new VelocityContext(new HashMap(context)), out, "content", text == null ? "" : text);
        } catch (Exception e) {
            throw new IllegalStateException("Could not render: " + text, e);
        }
        return out.toString();
    }

    public static String getRenderedTemplate(String name, Map context) {
        StringWriter out = new StringWriter();
        try {
            engine.getTemplate(name, "UTF-8").merge(new VelocityContext(new HashMap(context)), out);
        } catch (Exception e) {
            throw new IllegalStateException("Could not render " + name, e);
        }
        return out.toString();
    }
}
