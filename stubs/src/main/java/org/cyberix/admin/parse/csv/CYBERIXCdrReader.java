// Stand-in for the platform class org.cyberix.admin.parse.csv.CYBERIXCdrReader (the mediation job's CDR file reader).
package org.cyberix.admin.parse.csv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import org.cyberix.admin.storage.StorageFactory;

/** Reads a CDR file line by line once init has opened it; before that there is no record. */
public class CYBERIXCdrReader {

    private BufferedReader reader;

    public void init(File file) throws FileNotFoundException {
        try {
            this.reader = new BufferedReader(new InputStreamReader(StorageFactory.getInputStream(file)));
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            FileNotFoundException notFound = new FileNotFoundException(file.getPath());
            notFound.initCause(e);
            throw notFound;
        }
    }

    /** The next line, or null at the end of the file or when no file was opened. */
    public String getNextRecord() throws IOException {
        return reader == null ? null : reader.readLine();
    }

    public void close() throws IOException {
        if (reader != null) {
            reader.close();
            reader = null;
        }
    }
}
