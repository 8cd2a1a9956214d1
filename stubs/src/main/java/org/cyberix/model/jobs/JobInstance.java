// Stand-in for the platform class org.cyberix.model.jobs.JobInstance.
package org.cyberix.model.jobs;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "job_instance")
@Getter
@Setter
public class JobInstance extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "code")
    private String code;

    @ManyToOne
    @JoinColumn(name = "timer_id")
    private TimerEntity timerEntity;
}
