// Stand-in for the platform class org.cyberix.service.billing.impl.EdrService.
package org.cyberix.service.billing.impl;

import javax.ejb.Stateless;

import org.cyberix.model.rating.EDR;
import org.cyberix.service.base.PersistenceService;

/** Event data records (EDR). */
@Stateless
public class EdrService extends PersistenceService<EDR> {
}
