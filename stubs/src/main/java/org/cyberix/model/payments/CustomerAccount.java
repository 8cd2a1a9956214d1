// Stand-in for the platform class org.cyberix.model.payments.CustomerAccount.
package org.cyberix.model.payments;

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

import org.cyberix.model.BaseEntity;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.TradingCurrency;
import org.cyberix.model.shared.ContactInformation;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "ar_customer_account")
@Getter
@Setter
public class CustomerAccount extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "code")
    private String code;

    @Column(name = "description")
    private String description;

    @ManyToOne
    @JoinColumn(name = "trading_currency_id")
    private TradingCurrency tradingCurrency;

    @Embedded
    private ContactInformation contactInformation;

    @OneToMany(mappedBy = "customerAccount")
    @OrderBy("id")
    private List<BillingAccount> billingAccounts = new ArrayList<>();

    @OneToMany(mappedBy = "customerAccount")
    @OrderBy("id")
    private List<PaymentMethod> paymentMethods = new ArrayList<>();

    /** The first payment method flagged preferred, or null. */
    public PaymentMethod getPreferredPaymentMethod() {
        return paymentMethods.stream().filter(PaymentMethod::isPreferred).findFirst().orElse(null);
    }
}
