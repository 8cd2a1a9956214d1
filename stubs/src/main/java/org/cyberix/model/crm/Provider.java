// Stand-in for the platform class org.cyberix.model.crm.Provider.
package org.cyberix.model.crm;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.cyberix.model.CustomFieldEntity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "crm_provider")
@Getter
@Setter
public class Provider extends CustomFieldEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "code")
    private String code;

    @Column(name = "description")
    private String description;
}
