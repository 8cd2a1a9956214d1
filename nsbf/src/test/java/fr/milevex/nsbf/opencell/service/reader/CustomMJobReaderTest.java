/*
 * Each test writes the same two lines to a temporary file, adds the .processing_node1 suffix to
 * the chosen name and initialises the Platform's reader on it. The records then show whether the
 * reader accepted the name.
 */
package fr.milevex.nsbf.opencell.service.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.cyberix.boot.Platform;
import org.cyberix.service.crm.impl.ProviderService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mediation job's reader reads a file only when its original name is prefix_PLATFORM_yyyyMMdd_uuid4.ext. */
class CustomMJobReaderTest {

    /**
     * The 4 that opens the third group marks version 4; the version-1 case changes only that
     * digit.
     */
    private static final String UUID4 = "0f8fad5b-d9cb-469f-a165-70867728950e";

    private static String platform;

    @TempDir
    Path dir;

    @BeforeAll
    static void boot() {
        Platform.boot();
        // The platform name is the second dot-separated part of the provider description, so the
        // description must contain a dot.
        platform = Platform.bean(ProviderService.class).getProvider().getDescription().split("\\.")[1];
    }

    @Test
    void readsAWellNamedFile() throws Exception {
        CustomMJobReader reader = read("MED_" + platform + "_20240315_" + UUID4 + ".csv");
        assertEquals("trip1;1", reader.getNextRecord());
        assertEquals("trip2;-1", reader.getNextRecord());
        assertNull(reader.getNextRecord());
        reader.close();
    }

    @Test
    void givesNoRecordOfABadlyNamedFile() throws Exception {
        String[] names = { "MED_" + platform + "_20241399_" + UUID4 + ".csv", // no such date
                "MED_OTHER_20240315_" + UUID4 + ".csv", // another platform
                "MED_" + platform + "_20240315_0f8fad5b-d9cb-169f-a165-70867728950e.csv", // a version-1 uuid
                "MED_" + platform + "_20240315.csv" }; // three parts
        for (String name : names) {
            assertNull(read(name).getNextRecord(), name);
        }
    }

    private CustomMJobReader read(String originalName) throws Exception {
        // The suffix exists only on disk, so the reader must judge the name without it.
        File file = Files.writeString(dir.resolve(originalName + ".processing_node1"), "trip1;1\ntrip2;-1\n").toFile();
        CustomMJobReader reader = Platform.bean(CustomMJobReader.class);
        reader.init(file);
        return reader;
    }
}
