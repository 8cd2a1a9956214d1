package fr.milevex.nsbf.opencell.util.subscription;

import java.util.Objects;

import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.UserAccount;

public class SubscriptionUtil {

    /**
     * Retrieve UserAccount from subscription
     *
     * @param subscription: subscription to retrieve the UserAccount
     * @return UserAccount
     */
    public static UserAccount getUserAccountFromSubscription(Subscription subscription) {
        // A null subscription yields null instead of throwing.
        return Objects.isNull(subscription) ? null : subscription.getUserAccount();
    }

    /**
     * Retrieve BillingAccount from subscription
     *
     * @param subscription: subscription to retrieve the BillingAccount
     * @return BillingAccount
     */
    public static BillingAccount getBillingAccountFromSubscription(Subscription subscription) {
        UserAccount userAccount = getUserAccountFromSubscription(subscription);
        // Returns null when either the subscription or its user account is missing, so callers
        // must check the result.
        return Objects.isNull(userAccount) ? null : userAccount.getBillingAccount();
    }

}
