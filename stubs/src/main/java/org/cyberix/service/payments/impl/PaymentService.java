// Stand-in for the platform class org.cyberix.service.payments.impl.PaymentService.
package org.cyberix.service.payments.impl;

import javax.ejb.Stateless;

import org.cyberix.model.payments.Payment;
import org.cyberix.service.base.PersistenceService;

/** Payment operations. */
@Stateless
public class PaymentService extends PersistenceService<Payment> {

    /** Creates the payment (id set at once) without sending any notification. */
    public void createWithoutNotif(Payment payment) {
        create(payment);
    }
}
