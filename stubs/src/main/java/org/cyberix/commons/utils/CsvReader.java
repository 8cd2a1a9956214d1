// Stand-in for the platform class org.cyberix.commons.utils.CsvReader.
package org.cyberix.commons.utils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.regex.Pattern;

/** Reads a delimited text file record by record (one line each, values split on the delimiter). */
public class CsvReader {

    private final BufferedReader reader;
    private final String delimiter;
    private String[] values = new String[0];
    private boolean closed;

    public CsvReader(String fileName, char delimiter) throws FileNotFoundException {
        this.reader = new BufferedReader(new FileReader(fileName));
        this.delimiter = Pattern.quote(String.valueOf(delimiter));
    }

    /** Moves to the next record; false (and the file closed) at the end of the file. */
    public boolean readRecord() throws IOException {
        if (closed) {
            return false;
        }
        String line = reader.readLine();
        if (line == null) {
            reader.close();
            closed = true;
            values = new String[0];
            return false;
        }
        values = line.split(delimiter, -1);
        return true;
    }

    /** Closes the file. */
    public void close() {
        try {
            reader.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        closed = true;
    }

    /** The values of the current record. */
    public String[] getValues() {
        return values;
    }
}
