// Stand-in for the platform class org.cyberix.service.job.TimerEntityService.
package org.cyberix.service.job;

import javax.ejb.Stateless;

import org.cyberix.model.jobs.TimerEntity;
import org.cyberix.service.base.PersistenceService;

/** Job timers. */
@Stateless
public class TimerEntityService extends PersistenceService<TimerEntity> {
}
