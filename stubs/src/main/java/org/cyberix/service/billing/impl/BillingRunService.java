// Stand-in for the platform class org.cyberix.service.billing.impl.BillingRunService.
package org.cyberix.service.billing.impl;

import javax.ejb.Stateless;

import org.cyberix.model.billing.BillingRun;
import org.cyberix.service.base.PersistenceService;

/** Billing runs. */
@Stateless
public class BillingRunService extends PersistenceService<BillingRun> {
}
