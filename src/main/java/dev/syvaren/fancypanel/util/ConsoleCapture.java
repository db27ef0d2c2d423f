package dev.syvaren.fancypanel.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Log4j appender that captures Bukkit console output into a ring buffer storing
 * the most recent {@value #BUFFER_SIZE} log lines.
 *
 * <p>{@link #redactIps(String)} can be used to mask IP addresses in a line.</p>
 *
 * <p>Usage: create an instance via {@link #createAppender()}, call {@link #install()}
 * to attach it to the root logger, and {@link #uninstall()} on plugin disable.</p>
 */
public class ConsoleCapture extends AbstractAppender {

    private static final int BUFFER_SIZE = 500;
    private static final Pattern IP_PATTERN = Pattern.compile(
        "\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b"
    );

    private final Deque<String> buffer = new ArrayDeque<>();
    private final List<Consumer<String>> listeners = new CopyOnWriteArrayList<>();
    private final Object lock = new Object();

    protected ConsoleCapture(String name, Layout<?> layout) {
        super(name, null, layout, true, null);
    }

    public static ConsoleCapture createAppender() {
        Layout<?> layout = PatternLayout.newBuilder()
            .withPattern("[%d{HH:mm:ss} %level] %msg%n")
            .build();
        ConsoleCapture appender = new ConsoleCapture("FancyPanelAppender", layout);
        appender.start();
        return appender;
    }

    // -------------------------------------------------------------------------
    // AbstractAppender callback
    // -------------------------------------------------------------------------

    @Override
    public void append(LogEvent event) {
        String line = new String(getLayout().toByteArray(event), StandardCharsets.UTF_8);

        synchronized (lock) {
            buffer.addLast(line);
            while (buffer.size() > BUFFER_SIZE) {
                buffer.removeFirst();
            }
        }

        for (Consumer<String> listener : listeners) {
            try {
                listener.accept(line);
            } catch (Exception ignored) {
            }
        }
    }

    // -------------------------------------------------------------------------
    // Public API
    // -------------------------------------------------------------------------

    /**
     * Registers a listener that will be called with each new log line.
     */
    public void addListener(Consumer<String> listener) {
        listeners.add(listener);
    }

    public void removeListener(Consumer<String> listener) {
        listeners.remove(listener);
    }

    /**
     * Returns a snapshot of the current buffer (safe to call from any thread).
     */
    public List<String> snapshot() {
        synchronized (lock) {
            return new ArrayList<>(buffer);
        }
    }

    /**
     * Redacts IP addresses in the given line, replacing them with {@code [redacted]}.
     */
    public static String redactIps(String line) {
        return IP_PATTERN.matcher(line).replaceAll("[redacted]");
    }

    /**
     * Attaches this appender to the root Log4j logger.
     */
    public void install() {
        Logger rootLogger = (Logger) LogManager.getRootLogger();
        rootLogger.addAppender(this);
    }

    /**
     * Detaches this appender from the root Log4j logger.
     */
    public void uninstall() {
        Logger rootLogger = (Logger) LogManager.getRootLogger();
        rootLogger.removeAppender(this);
        stop();
    }
}
