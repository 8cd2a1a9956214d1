// Stand-in for the platform class org.cyberix.service.billing.impl.InvoiceTypeService.
package org.cyberix.service.billing.impl;

import javax.ejb.Stateless;

import org.cyberix.model.billing.InvoiceType;
import org.cyberix.service.base.PersistenceService;

/** Invoice types (COM commercial invoice, AVOIR credit note). */
@Stateless
public class InvoiceTypeService extends PersistenceService<InvoiceType> {

    /** The commercial invoice type, code COM; null when it is not defined. */
    public InvoiceType getDefaultCommertial() {
        return findByCode("COM");
    }
}
