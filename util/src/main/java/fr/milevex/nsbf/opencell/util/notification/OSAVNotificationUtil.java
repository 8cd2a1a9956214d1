package fr.milevex.nsbf.opencell.util.notification;

import java.time.Instant;
import java.util.Date;

import org.cyberix.model.shared.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OSAVNotificationUtil {

    private final static Logger LOGGER = LoggerFactory.getLogger(OSAVNotificationUtil.class);

    /**
     * @param deadline   : time elapsed since the OSAV has elapsed.
     * @param unpaidDate : unpaid date
     * @return true after period deadline (unpaidDate+deadline) or not
     */
    public static boolean OSAVDeadlineIsOver(final long deadline, final Date unpaidDate) {

        Date now = Date.from(Instant.now());
        // A null unpaidDate throws NullPointerException. The result is a plain Date at the same
        // instant.
        Date unpaidDateInGoodFormat = new Date(unpaidDate.getTime());
        Date unpaidDateInGoodFormatAddDeadline = DateUtils.addDaysToDate(unpaidDateInGoodFormat, (int) deadline);
        // Reaching the deadline instant exactly counts as over, the same as passing it.
        return now.equals(unpaidDateInGoodFormatAddDeadline) || now.after(unpaidDateInGoodFormatAddDeadline);
    }
}
