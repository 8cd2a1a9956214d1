// Stand-in for the platform enum org.cyberix.model.jobs.JobLauncherEnum.
package org.cyberix.model.jobs;

public enum JobLauncherEnum {
    TIMER
}
