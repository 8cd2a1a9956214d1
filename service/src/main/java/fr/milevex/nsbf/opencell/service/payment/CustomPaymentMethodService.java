/*
 * Reads direct-debit payment data for customer accounts through the entity manager inherited from
 * PersistenceService. Two lookups return an account's preferred DDPaymentMethod. One matches the
 * account's code in a new transaction; the other matches the account entity in the caller's
 * transaction. A native query lists accounts that carry a date in a payment token's info_3 column
 * and whose info_4 flag is not true. Each method catches query errors, logs them, and returns null
 * or an empty list instead of throwing.
 */
package fr.milevex.nsbf.opencell.service.payment;

import fr.milevex.nsbf.opencell.dto.payment.ChangePaymentMethod;
import fr.milevex.nsbf.opencell.mapper.payment.ChangePaymentMethodMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.cyberix.jpa.JpaAmpNewTx;
import org.cyberix.model.payments.CustomerAccount;
import org.cyberix.model.payments.DDPaymentMethod;
import org.cyberix.model.payments.PaymentMethod;
import org.cyberix.service.base.PersistenceService;

/**
 * Service for payment method.
 *
 */
@Stateless
public class CustomPaymentMethodService extends PersistenceService<PaymentMethod> {

    /**
     * The caller's transaction is suspended while this runs, so the read happens in its own
     * transaction and sees only committed data.
     */
    @JpaAmpNewTx
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public DDPaymentMethod getPreferredDDPaymentMethodOfCustomerByNewTransaction(CustomerAccount customerAccount) {
        try {
            Query query = this.getEntityManager().createQuery(
                    "select ddPaymentMethod from DDPaymentMethod ddPaymentMethod "
                            + "where ddPaymentMethod.preferred = TRUE and ddPaymentMethod.customerAccount.code = :customerAccountCode");
            // Only the account's code is bound, so the account object only needs a code, not a
            // managed entity; a null account throws NullPointerException, which is not caught.
            query.setParameter("customerAccountCode", customerAccount.getCode());
            log.debug("customerAccountId {}", customerAccount.getId());

            // getSingleResult throws NoResultException when no preferred method exists and
            // NonUniqueResultException when there are several. Both are PersistenceException
            // subclasses, so either case returns null.
            return (DDPaymentMethod) query.getSingleResult();
        } catch (IllegalArgumentException | IllegalStateException | PersistenceException e) {
            log.error("Error occurred during getPreferredDDPaymentMethodOfCustomer", e);
            return null;
        }
    }

    public DDPaymentMethod getPreferredDDPaymentMethodOfCustomer(CustomerAccount customerAccount) {
        try {
            Query query = this.getEntityManager().createQuery(
                    "select ddPaymentMethod from DDPaymentMethod ddPaymentMethod "
                            + "where ddPaymentMethod.preferred = TRUE and ddPaymentMethod.customerAccount = :customerAccount");
            // Binds the entity itself, so the query matches on the account's identity within the
            // current transaction.
            query.setParameter("customerAccount", customerAccount);
            log.debug("customerAccountId {}", customerAccount.getId());

            // As above, zero or several preferred methods both produce null, so callers cannot
            // tell "none" from "ambiguous".
            return (DDPaymentMethod) query.getSingleResult();
        } catch (IllegalArgumentException | IllegalStateException | PersistenceException e) {
            log.error("Error occurred during getPreferredDDPaymentMethodOfCustomer", e);
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public List<ChangePaymentMethod> retrieveAccountWhoMustChangeTheirPaymentMethod() {
        try {
            // Each row holds the account code and info_3 cast to a date. A null info_4 counts as
            // false, so rows with no flag are included. If info_3 holds text that cannot be cast
            // to a date, the whole query fails and falls into the catch below.
            Query query = this.getEntityManager().createNativeQuery(
                    "select aca.code, cast(apt.info_3 AS date) \n"
                            + "from ar_payment_token apt \n"
                            + "inner join ar_customer_account aca ON apt.customer_account_id = aca.id \n"
                            + "where apt.info_3 is not null \n"
                            + "and coalesce(cast(apt.info_4 AS boolean), FALSE) = FALSE ");

            List<Object[]> result = query.getResultList();
            if (result.isEmpty()) {
                // Returns an immutable list, unlike the ArrayList built below, so callers must not
                // add to what they receive.
                return Collections.emptyList();
            }

            List<ChangePaymentMethod> changePaymentMethods = new ArrayList<>();
            // Each row is an Object array in select order: code first, date second.
            // ChangePaymentMethodMapper.map depends on that order.
            result.forEach(object -> changePaymentMethods.add(ChangePaymentMethodMapper.map(object)));

            return changePaymentMethods;
        } catch (IllegalArgumentException | IllegalStateException | PersistenceException e) {
            log.error("An error occurred during retrieveAccountWhoMustChangeTheirPaymentMethod", e);
            // A query failure also yields an empty list, so an empty result does not prove that no
            // account matched.
            return Collections.emptyList();
        }
    }
}
