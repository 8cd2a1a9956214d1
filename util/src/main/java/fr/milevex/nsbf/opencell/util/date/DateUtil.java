package fr.milevex.nsbf.opencell.util.date;

import java.util.Date;

/**
 * Toolbox for dates
 */
public class DateUtil {

    /**
     * Copy a date
     *
     * @param date : date to copy, may be null
     * @return a new Date holding the same instant, or null for a null date
     */
    public static Date createCopy(Date date) {
        return date == null ? null : new Date(date.getTime());
    }

    /**
     * Give the later of two dates
     *
     * @param date1 : first date, may be null
     * @param date2 : second date, may be null
     * @return the later date; the other one when one is null, null when both are
     */
    public static Date getTheMaxBetweenTwoDate(Date date1, Date date2) {
        if (date1 == null) {
            return date2;
        }
        if (date2 == null) {
            return date1;
        }
        return date1.after(date2) ? date1 : date2;
    }

    /**
     * Check if date1 is strictly after date2 (instants are compared)
     *
     * @param date1 : date to check
     * @param date2 : reference date
     * @return true if date1 is after date2
     */
    public static boolean checkIfDate1IsOverDate2(Date date1, Date date2) {
        return date1.after(date2);
    }
}
