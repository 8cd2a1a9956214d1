/*
 * Checks that an incoming M_job file's name matches a fixed pattern before handing the file to the
 * inherited CDR reader initialisation. init strips the ".processing_" suffix added during
 * processing, runs validateFilename on what remains, and calls super.init only when every check
 * passes; otherwise it logs and returns without initialising. The platform part of the name is
 * compared with the current provider's description, fetched through the injected ProviderService,
 * and the date and unique id parts are checked for format.
 */
package fr.milevex.nsbf.opencell.service.reader;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.parse.csv.CYBERIXCdrReader;
import org.cyberix.model.crm.Provider;
import org.cyberix.model.shared.DateUtils;
import org.cyberix.service.crm.impl.ProviderService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Is used to validate the file naming of M_job files
 *
 */
@Stateless
public class CustomMJobReader extends CYBERIXCdrReader {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomMJobReader.class);

    @Inject
    private ProviderService providerService;

    private static final int PROVIDER_DESCRIPTION_LENGTH        = 2;
    private static final int FILE_NAME_LENGTH                   = 4;

    private static final int PLATFORM_NAME_POSITION             = 1;

    // position of the elements on the original file
    private static final int FILENAME_PLATFORM_NAME_POSITION    = 1;
    private static final int FILENAME_DATE_POSITION             = 2;
    private static final int FILENAME_UNIQUE_ID_POSITION        = 3;

    @Override
    public void init(File file) throws FileNotFoundException {
        // A null file is rejected with a BusinessException rather than reaching the name checks.
        if (file == null) {
            throw new BusinessException("Invalid file");
        }
        String originFileName = file.getName();
        // The name is cut at the last ".processing_" occurrence so validation sees the name as it
        // arrived, with its own extension still attached.
        originFileName = originFileName.substring(0, originFileName.lastIndexOf(".processing_"));

        if (!validateFilename(originFileName)) {
            LOGGER.error("Invalid FileName in M_job for file : " + originFileName);
            // Returning here leaves the parent reader uninitialised, so no records are read from a
            // badly named file.
            return;
        }
        super.init(file);
    }

    protected boolean validateFilename(String filename) {
        // Pattern.quote makes the underscore literal; the name must split into exactly four parts:
        // an unchecked prefix, the platform, the date and the unique id.
        String[] partsOfTheName = filename.split(Pattern.quote("_"));
        if (partsOfTheName.length != FILE_NAME_LENGTH) {
            LOGGER.error("Invalid file name, the file name differ in length :" + filename);
            return false;
        }

        Provider currentProvider = providerService.getProvider();
        // The description must have exactly two dot-separated parts and the second is the
        // platform, so a description "A.B" expects "B" as the name's second part.
        String[] providerDescription = currentProvider.getDescription().split(Pattern.quote("."));
        // Only the text before the first dot of the last part is kept, so an extension such as
        // ".csv" after the id is ignored.
        String uniqueId = partsOfTheName[FILENAME_UNIQUE_ID_POSITION].split(Pattern.quote("."))[0];

        if (providerDescription.length != PROVIDER_DESCRIPTION_LENGTH) {
            LOGGER.error("Invalid provider description");
            return false;
        }

        String platformName = providerDescription[PLATFORM_NAME_POSITION];
        if (!platformName.equals(partsOfTheName[FILENAME_PLATFORM_NAME_POSITION])) {
            LOGGER.error("Invalid file name, wrong platform" + filename);
            return false;
        }

        // The date part must be non-blank, digits only, and parseable by DateUtils with the
        // yyyyMMdd pattern.
        if (StringUtils.isBlank(partsOfTheName[FILENAME_DATE_POSITION])
                || !StringUtils.isNumeric(partsOfTheName[FILENAME_DATE_POSITION])
                || DateUtils.parseDateWithPattern(partsOfTheName[FILENAME_DATE_POSITION], "yyyyMMdd") == null) {
            LOGGER.error("Invalid file name, wrong date " + filename);
            return false;
        }

        if (StringUtils.isBlank(uniqueId)) {
            LOGGER.error("Invalid file name, wrong unique counter " + filename);
            return false;
        }

        try {
            UUID uniqueUuid = UUID.fromString(uniqueId);
            // The id must parse as a UUID of version 4; UUID.fromString throws
            // IllegalArgumentException on malformed text, which the catch below turns into a false
            // result.
            if(uniqueUuid.version() != 4){
                LOGGER.error("Invalid file name, wrong unique counter " + filename);
                return false;
            }
        } catch (Exception error) {
            LOGGER.error("Invalid file name, wrong unique counter " + error.getMessage());
            return false;
        }

        return true;
    }
}
