/*
 * Static helpers that walk from an invoice through its billing account to related entities and
 * return a single value, giving null as soon as any link in the chain is null. Contract id and T2U
 * payer come from custom fields on the subscription picked by getSubscriptionFromBillingAccount,
 * which PaymentDataUtil also reuses together with getCustomFieldValue. Name, title and first and
 * last names go through the private getName, and the currency is resolved through the customer
 * account's trading currency. The private constructor keeps the class from being instantiated.
 */
package fr.milevex.nsbf.opencell.service.util;

import fr.milevex.nsbf.opencell.dto.util.ConstantUtil;

import java.util.Currency;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.model.ICustomFieldEntity;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.SubscriptionStatusEnum;
import org.cyberix.model.billing.TradingCurrency;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.model.payments.CustomerAccount;
import org.cyberix.model.shared.ContactInformation;
import org.cyberix.model.shared.Name;
import org.cyberix.model.shared.Title;
import org.cyberix.service.base.PersistenceService;
import org.springframework.util.CollectionUtils;

public final class InvoiceDataUtil extends PersistenceService<Invoice> {

	/**
	 * Void constructor to avoid instantiation.
	 */
	private InvoiceDataUtil() {
		super();
	}

	/**
	 * retrieve user reference holder on billing account
	 * 
	 * @param invoice
	 * @return the holder's reference
	 */
	public static String getUserReferenceHolder(final Invoice invoice) {
		if (invoice == null) {
			return null;
		}
		final BillingAccount billingAccount = invoice.getBillingAccount();
		if (billingAccount == null) {
			return null;
		}
		// The holder reference is externalRef2, while getUserReferencePayer reads externalRef1.
		return billingAccount.getExternalRef2();
	}

	/**
	 * retrieve payer's mail address on customer account
	 * 
	 * @param invoice
	 * @return the mail adrresse on customer account
	 */
	public static String getMailAdressePayer(final Invoice invoice) {
		if (invoice == null) {
			return null;
		}

		final BillingAccount billingAccount = invoice.getBillingAccount();
		if (billingAccount == null) {
			return null;
		}

		final CustomerAccount customerAccount = billingAccount.getCustomerAccount();
		if (customerAccount == null) {
			return null;
		}

		final ContactInformation contactinfo = customerAccount.getContactInformation();
		if (contactinfo == null) {
			return null;
		}
		return contactinfo.getEmail();
	}

	/**
	 * Get user reference paye on billing account
	 * 
	 * @param invoice
	 * @return the payer's reference
	 */
	public static String getUserReferencePayer(final Invoice invoice) {
		if (invoice == null) {
			return null;
		}
		final BillingAccount billingAccount = invoice.getBillingAccount();
		if (billingAccount == null) {
			return null;
		}
		return billingAccount.getExternalRef1();
	}

	/**
	 * retrieve contract id
	 * 
	 * @return the contract id
	 */
	public static String getContractId(final Invoice invoice) {
		if (invoice == null) {
			return null;
		}
		final BillingAccount billingAccount = invoice.getBillingAccount();
		if (billingAccount == null) {
			return null;
		}
		// The subscription may be null here; getCustomFieldValue then returns null instead of
		// failing.
		final Subscription subscription = getSubscriptionFromBillingAccount(billingAccount);

		return getCustomFieldValue(subscription, ConstantUtil.getCfT2uContract());
	}

	/**
	 * get Subscription from billing account
	 * 
	 * @param billingAccount
	 * @return Subscription
	 */
	protected static Subscription getSubscriptionFromBillingAccount(final BillingAccount billingAccount) {
		// Get subscription from user account

		final List<UserAccount> userAccounts = billingAccount.getUsersAccounts();
		// Only the first user account and its first subscription are considered, so any others are
		// ignored; a null or empty list yields null.
		if (CollectionUtils.isEmpty(userAccounts)) {
			return null;
		}
		final UserAccount userAccount = userAccounts.get(0);
		if (userAccount == null) {
			return null;
		}
		final List<Subscription> subscriptions = userAccount.getSubscriptions();
		if (CollectionUtils.isEmpty(subscriptions)) {
			return null;
		}
		return subscriptions.get(0);
	}

