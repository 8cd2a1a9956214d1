// Stand-in for the platform class org.cyberix.service.payments.impl.OCCTemplateService.
package org.cyberix.service.payments.impl;

import javax.ejb.Stateless;

import org.cyberix.model.payments.OCCTemplate;
import org.cyberix.service.base.PersistenceService;

/** Templates of operation codes. */
@Stateless
public class OCCTemplateService extends PersistenceService<OCCTemplate> {
}
