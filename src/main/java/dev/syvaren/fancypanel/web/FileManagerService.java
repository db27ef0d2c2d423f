package dev.syvaren.fancypanel.web;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * File access for the panel's file manager. Every path it takes and gives is relative to the
 * server root; one that would leave the root throws {@link SecurityException}.
 */
public class FileManagerService {

    private final Path root;

    public FileManagerService(Path root) {
        this.root = root.toAbsolutePath().normalize();
    }

    public static class Entry {
        public String name;
        public String path; // relative to the server root
        public boolean directory;
        public long size;
    }

    public Path getRoot() {
        return root;
    }

    /** Resolves a root-relative path; null, blank and "." are the root itself. */
    public Path resolve(String relativePath) {
        String rel = relativePath == null ? "" : relativePath.trim();
        Path resolved = root.resolve(rel).normalize();
        if (!resolved.startsWith(root)) {
            throw new SecurityException("Path is outside the server folder: " + relativePath);
        }
        return resolved;
    }

    private String relative(Path p) {
        return root.relativize(p).toString().replace('\\', '/');
    }

    /** The folder's entries, folders first, then by name. */
    public List<Entry> list(String relativePath) throws IOException {
        List<Entry> entries = new ArrayList<>();
        try (Stream<Path> stream = Files.list(resolve(relativePath))) {
            for (Path p : (Iterable<Path>) stream::iterator) {
                Entry e = new Entry();
                e.name = p.getFileName().toString();
                e.path = relative(p);
                e.directory = Files.isDirectory(p);
                e.size = e.directory ? 0 : Files.size(p);
                entries.add(e);
            }
        }
        entries.sort(Comparator.comparing((Entry e) -> !e.directory).thenComparing(e -> e.name.toLowerCase()));
        return entries;
    }

    public String readText(String relativePath) throws IOException {
        return Files.readString(resolve(relativePath), StandardCharsets.UTF_8);
    }

    public byte[] readBytes(String relativePath) throws IOException {
        return Files.readAllBytes(resolve(relativePath));
    }

    public void write(String relativePath, String content) throws IOException {
        writeBytes(relativePath, content.getBytes(StandardCharsets.UTF_8));
    }

    public void writeBytes(String relativePath, byte[] data) throws IOException {
        Path target = resolve(relativePath);
        Files.createDirectories(target.getParent());
        Files.write(target, data);
    }

    public void mkdir(String relativePath) throws IOException {
        Files.createDirectories(resolve(relativePath));
    }

    /** Deletes a file, or a folder with everything in it. */
    public void delete(String relativePath) throws IOException {
        Path target = resolve(relativePath);
        if (target.equals(root)) throw new SecurityException("Refusing to delete the server folder itself.");
        try (Stream<Path> walk = Files.walk(target)) {
            // Children sort after their parents, so reversed order empties each folder first.
            for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
    }

    /** Renames within the same folder. @return the new root-relative path */
    public String rename(String relativePath, String newName) throws IOException {
        Path source = resolve(relativePath);
        if (source.equals(root)) throw new SecurityException("Refusing to rename the server folder itself.");
        Path target = resolve(relative(source.resolveSibling(newName.trim())));
        Files.move(source, target);
        return relative(target);
    }

    /** Fetches an http(s) URL into folder/filename. */
    public void downloadFromUrl(String url, String folder, String filename) throws IOException {
        Path target = resolve(relative(resolve(folder).resolve(filename)));
        URI uri = URI.create(url);
        if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) {
            throw new IOException("Only http and https URLs can be downloaded.");
        }
        HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(60_000);
        try {
            int code = conn.getResponseCode();
            if (code != 200) throw new IOException("The URL answered HTTP " + code + ".");
            Files.createDirectories(target.getParent());
            try (InputStream in = conn.getInputStream()) {
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            conn.disconnect();
        }
    }
}
