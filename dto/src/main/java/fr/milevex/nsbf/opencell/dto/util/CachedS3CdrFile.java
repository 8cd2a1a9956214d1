/*
 * Copies a stored CDR file into a gzip-compressed local temp file, then hands back a reader that
 * decompresses it line by line. getFileReader refuses to run unless the configured storage type is
 * S3. It streams the source through gzip into the temp file, and FileReport times the copy and
 * logs its sizes. The reader and temp path are kept in fields so that closeAndDelete can release
 * both. Callers must call getFileReader first and closeAndDelete when done.
 */
package fr.milevex.nsbf.opencell.dto.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.cyberix.admin.storage.StorageFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedS3CdrFile {

    private static final Logger LOGGER = LoggerFactory.getLogger(CachedS3CdrFile.class);
    /**
     * Sets the 16 KiB size used for the copy buffer and for both gzip streams.
     */
    private static final int BUFFER_SIZE = 16*1024;

    /**
     * Only the public constructor sets this field; the other two stay null until getFileReader
     * runs.
     */
    private File cdrFile = null;
    private BufferedReader fileReader = null;
    private Path tmpFile = null;

    /**
     * Records one copy: wall-clock start and end in milliseconds, bytes read from the source and
     * the compressed size on disk.
     */
    static class FileReport {
        private long start = 0;
        private long end = 0;

        private final String inputFileName;
        private final String outputFileName;
        private long inputFileSize;
        private long outputFileSize;
        public FileReport(String inputFileName, String outputFileName) {
            this.inputFileName = inputFileName;
            this.outputFileName = outputFileName;
        }

        public void start() {
            setStart(System.currentTimeMillis());
        }

        public void end() {
            setEnd(System.currentTimeMillis());
        }

        /**
         * Milliseconds between the start() and end() calls; for example, start 1000 and end 1250
         * give 250.
         */
        public long getDuration() {
            return getEnd() - getStart();
        }

        /**
         * Takes a boxed Long and unboxes it when storing; the caller passes the result of
         * Files.size.
         */
        public void setOutputFileSize(Long outputFileSize) {
            this.outputFileSize = outputFileSize;
        }

        /**
         * Called once per chunk, so after a 40000-byte source the total is 40000.
         */
        public void addReadBytes(long bytes) {
            this.inputFileSize += bytes;
        }

        public long getEnd() {
            return end;
        }

        public void setEnd(long end) {
            this.end = end;
        }

        public long getStart() {
            return start;
        }

        public void setStart(long start) {
            this.start = start;
        }

        public void log() {
            LOGGER.info("Copy from S3 to local filesystem");
            LOGGER.info("Input  file: {} - size (bytes): {}", inputFileName, inputFileSize);
            LOGGER.info("Output file: {} - size (bytes): {}", outputFileName, outputFileSize);
            LOGGER.info("Duration: {}", getDuration());
        }
    }

    private CachedS3CdrFile() {

    }
    public CachedS3CdrFile(File cdrFile) {
        this.cdrFile = cdrFile;
    }
    /**
     * Throws IllegalStateException when FilesUtil reports any storage type other than S3.
     */
    private static void check() throws IllegalStateException {
        if (!FilesUtil.isStorageTypeS3()) {
            throw new IllegalStateException("Current mode is not S3");
        }
    }

    public BufferedReader getFileReader() throws IllegalStateException, IOException {

        CachedS3CdrFile.check();

        try {
            // A null prefix lets the JDK pick a unique name in the default temp directory, with
            // the suffix .s3tmpgz.
            tmpFile = Files.createTempFile(null, ".s3tmpgz");

            String tmpFileName = tmpFile.toFile().getAbsolutePath();
            FileReport fileReport = new FileReport(this.cdrFile.getAbsolutePath(), tmpFileName);

            fileReport.start();

            try (InputStream in = StorageFactory.getInputStream(this.cdrFile)) {
                gzip(in, this.tmpFile, fileReport);
            } finally {
                fileReport.setOutputFileSize(Files.size(this.tmpFile));
                fileReport.end();
                fileReport.log();
            }

            // The reader wraps a GZIPInputStream, so callers get the original uncompressed text,
            // read with the platform default charset.
            this.fileReader = new BufferedReader(new InputStreamReader(new GZIPInputStream(Files.newInputStream(this.tmpFile), BUFFER_SIZE)));
        } catch (IOException e) {
            LOGGER.error("Error while creating temp file", e);
            throw e;
        }
        return this.fileReader;
    }

    /**
     * Closes the reader before deleting the file it reads from; each step is skipped when its
     * field is still null.
     */
    public void closeAndDelete() throws IOException {
        if (this.fileReader != null) {
            LOGGER.info("Closing fileReader");
            this.fileReader.close();
        }

        if (this.tmpFile != null) {
            LOGGER.info("Deleting temporary file: {}", this.tmpFile.toAbsolutePath());
            Files.delete(this.tmpFile);
        }
    }

    /**
     * Reads the source until read returns -1, compresses each chunk into the temp file and adds
     * the chunk's length to the report.
     */
    private static void gzip(InputStream inputStream, Path tmpFile, FileReport fileReport) throws IOException {

        try (OutputStream outputStream = new FileOutputStream(tmpFile.toFile()); GZIPOutputStream gzipOs = new GZIPOutputStream(outputStream, BUFFER_SIZE)) {

            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) > -1) {
                gzipOs.write(buffer, 0, bytesRead);
                fileReport.addReadBytes(bytesRead);
            }
            // Closing writes the gzip trailer, so the file is complete before the caller measures
            // its size.
            gzipOs.flush();
            gzipOs.close();
        }
    }
}
