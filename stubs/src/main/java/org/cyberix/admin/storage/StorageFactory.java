// Stand-in for the platform class org.cyberix.admin.storage.StorageFactory.
package org.cyberix.admin.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Locale;

import org.cyberix.commons.utils.ParamBeanFactory;

import software.amazon.awssdk.core.sync.RequestBody;

/**
 * File access for the local file system or for S3, as setting storage.type says (FileSystem by
 * default). S3 cannot be reached here: in S3 mode a local folder (setting S3.bucketDir, default
 * "s3-bucket" under the working directory) stands in for the bucket. A file's path, with '/'
 * separators and without a leading "./" or "/", is then its key, stored at bucketDir/key.
 */
public final class StorageFactory {

    private StorageFactory() {
    }

    public static boolean isS3Activated() {
        return "S3".equalsIgnoreCase(ParamBeanFactory.getAppScopeInstance().getProperty("storage.type", "FileSystem"));
    }

    public static boolean exists(File file) {
        return local(file).exists();
    }

    public static boolean existsDirectory(File directory) {
        return local(directory).isDirectory();
    }

    public static boolean mkdirs(File directory) {
        return local(directory).mkdirs();
    }

    /**
     * The regular files directly in that directory whose name ends with one of the extensions
     * (case ignored) and that the filter, if any, accepts; null when the directory does not exist.
     * In S3 mode the files are given by their key.
     */
    public static File[] listFiles(String directory, List<String> extensions, FilenameFilter filter) {
        File folder = new File(directory);
        File[] files = local(folder).listFiles((dir, name) -> new File(dir, name).isFile() && hasExtension(name, extensions)
                && (filter == null || filter.accept(dir, name)));
        if (files == null || !isS3Activated()) {
            return files;
        }
        File[] keys = new File[files.length];
        for (int i = 0; i < files.length; i++) {
            keys[i] = new File(key(folder) + "/" + files[i].getName());
        }
        return keys;
    }

    /** Moves the file (an S3 copy then delete); false when it cannot. */
    public static boolean renameTo(File source, File destination) {
        if (!isS3Activated()) {
            return source.renameTo(destination);
        }
        try {
            Path target = local(destination).toPath();
            if (target.getParent() != null) {
                Files.createDirectories(target.getParent());
            }
            Files.move(local(source).toPath(), target, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static InputStream getInputStream(File file) throws IOException {
        return new FileInputStream(local(file));
    }

    /** A writer that appends to that file, created when absent (its caller adds lines); parent folders are created. */
    public static Writer getWriter(String fileName) throws IOException {
        Path file = local(new File(fileName)).toPath();
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        return Files.newBufferedWriter(file, Charset.defaultCharset(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** Stores the body under that key of the bucket. */
    public static void putObject(String key, RequestBody body) {
        Path file = bucketDir().resolve(normalise(key));
        try (InputStream in = body.contentStreamProvider().newStream()) {
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot store " + key, e);
        }
    }

    private static boolean hasExtension(String name, List<String> extensions) {
        if (extensions == null || extensions.isEmpty()) {
            return true;
        }
        String lowerName = name.toLowerCase(Locale.ROOT);
        return extensions.stream().anyMatch(extension -> lowerName.endsWith(extension.toLowerCase(Locale.ROOT)));
    }

    /** Where the file really is: itself, or its key under the bucket folder in S3 mode. */
    private static File local(File file) {
        return isS3Activated() ? bucketDir().resolve(key(file)).toFile() : file;
    }

    private static String key(File file) {
        return normalise(file.getPath());
    }

    private static String normalise(String path) {
        String key = path.replace('\\', '/');
        while (key.startsWith("./") || key.startsWith("/")) {
            key = key.startsWith("./") ? key.substring(2) : key.substring(1);
        }
        return key;
    }

    static Path bucketDir() {
        return Paths.get(ParamBeanFactory.getAppScopeInstance().getProperty("S3.bucketDir",
                Paths.get(System.getProperty("user.dir"), "s3-bucket").toString()));
    }
}
