// Stand-in for the platform class org.cyberix.model.payments.MatchingCode.
package org.cyberix.model.payments;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;

import lombok.Getter;
import lombok.Setter;

/** One matching: its amounts are persisted and removed with it. */
@Entity
@Table(name = "ar_matching_code")
@Getter
@Setter
public class MatchingCode extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "matching_date")
    private Date matchingDate;

    @OneToMany(mappedBy = "matchingCode", cascade = CascadeType.ALL)
    @OrderBy("id")
    private List<MatchingAmount> matchingAmounts = new ArrayList<>();
}
