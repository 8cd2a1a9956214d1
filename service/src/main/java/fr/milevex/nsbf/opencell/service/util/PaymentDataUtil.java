/*
 * Resolves the contract id for a payment operation by going from its customer account to the first
 * billing account, then reusing InvoiceDataUtil's subscription lookup and custom field read. Any
 * null link or empty list along the way gives null rather than an exception.
 */
package fr.milevex.nsbf.opencell.service.util;

import fr.milevex.nsbf.opencell.dto.util.ConstantUtil;

import java.util.List;

import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.payments.AccountOperation;
import org.cyberix.model.payments.CustomerAccount;
import org.springframework.util.CollectionUtils;

public final class PaymentDataUtil {
    private PaymentDataUtil() {
        super();
    }

    /**
     * retrieve contract id from payment operation
     *
     * @param paymentOperation
     * @return the contract id
     */
    public static String getContractId(final AccountOperation paymentOperation) {
        if (paymentOperation == null) {
            return null;
        }
        final CustomerAccount customerAccount = paymentOperation.getCustomerAccount();
        if (customerAccount == null) {
            return null;
        }

        final List<BillingAccount> billingAccounts = customerAccount.getBillingAccounts();
        if (CollectionUtils.isEmpty(billingAccounts)) {
            return null;
        }
        // With several billing accounts only the first is used, so the contract comes from that
        // account's first user account and that user account's first subscription.
        final BillingAccount billingAccount = billingAccounts.get(0);
        if (billingAccount == null) {
            return null;
        }
        final Subscription subscription = InvoiceDataUtil.getSubscriptionFromBillingAccount(billingAccount);

        return InvoiceDataUtil.getCustomFieldValue(subscription, ConstantUtil.getCfT2uContract());
    }
}
