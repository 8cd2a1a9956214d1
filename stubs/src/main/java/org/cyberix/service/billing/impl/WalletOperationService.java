// Stand-in for the platform class org.cyberix.service.billing.impl.WalletOperationService.
package org.cyberix.service.billing.impl;

import javax.ejb.Stateless;

import org.cyberix.model.billing.WalletOperation;
import org.cyberix.service.base.PersistenceService;

/** Wallet operations. */
@Stateless
public class WalletOperationService extends PersistenceService<WalletOperation> {
}
