// Stand-in for the platform class org.cyberix.service.payments.impl.AccountOperationService.
package org.cyberix.service.payments.impl;

import javax.ejb.Stateless;

import org.cyberix.model.payments.AccountOperation;
import org.cyberix.service.base.PersistenceService;

/** Account operations of every kind. */
@Stateless
public class AccountOperationService extends PersistenceService<AccountOperation> {
}
