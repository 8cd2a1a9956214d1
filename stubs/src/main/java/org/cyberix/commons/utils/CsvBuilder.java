// Stand-in for the platform class org.cyberix.commons.utils.CsvBuilder.
package org.cyberix.commons.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Builds CSV text in memory: values joined by the separator, lines ended by '\n'. */
public class CsvBuilder {

    private final StringBuilder content = new StringBuilder();
    private final String separator;
    private final boolean useQuotes;
    private boolean firstValueOfLine = true;

    /** useQuotes: wrap every value in double quotes. */
    public CsvBuilder(String separator, boolean useQuotes) {
        this.separator = separator;
        this.useQuotes = useQuotes;
    }

    public CsvBuilder appendValue(String value) {
        if (!firstValueOfLine) {
            content.append(separator);
        }
        content.append(useQuotes ? "\"" + value + "\"" : value);
        firstValueOfLine = false;
        return this;
    }

    public CsvBuilder startNewLine() {
        content.append('\n');
        firstValueOfLine = true;
        return this;
    }

    /** Writes the content to that file (replaced, parent folders created), in the default charset. */
    public void toFile(String absoluteFileName) {
        try {
            writeFile(content.toString().getBytes(Charset.defaultCharset()), absoluteFileName);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + absoluteFileName, e);
        }
    }

    /** Writes the bytes to that local file (replaced, parent folders created). */
    public void writeFile(byte[] bytes, String fileName) throws IOException {
        Path file = Paths.get(fileName);
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        Files.write(file, bytes);
    }

    @Override
    public String toString() {
        return content.toString();
    }
}
