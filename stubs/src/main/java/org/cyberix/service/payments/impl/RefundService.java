// Stand-in for the platform class org.cyberix.service.payments.impl.RefundService.
package org.cyberix.service.payments.impl;

import javax.ejb.Stateless;

import org.cyberix.model.payments.Refund;
import org.cyberix.service.base.PersistenceService;

/** Refund operations. */
@Stateless
public class RefundService extends PersistenceService<Refund> {
}
