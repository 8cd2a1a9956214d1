// Stand-in for the platform class org.cyberix.model.billing.Subscription.
package org.cyberix.model.billing;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.cyberix.model.CustomFieldEntity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "billing_subscription")
@Getter
@Setter
public class Subscription extends CustomFieldEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "code")
    private String code;

    @ManyToOne
    @JoinColumn(name = "user_account_id")
    private UserAccount userAccount;

    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private SubscriptionStatusEnum status;

    /** cat_offer_template.id, read by the extraction SQL. */
    @Column(name = "offer_id")
    private Long offerId;
}
