/*
 * Points the bucket at a temporary directory through system properties, stores a CSV in it, and
 * opens it with CachedS3CdrFile. The first test checks the intermediate file in java.io.tmpdir:
 * exactly one new .s3tmpgz file appears, it is smaller than the text, the reader returns the text
 * unchanged, and closeAndDelete removes the file. The second test expects IllegalStateException
 * when the storage mode is not S3. Properties are cleared after each test, so the tests do not
 * depend on their order.
 */
package fr.milevex.nsbf.opencell.dto.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.cyberix.admin.storage.StorageFactory;
import org.cyberix.boot.Platform;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.amazon.awssdk.core.sync.RequestBody;

/** A CDR file of the bucket read through a local gzip copy, which is deleted afterwards; refused outside S3 mode. */
class CachedS3CdrFileTest {

    /**
     * JUnit creates a new directory for each test and removes it afterwards; S3.bucketDir points
     * the storage at it.
     */
    @TempDir
    Path bucket;

    @BeforeAll
    static void boot() {
        // The platform must be booted once before StorageFactory or any other platform call is
        // used.
        Platform.boot();
    }

    /**
     * Clearing both properties keeps S3 mode from leaking into refusesOutsideS3Mode, which needs
     * storage.type to be absent.
     */
    @AfterEach
    void fileSystemMode() {
        System.clearProperty("storage.type");
        System.clearProperty("S3.bucketDir");
    }

    @Test
    void readsAStoredCdrFileThroughAGzipCopy() throws Exception {
        System.setProperty("storage.type", "S3");
        System.setProperty("S3.bucketDir", bucket.toString());
        // 5000 lines of 8 characters plus one line of 9 give 40009 characters of highly repetitive
        // text, which compresses well enough for the size check below to be meaningful.
        String content = "trip1;1\n".repeat(5000) + "trip2;-1\n";
        StorageFactory.putObject("opencellData/default/imports/cdr/input/CDR_1.csv", RequestBody.fromString(content));

        // The shared temp directory may already hold copies from other runs, so the set is
        // snapshotted first and the difference isolates the copy this reader made.
        Set<Path> before = gzipCopies();
        CachedS3CdrFile cdr = new CachedS3CdrFile(new File("opencellData/default/imports/cdr/input/CDR_1.csv"));
        BufferedReader reader = cdr.getFileReader();
        Set<Path> copies = gzipCopies();
        copies.removeAll(before);
        assertEquals(1, copies.size());
        Path copy = copies.iterator().next();
        assertTrue(Files.size(copy) < content.length());
        // lines() drops the line terminators, so joining with a newline and adding one trailing
        // newline rebuilds the original text exactly, including its final newline.
        assertEquals(content, reader.lines().collect(Collectors.joining("\n", "", "\n")));

        cdr.closeAndDelete();
        assertFalse(Files.exists(copy));
    }

    @Test
    void refusesOutsideS3Mode() {
        // Construction and getFileReader both run inside the lambda, so the test passes whichever
        // of the two throws.
        assertThrows(IllegalStateException.class, () -> new CachedS3CdrFile(new File("CDR_1.csv")).getFileReader());
    }

    /**
     * Only the top level of java.io.tmpdir is listed; try-with-resources closes the directory
     * stream that Files.list opens.
     */
    private static Set<Path> gzipCopies() throws Exception {
        try (Stream<Path> files = Files.list(Paths.get(System.getProperty("java.io.tmpdir")))) {
            return files.filter(file -> file.toString().endsWith(".s3tmpgz")).collect(Collectors.toSet());
        }
    }
}
