// Stand-in for the platform class org.cyberix.service.job.JobInstanceService.
package org.cyberix.service.job;

import java.util.Collections;
import java.util.List;

import javax.ejb.Stateless;

import org.cyberix.model.jobs.JobInstance;
import org.cyberix.service.base.PersistenceService;

/** Job instances. */
@Stateless
public class JobInstanceService extends PersistenceService<JobInstance> {

    /** The job instances having one of those codes. */
    public List<JobInstance> findByCodes(List<String> codes) {
        if (codes == null || codes.isEmpty()) {
            return Collections.emptyList();
        }
        return getEntityManager().createQuery("select j from JobInstance j where j.code in (:codes) order by j.id", JobInstance.class)
                .setParameter("codes", codes).getResultList();
    }
}
