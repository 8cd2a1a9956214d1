// Stand-in for the platform class org.cyberix.service.job.JobExecutionService.
package org.cyberix.service.job;

import java.util.Map;

import javax.ejb.Stateless;

import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.jobs.JobLauncherEnum;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Launches jobs. The stand-in has no job implementations: a launch is only logged, so no job is
 * ever running.
 */
@Stateless
public class JobExecutionService {

    private static final Logger LOGGER = LoggerFactory.getLogger(JobExecutionService.class);

    /** Whether that job is running on this node. */
    public boolean isJobRunningOnThis(JobInstance jobInstance) {
        return false;
    }

    public void executeJob(JobInstance jobInstance, Map<String, Object> params, JobLauncherEnum launcher) {
        LOGGER.info("Job {} launched by {} with parameters {}: the stand-in has no job to run", jobInstance.getCode(), launcher, params);
    }
}
