// Stand-in for the platform class org.cyberix.model.payments.OCCTemplate.
package org.cyberix.model.payments;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;

import lombok.Getter;
import lombok.Setter;

/** Template of an operation code: its label and its debit/credit category. */
@Entity
@Table(name = "ar_occ_template")
@Getter
@Setter
public class OCCTemplate extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "code")
    private String code;

    @Column(name = "description")
    private String description;

    @Enumerated(EnumType.STRING)
    @Column(name = "occ_category")
    private OperationCategoryEnum occCategory;

    @Column(name = "account_code_client_side")
    private String accountCodeClientSide;

    @Column(name = "accounting_code")
    private String accountingCode;
}
