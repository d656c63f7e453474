/*
 * SLF4J fluent event builder that collects the message, arguments, key-value pairs, markers and
 * cause into one DefaultLoggingEvent, then dispatches it when a log method is called. A logger
 * that implements LoggingEventAware receives the event object itself. Any other logger gets a
 * flattened call, with markers and key-value pairs put in front of the message text and the cause
 * added after the arguments. The Supplier overloads call their supplier at once, when the value is
 * added, not when the event is logged.
 */
package unnamed;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.event.DefaultLoggingEvent;
import org.slf4j.event.KeyValuePair;
import org.slf4j.event.Level;
import org.slf4j.event.LoggingEvent;
import org.slf4j.spi.CallerBoundaryAware;
import org.slf4j.spi.LoggingEventAware;
import org.slf4j.spi.LoggingEventBuilder;

public class LoggerEventBuilder implements LoggingEventBuilder, CallerBoundaryAware {

    public static String TAG = "uv2";

    /**
     * The current {@link Logger} instance.
     */
    public Logger logger;

    /**
     * A temporary logging event data structure where all the temporary event data is stored.
     */
    public DefaultLoggingEvent pendingEvent;

    public LoggerEventBuilder(Logger logger, Level level) {
        this.logger = logger;
        // The level is fixed here, and in delegateToLogger it decides which logger method is
        // called.
        this.pendingEvent = new DefaultLoggingEvent(level, logger);
    }

    public void dispatchEvent(LoggingEvent e) {
        // This runs before each dispatch, so a boundary a caller set through setCallerBoundary is
        // overwritten with TAG.
        setCallerBoundary(TAG);
        if (logger instanceof LoggingEventAware) {
            ((LoggingEventAware) logger).log(e);
        } else {
            delegateToLogger(e);
        }
    }

    @Override
    public LoggingEventBuilder addArgument(Object p) {
        pendingEvent.addArgument(p);
        return this;
    }

    @Override
    public LoggingEventBuilder addKeyValue(String key, Object value) {
        pendingEvent.addKeyValue(key, value);
        return this;
    }

    @Override
    public LoggingEventBuilder addMarker(Marker marker) {
        pendingEvent.addMarker(marker);
        return this;
    }

    /*
     * @note This method handles logging to legacy (non LoggingEventAware)
     * Logger implementations.
     */
    public final void delegateToLogger(LoggingEvent le) {
        Object[] arguments = le.getArgumentArray();
        // Example: two arguments and a cause give a three-slot array with the cause at index 2,
        // the trailing position where SLF4J loggers look for a throwable.
        int argumentCount = (arguments == null) ? 0 : arguments.length;
        Throwable throwable = le.getThrowable();
        int throwableCount = (throwable == null) ? 0 : 1;

        // The raw message keeps its placeholders, and the logger fills them from composite.
        String formattedMessage = le.getMessage();

        Object[] composite = new Object[argumentCount + throwableCount];
        if (arguments != null) {
            System.arraycopy(arguments, 0, composite, 0, argumentCount);
        }
        if (throwableCount == 1) {
            composite[argumentCount] = throwable;
        }
        // The legacy calls have no slot for markers or key-value pairs, so these are folded into
        // the message text instead.
        formattedMessage = formatMessage(le, formattedMessage);

        switch (le.getLevel()) {
            case TRACE:
                logger.trace(formattedMessage, composite);
                break;
            case DEBUG:
                logger.debug(formattedMessage, composite);
                break;
            case INFO:
                logger.info(formattedMessage, composite);
                break;
            case WARN:
                logger.warn(formattedMessage, composite);
                break;
            case ERROR:
                logger.error(formattedMessage, composite);
                break;
            default:
                break;
        }

    }

    public final String formatMessage(LoggingEvent le, String message) {
        // sb stays null while there are no markers and no pairs, so the message is returned
        // unchanged without building a string.
        StringBuilder sb = null;
        if (le.getMarkers() != null) {
            sb = new StringBuilder();
            for (Marker marker : le.getMarkers()) {
                sb.append(marker).append(' ');
            }
        }
        if (le.getKeyValuePairs() != null) {
            if (sb == null) {
                sb = new StringBuilder();
            }
            for (KeyValuePair kvp : le.getKeyValuePairs()) {
                // Example: marker AUDIT, pair user=7 and message "saved" give "AUDIT user=7
                // saved".
                sb.append(kvp.key).append('=').append(kvp.value).append(' ');
            }
        }
        if (sb != null) {
            return sb.append(message).toString();
        } else {
            return message;
        }
    }

    @Override
    public void log() {
        // Every log overload dispatches the same pendingEvent and nothing resets it afterwards, so
        // data added before one log call is still present at the next.
        dispatchEvent(pendingEvent);
    }

    @Override
    public void setCallerBoundary(String fqcn) {
        pendingEvent.setCallerBoundary(fqcn);
    }

    @Override
    public LoggingEventBuilder setCause(Throwable cause) {
        pendingEvent.setThrowable(cause);
        return this;
    }

    @Override
    public LoggingEventBuilder setMessage(String message) {
        pendingEvent.setMessage(message);
        return this;
    }

    @Override
    public LoggingEventBuilder addArgument(Supplier<?> objectSupplier) {
        pendingEvent.addArgument(objectSupplier.get());
        return this;
    }

    @Override
    public LoggingEventBuilder addKeyValue(String key, Supplier<Object> valueSupplier) {
        pendingEvent.addKeyValue(key, valueSupplier.get());
        return this;
    }

    @Override
    public void log(String message) {
        pendingEvent.setMessage(message);
        dispatchEvent(pendingEvent);
    }

    @Override
    public LoggingEventBuilder setMessage(Supplier<String> messageSupplier) {
        pendingEvent.setMessage(messageSupplier.get());
        return this;
    }

    @Override
    public void log(String message, Object arg0) {
        pendingEvent.setMessage(message);
        // This argument is added after any added earlier through addArgument, so those fill the
        // first placeholders.
        pendingEvent.addArgument(arg0);
        dispatchEvent(pendingEvent);
    }

    @Override
    public void log(String message, Object arg0, Object arg1) {
        pendingEvent.setMessage(message);
        pendingEvent.addArgument(arg0);
        pendingEvent.addArgument(arg1);
        dispatchEvent(pendingEvent);
    }

    @Override
    public void log(String message, Object... varArgs) {
        pendingEvent.setMessage(message);
        pendingEvent.addArguments(varArgs);
        dispatchEvent(pendingEvent);
    }

    @Override
    public void log(Supplier<String> messageSupplier) {
        // A null supplier logs a null message instead of throwing.
        if (messageSupplier == null)
            this.log((String) null);
        else {
            this.log(messageSupplier.get());
        }
    }
}
