// Stand-in for the platform class org.cyberix.service.billing.impl.BillingAccountService.
package org.cyberix.service.billing.impl;

import javax.ejb.Stateless;

import org.cyberix.model.billing.BillingAccount;
import org.cyberix.service.base.PersistenceService;

/** Billing accounts. */
@Stateless
public class BillingAccountService extends PersistenceService<BillingAccount> {
}