	/**
	 * get Subscription from billing account
	 * 
	 * @param billingAccount
	 * @return Subscription
	 */
	public static Subscription getSubscription(final BillingAccount billingAccount) {
		// Get subscription from user account

		return InvoiceDataUtil.getSubscriptionFromBillingAccount(billingAccount);
	}

	/**
	 * Check status of subscription
	 * 
	 * @param subscription
	 * @param status
	 * @return true if the subscription has the given status
	 */
	public static boolean checkSubscriptionStatus(final Subscription subscription, final SubscriptionStatusEnum status) {
		if (subscription != null) {
			// Enum values are compared with equals; a null subscription counts as not matching and
			// gives false.
			return subscription.getStatus().equals(status);
		}
		return false;
	}

	/**
	 * retrieve T2U payer
	 * 
	 * @return the T2U payer
	 */
	public static String getT2UPayer(final Invoice invoice) {
		if (invoice == null) {
			return null;
		}
		final BillingAccount billingAccount = invoice.getBillingAccount();
		if (billingAccount == null) {
			return null;
		}
		final Subscription subscription = getSubscriptionFromBillingAccount(billingAccount);

		return getCustomFieldValue(subscription, ConstantUtil.getCfT2uPayer());
	}

	protected static String getCustomFieldValue(final ICustomFieldEntity entity, final String customFieldCode) {
		if (entity == null) {
			return null;
		}
		// A null value from the custom field lookup yields null; any other value becomes text
		// through String.valueOf, so a Long 42 becomes "42".
		final Object cfValue = entity.getCfValueAsNullIfBlankOrEmpty(customFieldCode);
		if (cfValue == null) {
			return null;
		}
		return String.valueOf(cfValue);

	}

	/**
	 * 
	 * @return the used currency
	 */
	public static Currency getCurrency(final Invoice invoice) {
		if (invoice == null) {
			return null;
		}
		final BillingAccount billingAccount = invoice.getBillingAccount();
		if (billingAccount == null) {
			return null;
		}
		final CustomerAccount customerAccount = billingAccount.getCustomerAccount();
		if (customerAccount == null) {
			return null;
		}
		final TradingCurrency tradingCurrency = customerAccount.getTradingCurrency();
		if (tradingCurrency == null) {
			return null;
		}
		// A blank code returns null before Currency.getInstance, which throws
		// IllegalArgumentException for a code that is not a known ISO 4217 currency.
		final String currencyCode = customerAccount.getTradingCurrency().getCurrencyCode();
		if (StringUtils.isBlank(currencyCode)) {
			return null;
		}
		return Currency.getInstance(currencyCode);
	}

	/**
	 * retrieve name from billing account
	 * 
	 * @return the name
	 */
	private static Name getName(final Invoice invoice) {
		if (invoice == null) {
			return null;
		}
		final BillingAccount billingAccount = invoice.getBillingAccount();
		if (billingAccount == null) {
			return null;
		}
		// Shared by getTitle, getFirstName and getLastName so each applies the same null checks
		// before reading the name.
		return billingAccount.getName();
	}

	public static String getTitle(final Invoice invoice) {
		final Name name = getName(invoice);
		if (name == null) {
			return null;
		}
		final Title title = name.getTitle();
		if (title == null) {
			return null;
		}
		// Returns the title's code, or null when the name carries no title.
		return title.getCode();
	}

	public static String getFirstName(final Invoice invoice) {
		final Name name = getName(invoice);
		if (name == null) {
			return null;
		}
		return name.getFirstName();
	}

	public static String getLastName(final Invoice invoice) {
		final Name name = getName(invoice);
		if (name == null) {
			return null;
		}
		return name.getLastName();
	}

}
