// Stand-in for the platform class org.cyberix.model.billing.UserAccount.
package org.cyberix.model.billing;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "billing_user_account")
@Getter
@Setter
public class UserAccount extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne
    @JoinColumn(name = "billing_account_id")
    private BillingAccount billingAccount;

    @OneToMany(mappedBy = "userAccount")
    @OrderBy("id")
    private List<Subscription> subscriptions = new ArrayList<>();
}
