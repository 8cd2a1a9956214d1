/*
 * Computes dunning deadlines as the current time plus a number of days read from the provider's
 * custom fields. Each method logs a warning and returns null when the provider or a needed field
 * is missing, so callers must handle a null date. Field values are cast to long, so each field
 * must hold a Long or the cast throws ClassCastException.
 */
package fr.milevex.nsbf.opencell.service.util;

import fr.milevex.nsbf.opencell.dto.dunning.DeadlineBeforeDunningNotification;
import fr.milevex.nsbf.opencell.dto.dunning.DunningDeadlineEnum;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

import org.cyberix.model.crm.Provider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DunningDateUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(DunningDateUtil.class);

    private static final String PROVIDER_ERROR = "The provider is null";
    private DunningDateUtil() {
        super();
    }

    public static ZonedDateTime retrieveTerminationDate(Provider currentProvider){
        if (currentProvider == null) {
            LOGGER.warn(PROVIDER_ERROR);
            return null;
        }
        Object cfValue = currentProvider.getCfValueAsNullIfBlankOrEmpty(DeadlineBeforeDunningNotification.X2.name());
        if (cfValue == null){
            LOGGER.warn("the field X2 is null in the provider");
            return null;
        }
        long deadlineX2 = (long) cfValue;
        // With X2 set to 10 the result is now plus ten days, in the system default time zone.
        return  ZonedDateTime.now().plus(deadlineX2, ChronoUnit.DAYS);
    }

    public static ZonedDateTime retrieveReactivationDate(Provider currentProvider) {
        if (currentProvider == null) {
            LOGGER.warn(PROVIDER_ERROR);
            return null;
        }

        Object cfValue =  currentProvider.getCfValueAsNullIfBlankOrEmpty(DeadlineBeforeDunningNotification.X3.name());
        if (cfValue == null){
            LOGGER.warn("the field X3 is null in the provider");
            return null;
        }
        // Field X3 gives the number of days to add to the current time.
        long deadlineX3 = (long) currentProvider.getCfValueAsNullIfBlankOrEmpty(DeadlineBeforeDunningNotification.X3.name());
        return  ZonedDateTime.now().plus(deadlineX3, ChronoUnit.DAYS);
    }

    public static ZonedDateTime retrieveSuspensionDate(Provider currentProvider, boolean isR0State) {
        if (currentProvider == null){
            LOGGER.warn(PROVIDER_ERROR);
            return null;
        }

        Object d1CustomField = currentProvider.getCfValueAsNullIfBlankOrEmpty(DunningDeadlineEnum.D1.name());
        Object x1CustomField = currentProvider.getCfValueAsNullIfBlankOrEmpty(DeadlineBeforeDunningNotification.X1.name());

        if (d1CustomField == null || x1CustomField == null) {
            LOGGER.warn("the field D1 or X1 is null in the provider");
            return null;
        }

        long deadline;
        long deadlineD1 = (long) d1CustomField;
        long deadlineX1 = (long) x1CustomField;

        // In R0 state both delays add up, so D1 of 5 and X1 of 10 give 15 days; otherwise only
        // X1's 10 days apply.
        if (isR0State) {
            deadline = deadlineD1 + deadlineX1;
        } else {
            deadline = deadlineX1;
        }

        return ZonedDateTime.now().plus(deadline, ChronoUnit.DAYS);

    }
}
