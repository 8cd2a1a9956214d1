// Stand-in for the platform class org.cyberix.service.payments.impl.MatchingCodeService.
package org.cyberix.service.payments.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.model.MatchingReturnObject;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoicePaymentStatusEnum;
import org.cyberix.model.payments.AccountOperation;
import org.cyberix.model.payments.MatchingAmount;
import org.cyberix.model.payments.MatchingCode;
import org.cyberix.model.payments.MatchingStatusEnum;
import org.cyberix.model.payments.OperationCategoryEnum;
import org.cyberix.model.payments.RecordedInvoice;
import org.cyberix.service.base.PersistenceService;
import org.cyberix.service.billing.impl.InvoiceService;

/**
 * Matching of account operations. An operation's open amount (unMatchingAmount) counts on the
 * debit side for a DEBIT operation and on the credit side for a CREDIT one, a negative amount on
 * the other side. A matching settles min(debit total, credit total) on each side, operation by
 * operation in the given order, under one MatchingCode with one MatchingAmount per operation
 * touched; amounts need not be equal. Status: L when nothing is left open, P when partly
 * matched, O otherwise. A recorded invoice's invoice follows: PAID, PPAID or UNPAID.
 */
@Stateless
public class MatchingCodeService extends PersistenceService<MatchingCode> {

    @Inject
    private AccountOperationService accountOperationService;

    @Inject
    private InvoiceService invoiceService;

    /**
     * Matches those operations of the customer account together. Not ok (nothing written) when an
     * operation does not exist, belongs to another customer account, or when one side has nothing open.
     * The code and the partial-matching operation id are not used.
     */
    public MatchingReturnObject matchOperations(Long customerAccountId, String customerAccountCode, List<Long> operationIds,
            Long operationIdForPartialMatching) {
        MatchingReturnObject result = new MatchingReturnObject();
        List<AccountOperation> debits = new ArrayList<>();
        List<AccountOperation> credits = new ArrayList<>();
        BigDecimal debitTotal = BigDecimal.ZERO;
        BigDecimal creditTotal = BigDecimal.ZERO;
        for (Long operationId : new LinkedHashSet<>(operationIds)) {
            AccountOperation operation = accountOperationService.findById(operationId);
            if (operation == null) {
                log.warn("Cannot match: account operation {} does not exist", operationId);
                return result;
            }
            if (customerAccountId != null && operation.getCustomerAccount() != null
                    && !customerAccountId.equals(operation.getCustomerAccount().getId())) {
                log.warn("Cannot match: account operation {} is not of customer account {}", operationId, customerAccountId);
                return result;
            }
            BigDecimal open = debitSideAmount(operation);
            if (open.signum() > 0) {
                debits.add(operation);
                debitTotal = debitTotal.add(open);
            } else if (open.signum() < 0) {
                credits.add(operation);
                creditTotal = creditTotal.subtract(open);
            }
        }
        BigDecimal toMatch = debitTotal.min(creditTotal);
        if (toMatch.signum() == 0) {
            log.warn("Cannot match operations {}: nothing open to match on both sides", operationIds);
            return result;
        }
        MatchingCode matchingCode = new MatchingCode();
        matchingCode.setMatchingDate(new Date());
        settle(debits, toMatch, matchingCode);
        settle(credits, toMatch, matchingCode);
        getEntityManager().persist(matchingCode);
        getEntityManager().flush();
        result.setOk(true);
        return result;
    }

    /** Undoes every matching the operation takes part in, for all the operations of those matchings. */
    public void unmatchingOperationAccount(AccountOperation accountOperation) {
        for (MatchingAmount own : new ArrayList<>(accountOperation.getMatchingAmounts())) {
            MatchingCode matchingCode = own.getMatchingCode();
            for (MatchingAmount matchingAmount : new ArrayList<>(matchingCode.getMatchingAmounts())) {
                AccountOperation operation = matchingAmount.getAccountOperation();
                apply(operation, matchingAmount.getMatchingAmount().negate());
                operation.getMatchingAmounts().remove(matchingAmount);
                matchingCode.getMatchingAmounts().remove(matchingAmount);
                getEntityManager().remove(matchingAmount);
            }
            getEntityManager().remove(matchingCode);
        }
        getEntityManager().flush();
    }

    /** Settles amount over the operations of one side, in order, each up to its open amount. */
    private void settle(List<AccountOperation> operations, BigDecimal amount, MatchingCode matchingCode) {
        BigDecimal left = amount;
        for (AccountOperation operation : operations) {
            if (left.signum() == 0) {
                return;
            }
            BigDecimal open = nullToZero(operation.getUnMatchingAmount());
            BigDecimal part = open.abs().min(left);
            BigDecimal matched = open.signum() < 0 ? part.negate() : part;
            MatchingAmount matchingAmount = new MatchingAmount();
            matchingAmount.setAccountOperation(operation);
            matchingAmount.setMatchingCode(matchingCode);
            matchingAmount.setMatchingAmount(matched);
            matchingCode.getMatchingAmounts().add(matchingAmount);
            operation.getMatchingAmounts().add(matchingAmount);
            apply(operation, matched);
            left = left.subtract(part);
        }
    }

    /** Moves matched from the open amount to the matched amount (negative: back), then updates the statuses. */
    private void apply(AccountOperation operation, BigDecimal matched) {
        operation.setMatchingAmount(nullToZero(operation.getMatchingAmount()).add(matched));
        operation.setUnMatchingAmount(nullToZero(operation.getUnMatchingAmount()).subtract(matched));
        operation.setTransactionalMatchingAmount(nullToZero(operation.getTransactionalMatchingAmount()).add(matched));
        operation.setTransactionalUnMatchingAmount(nullToZero(operation.getTransactionalUnMatchingAmount()).subtract(matched));
        boolean open = operation.getUnMatchingAmount().signum() != 0;
        boolean matchedPart = operation.getMatchingAmount().signum() != 0;
        operation.setMatchingStatus(!open ? MatchingStatusEnum.L : matchedPart ? MatchingStatusEnum.P : MatchingStatusEnum.O);
        if (operation instanceof RecordedInvoice && ((RecordedInvoice) operation).getInvoice() != null) {
            Invoice invoice = ((RecordedInvoice) operation).getInvoice();
            InvoicePaymentStatusEnum status = !open ? InvoicePaymentStatusEnum.PAID
                    : matchedPart ? InvoicePaymentStatusEnum.PPAID : InvoicePaymentStatusEnum.UNPAID;
            invoiceService.checkAndUpdatePaymentStatus(invoice, invoice.getPaymentStatus(), status);
        }
    }

    /** The open amount seen from the debit side. */
    private static BigDecimal debitSideAmount(AccountOperation operation) {
        BigDecimal open = nullToZero(operation.getUnMatchingAmount());
        return operation.getTransactionCategory() == OperationCategoryEnum.CREDIT ? open.negate() : open;
    }

    private static BigDecimal nullToZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
