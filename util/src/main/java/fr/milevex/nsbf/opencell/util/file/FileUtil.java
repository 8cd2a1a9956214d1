package fr.milevex.nsbf.opencell.util.file;

import java.io.File;
import java.io.IOException;

import org.springframework.util.StringUtils;

public final class FileUtil {
    private FileUtil() {
    }

    /**
     * Verify if mandatory arguments (path, fileName and content) are not null or empty
     *
     * @param path     : path where file must written
     * @param fileName : file name to write
     * @param content  : file content
     * @throws IOException              if it occurs errors on read/write files
     * @throws IllegalArgumentException if path, fileName or content is null or empty
     */
    public static void verifyMandatoryData(final String path, final String fileName,
                                           final String content) throws IOException, IllegalArgumentException {

        // hasText rejects null, empty and whitespace-only strings, so a blank content counts as
        // missing.
        if (!StringUtils.hasText(path) || !StringUtils.hasText(fileName) || !StringUtils.hasText(content)) {
            throw new IllegalArgumentException("Path, fileName and content are mandatory");
        }
    }


    /**
     * Get file name regardless of file path, using the separator of the current OS
     *
     * @param absoluteFileName string containing absolute filename
     * @return file name
     */
    public static String getFileNameFromAbsoluteFileName(final String absoluteFileName) {
        String fileName = "";
        if (StringUtils.hasText(absoluteFileName)) {
            // split takes a regex, so the Windows separator must be the escaped backslash. The
            // last segment is the name, e.g. "/tmp/a.csv" gives "a.csv", and trailing empty
            // segments are dropped, so "/tmp/dir/" gives "dir".
            final String[] splitAbsoluteFileName = absoluteFileName.split(getRegexSeparator());
            fileName = splitAbsoluteFileName[splitAbsoluteFileName.length - 1];
        }
        return fileName;
    }

    /**
     * Delete file extension .csv if exists
     *
     * @param csvFileName : string containing .csv file
     * @return file name without extension
     */
    public static String deleteCsvExtension(final String csvFileName) {
        String fileName = "";
        if (StringUtils.hasText(csvFileName)) {
            fileName = csvFileName;
            final String CSV_EXTENSION = ".csv";
            if (csvFileName.endsWith(CSV_EXTENSION)) {
                // 4 is the length of ".csv". The match is case-sensitive, so "a.CSV" comes back
                // unchanged.
                fileName = csvFileName.substring(0, csvFileName.length() - 4);
            }
        }
        return fileName;
    }

    /**
     * Get separator from following the OS
     *
     * @return "/" with Unix OS and "\\\\" with window OS
     */
    public static String getRegexSeparator() {
        // Returns a regex form of the separator for use with split, not the raw separator.
        return File.separator.equals("/") ? "/" : "\\\\";
    }
}
