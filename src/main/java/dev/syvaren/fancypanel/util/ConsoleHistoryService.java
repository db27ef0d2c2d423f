/*
 * Keeps console commands in insertion order, oldest first, both in memory and in a text file with
 * one command per line. load() fills the list from the file, record() appends a stripped command
 * and rewrites the whole file, and getHistory() returns a copy. All three lock on the synchronized
 * list itself, so their compound steps stay atomic.
 */
package dev.syvaren.fancypanel.util;

import dev.syvaren.fancypanel.FancyPanel;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tracks console command history in memory and keeps an up-to-500 line history-file.
 */
public class ConsoleHistoryService {

    private static final int MAX_HISTORY = 500;

    private final FancyPanel plugin;
    private final File historyFile;
    private final List<String> history = Collections.synchronizedList(new ArrayList<>());

    public ConsoleHistoryService(FancyPanel plugin) {
        this.plugin = plugin;
        this.historyFile = new File(plugin.getDataFolder(), "fancypanel.console_history");
    }

    public void load() {
        if (!historyFile.exists()) return;
        try {
            List<String> lines = Files.readAllLines(historyFile.toPath(), StandardCharsets.UTF_8);
            synchronized (history) {
                history.clear();
                for (String line : lines) {
                    // Blank lines are dropped. The file is not rewritten here, so they stay on
                    // disk until the next record().
                    if (!line.isBlank()) history.add(line);
                }
                trimToMax();
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not read fancypanel.console_history: " + e.getMessage());
        }
    }

    public void record(String command) {
        if (command == null || command.isBlank()) return;
        String trimmed = command.strip();
        synchronized (history) {
            // Only the last entry is compared: "a", "a" stores one entry, but "a", "b", "a" stores
            // all three.
            if (!history.isEmpty() && history.get(history.size() - 1).equals(trimmed)) {
                return;
            }
            history.add(trimmed);
            trimToMax();
            persist();
        }
    }

    public List<String> getHistory() {
        synchronized (history) {
            return new ArrayList<>(history);
        }
    }

    private void trimToMax() {
        while (history.size() > MAX_HISTORY) {
            // Removing index 0 drops the oldest entry, so 501 entries become the newest 500.
            history.remove(0);
        }
    }

    private void persist() {
        try {
            if (!historyFile.getParentFile().exists()) historyFile.getParentFile().mkdirs();
            // Files.write iterates the list while callers hold its lock, so no append can
            // interleave.
            Files.write(historyFile.toPath(), history, StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not write fancypanel.console_history: " + e.getMessage());
        }
    }
}
