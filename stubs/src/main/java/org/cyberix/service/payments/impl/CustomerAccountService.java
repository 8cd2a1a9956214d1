// Stand-in for the platform class org.cyberix.service.payments.impl.CustomerAccountService.
package org.cyberix.service.payments.impl;

import javax.ejb.Stateless;

import org.cyberix.model.payments.CustomerAccount;
import org.cyberix.service.base.PersistenceService;

/** Customer accounts. */
@Stateless
public class CustomerAccountService extends PersistenceService<CustomerAccount> {
}
