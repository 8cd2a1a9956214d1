/*
 * Builds a ChangePaymentMethod from a row holding a String at index 0 and a Date at index 1.
 */
package fr.milevex.nsbf.opencell.mapper.payment;

import fr.milevex.nsbf.opencell.dto.payment.ChangePaymentMethod;

import java.util.Date;

public class ChangePaymentMethodMapper {

    public static ChangePaymentMethod map (Object [] row) {

        return new ChangePaymentMethod((String) row[0], (Date) row[1]);
    }
}
