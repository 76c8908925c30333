// Stand-in for the integration server: loads an adapter and runs its operations, as the server
// does for each action, so that the adapter can be started here.
package de.lanritro.integration.server;

import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Usage: AdapterHost adapterClass settings.properties operation input.xml [operation input.xml ...]
 * <p>
 * The settings are keyed by each AdapterParameter's displayName. The operations run in order in
 * this one process, each with a new adapter instance and a new Status.
 */
public final class AdapterHost {

    private static final Logger LOGGER = LoggerFactory.getLogger(AdapterHost.class);

    private AdapterHost() {
    }

    public static void main(final String[] args) throws Exception {
        final Class<?> adapterClass = Class.forName(args[0]);
        final Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(args[1]))) {
            settings.load(reader);
        }
        for (int i = 2; i + 1 < args.length; i += 2) {
            final String input = new String(Files.readAllBytes(Paths.get(args[i + 1])), StandardCharsets.UTF_8);
            run(adapterClass, settings, args[i], input, i / 2);
        }
        // Pooled connections that no Terminate closed would keep the process alive.
        System.exit(0);
    }

    private static void run(final Class<?> adapterClass, final Properties settings, final String operation,
            final String input, final long actionId) throws Exception {
        checkLicense(adapterClass);
        final Adapter adapter = (Adapter) adapterClass.getDeclaredConstructor().newInstance();
        final Status status = new Status();
        configure(adapter.getConfigurationBean(), settings);
        adapter.init(status, actionId);
        try {
            final X4Document output = (X4Document) findOperation(adapterClass, operation).invoke(adapter,
                    X4DocumentFactory.createX4Document(input, StandardCharsets.UTF_8.name(), "text/xml"));
            System.out.println(operation + (status.isError() ? " (status: error)" : " (status: ok)"));
            System.out.println(output.getContent());
        } finally {
            adapter.cleanup();
        }
    }

    /**
     * No licence exists here, so every check finds none and applies the violation reaction. Log,
     * the only reaction, logs the violation and goes on.
     */
    private static void checkLicense(final Class<?> adapterClass) {
        final RequiresLicense license = adapterClass.getAnnotation(RequiresLicense.class);
        if (license != null) {
            LOGGER.warn("No licence found for {}; violation reaction: {}", adapterClass.getName(),
                    license.violationReaction());
        }
    }

    private static void configure(final Object bean, final Properties settings) throws IllegalAccessException {
        for (final Field field : bean.getClass().getDeclaredFields()) {
            final AdapterParameter parameter = field.getAnnotation(AdapterParameter.class);
            if (parameter != null && settings.getProperty(parameter.displayName()) != null) {
                field.setAccessible(true);
                field.set(bean, settings.getProperty(parameter.displayName()));
            }
        }
    }

    private static Method findOperation(final Class<?> adapterClass, final String name) throws NoSuchMethodException {
        for (final Method method : adapterClass.getMethods()) {
            final AdapterOperation operation = method.getAnnotation(AdapterOperation.class);
            if (operation != null && operation.name().equals(name)) {
                return method;
            }
        }
        throw new NoSuchMethodException("No operation " + name + " in " + adapterClass.getName());
    }
}
