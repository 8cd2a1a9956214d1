// Stand-in for the platform class org.cyberix.model.billing.BillingAccount.
package org.cyberix.model.billing;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import org.cyberix.model.CustomFieldEntity;
import org.cyberix.model.payments.CustomerAccount;
import org.cyberix.model.shared.Name;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "billing_billing_account")
@Getter
@Setter
public class BillingAccount extends CustomFieldEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "code")
    private String code;

    @Column(name = "description")
    private String description;

    @Embedded
    private Name name;

    @Column(name = "external_ref_1")
    private String externalRef1;

    @Column(name = "external_ref_2")
    private String externalRef2;

    @ManyToOne
    @JoinColumn(name = "customer_account_id")
    private CustomerAccount customerAccount;

    @OneToMany(mappedBy = "billingAccount")
    @OrderBy("id")
    private List<UserAccount> usersAccounts = new ArrayList<>();
}
