// Stand-in for the platform class org.cyberix.service.crm.impl.ProviderService.
package org.cyberix.service.crm.impl;

import java.util.List;

import javax.ejb.Stateless;

import org.cyberix.model.crm.Provider;
import org.cyberix.service.base.PersistenceService;

/** The provider (the tenant) the platform runs for. */
@Stateless
public class ProviderService extends PersistenceService<Provider> {

    /** The current provider with its custom fields: the first one by id, or null when there is none. */
    public Provider getProvider() {
        List<Provider> providers = getEntityManager().createQuery("select p from Provider p order by p.id", Provider.class)
                .setMaxResults(1).getResultList();
        return providers.isEmpty() ? null : providers.get(0);
    }
}
