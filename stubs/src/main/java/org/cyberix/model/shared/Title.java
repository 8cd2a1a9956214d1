// Stand-in for the platform class org.cyberix.model.shared.Title.
package org.cyberix.model.shared;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "adm_title")
@Getter
@Setter
public class Title extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "code")
    private String code;
}
