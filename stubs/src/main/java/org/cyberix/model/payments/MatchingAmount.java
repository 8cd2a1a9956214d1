// Stand-in for the platform class org.cyberix.model.payments.MatchingAmount.
package org.cyberix.model.payments;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;

import lombok.Getter;
import lombok.Setter;

/** The part of one operation settled by one matching code. */
@Entity
@Table(name = "ar_matching_amount")
@Getter
@Setter
public class MatchingAmount extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne
    @JoinColumn(name = "account_operation_id")
    private AccountOperation accountOperation;

    @ManyToOne
    @JoinColumn(name = "matching_code_id")
    private MatchingCode matchingCode;

    @Column(name = "matching_amount")
    private BigDecimal matchingAmount;
}
