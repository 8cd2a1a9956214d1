// Stand-in for the platform class org.cyberix.model.jobs.TimerEntity.
package org.cyberix.model.jobs;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "job_timer")
@Getter
@Setter
public class TimerEntity extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "code")
    private String code;
}
