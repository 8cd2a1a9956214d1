/*
 * Validation guards for invoice payment, refund and unmatching operations on recorded invoices.
 * Most methods throw a CustomException whose CustomApiErrorCodeEnum value identifies the failed
 * rule; callers run whichever checks they need, in any order. Two methods return the comparison
 * result instead, and the prefix check throws BusinessException. The only state the checks use is
 * two injected services: OperationScriptService finds open card payments and DunningService
 * reports dunning. Most checks dereference the recorded invoice and its invoice without a null
 * test, so callers must first run checkInvoiceExist or a similar check.
 */
package fr.milevex.nsbf.opencell.service.payment;

import fr.milevex.nsbf.opencell.dto.accountOperation.AccountOperationTypeCode;
import fr.milevex.nsbf.opencell.dto.exception.CustomApiErrorCodeEnum;
import fr.milevex.nsbf.opencell.dto.exception.CustomException;
import fr.milevex.nsbf.opencell.service.billing.DunningService;
import fr.milevex.nsbf.opencell.service.billing.OperationScriptService;
import fr.milevex.nsbf.opencell.service.util.InvoiceDataUtil;
import fr.milevex.nsbf.opencell.util.billing.InvoiceUtil;
import fr.milevex.nsbf.opencell.util.date.DateUtil;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoicePaymentStatusEnum;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.SubscriptionStatusEnum;
import org.cyberix.model.payments.AccountOperation;
import org.cyberix.model.payments.MatchingStatusEnum;
import org.cyberix.model.payments.RecordedInvoice;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class PaymentControlService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PaymentControlService.class);
    private static final String PREFIX_OC = "OC";
    private static final String INVOICE_AMOUNT_DIFFERENT = "The Invoice amount is different from check amount";

    @Inject
    private OperationScriptService operationScriptService;

    @Inject
    private DunningService dunningService;

    /**
     * The caller supplies the error text, and only a null invoice fails.
     */
    public void checkInvoiceExist(RecordedInvoice recordedInvoice, String message) {
        if (recordedInvoice == null) {
            throw new CustomException(message, CustomApiErrorCodeEnum.INVOICE_NOT_EXIST);
        }
    }

    public void checkNavigoConnectId(RecordedInvoice recordedInvoice, String navigoConnectId) {
        Invoice invoice = recordedInvoice.getInvoice();
        // A null navigoConnectId throws NullPointerException, not the BAD_CUSTOMER exception; the
        // comparison is exact and case-sensitive.
        if (!navigoConnectId.equals(InvoiceDataUtil.getUserReferencePayer(invoice))) {
            throw new CustomException("The client does not exist", CustomApiErrorCodeEnum.BAD_CUSTOMER);
        }
    }

    public void checkIfUniquePayerAndPayerExist(int recordedInvoicesSize, int existingAndUniqueAccount) {

        // check if payer exist
        if (existingAndUniqueAccount == 0) {
            throw new CustomException("The client does not exist", CustomApiErrorCodeEnum.BAD_CUSTOMER);
        }

        // check if all recorded invoices have the same account billing linked to existingAndUniqueAccount
        if (existingAndUniqueAccount < recordedInvoicesSize) {
            throw new CustomException("The invoices are not linked to a single payer", CustomApiErrorCodeEnum.NOT_SINGLE_PAYER);
        }

    }

    public void checkCustomerAccountCode(RecordedInvoice recordedInvoice, String customerAccountCode) {

        String customerAccountCodeFromRecordedInvoice = recordedInvoice.getCustomerAccount().getCode();

        // Exact string equality; the error message names both the given code and the invoice's
        // code.
        if (!customerAccountCodeFromRecordedInvoice.equals(customerAccountCode)) {
            String message = "The customer account " + customerAccountCode + " is not the customer account associated to the invoice. "
                    + "It's the following account: " + customerAccountCodeFromRecordedInvoice;
            throw new CustomException(message, CustomApiErrorCodeEnum.BAD_CUSTOMER);
        }

    }

    /**
     * Same comparison as checkNavigoConnectId, but the result is returned so that the caller
     * decides what to do.
     */
    public boolean checkNavigoConnectIdEqualInvoiceAccount(RecordedInvoice recordedInvoice, String navigoConnectId) {
        Invoice invoice = recordedInvoice.getInvoice();
        return navigoConnectId.equals(InvoiceDataUtil.getUserReferencePayer(invoice));
    }

    public void checkInvoiceStatusForCheckPaymentOrRefund(RecordedInvoice recordedInvoice) {
        Invoice invoice = recordedInvoice.getInvoice();
        // Any payment status other than UNPAID, as judged by InvoiceUtil, rejects the operation.
        if (!InvoiceUtil.checkInvoicePaymentStatus(invoice, InvoicePaymentStatusEnum.UNPAID)) {
            throw new CustomException("Invoice status does not allow this operation", CustomApiErrorCodeEnum.INVOICE_NOT_UNPAID);
        }
    }

    public void controlCheckAmountIsNotOverTotalAmount(BigDecimal totalAmount, BigDecimal checkAmount) {

        LOGGER.info("check amount {}, invoice amount {}", checkAmount, totalAmount);

        // compareTo ignores scale, so a total of 100.00 with a check of 100.0 passes, while a
        // check of 100.01 fails. An equal amount is allowed.
        if (totalAmount.compareTo(checkAmount) == -1) {
            throw new CustomException("The check amount is greater than the invoices amount", CustomApiErrorCodeEnum.CHECK_AMOUNT_IS_OVER);
        }

    }

    public void checkEffectiveDate(Date effectiveDate) {

        // Compared with the current instant, including the time of day, using DateUtil's rule for
        // "over".
        Date currentDate = Date.from(Instant.now());
        if (DateUtil.checkIfDate1IsOverDate2(effectiveDate, currentDate)) {
            throw new CustomException("The effective date must be less or equal to today's date", CustomApiErrorCodeEnum.PAYMENT_DATE_IS_OVER);
        }

    }

    public void checkOpenPayment(RecordedInvoice recordedInvoice) {
        String invoiceNumber = recordedInvoice.getInvoice().getInvoiceNumber();
        // Any open card payment on the invoice number blocks the operation; a non-empty list is
        // enough.
        if (!operationScriptService.getOpenPaymentByCard(invoiceNumber).isEmpty()) {
            throw new CustomException("A payment by credit card is already in progress", CustomApiErrorCodeEnum.WAITING_PAYMENT);
        }
    }

    /**
     * check subscription status
     *
     * @param recordedInvoice recorded invoice for which we check the subscription status
     */
    public void checkSubscriptionStatus(RecordedInvoice recordedInvoice) {
        Subscription subscription = InvoiceDataUtil.getSubscription(recordedInvoice.getInvoice().getBillingAccount());
        // The subscription found for the invoice's billing account must be ACTIVE; any other
        // status fails.
        if (!InvoiceDataUtil.checkSubscriptionStatus(subscription, SubscriptionStatusEnum.ACTIVE)) {
            throw new CustomException("Contract status doesn't allow this operation", CustomApiErrorCodeEnum.TERMINATED_SUBSCRIPTION);
        }
    }

    /**
     * check if invoice is in dunning
     *
     * @param recordedInvoice recorded invoice for which we check the dunning state
     */
    public void checkInvoiceIsInDunning(RecordedInvoice recordedInvoice) {
        // The opposite of the other status checks: the operation is allowed only while the invoice
        // is in dunning.
        if (!dunningService.invoiceIsInDunning(recordedInvoice.getInvoice())) {
            throw new CustomException("Invoice status does not allow this operation", CustomApiErrorCodeEnum.INVOICE_NOT_IN_DUNNING);
        }
    }

    public void verifyNoPartialMatchingForRefundByCheck(BigDecimal amount, RecordedInvoice recordedInvoice) throws BusinessException {
        // abs() lets a negative credit-note total match a positive refund: -50.00 against 50.00
        // passes, because compareTo ignores scale. Any partial amount fails.
        if (recordedInvoice.getInvoice().getAmountWithTax().abs().compareTo(amount) != 0) {
            throw new CustomException(INVOICE_AMOUNT_DIFFERENT, CustomApiErrorCodeEnum.CHECK_AMOUNT_IS_NOT_EQUAL);
        }
    }

    public void verifyCardPaymentIsEqualUnMatchingAmount(RecordedInvoice recordedInvoice, BigDecimal cardAmount) {
        // Compares with the recorded invoice's own amount, not the invoice's amount with tax, and
        // without abs(). The amount must be equal exactly, though scale is ignored.
        if (recordedInvoice.getAmount().compareTo(cardAmount) != 0) {
            throw new CustomException("The card amount is different of ".concat(recordedInvoice.getAmount() + "").concat(" (the invoice amount)"),
                    CustomApiErrorCodeEnum.CARD_AMOUNT_IS_NOT_EQUAL);
        }
    }

    public void verifyPrefixCardPaymentId(String prefix) {
        // Only the exact, case-sensitive string "OC" passes. The failure is a BusinessException,
        // so it carries no API error code.
        if (!prefix.equals(PREFIX_OC)) {
            throw new BusinessException("The prefix is invalid. It is OC instead of ".concat(prefix));
        }
    }

    public void verifyCreditNoteInvoice(RecordedInvoice recordedInvoice) {
        // The account operation code must equal the INV_CRN name, meaning the recorded invoice is
        // a credit note.
        if (!recordedInvoice.getCode().equals(AccountOperationTypeCode.INV_CRN.name())) {
            throw new CustomException("Invoice type does not allow this operation", CustomApiErrorCodeEnum.INVOICE_NOT_CREDIT_NOTE);
        }

    }

    /**
     * @param invoicesToUnmatched the list of invoices linked with a matched financial account operation
     */
    public void checkMatchingWithPaidOrPartiallyPaidInvoice(List<Invoice> invoicesToUnmatched) {
        // An empty list means no matched paid or partially paid invoice was found; a null list
        // throws NullPointerException instead.
        if (invoicesToUnmatched.isEmpty()) {
            throw new CustomException("The Invoice is not paid or partially paid", CustomApiErrorCodeEnum.INVOICE_NOT_PAID_OR_PARTIALLY_PAID);
        }
    }

    /**
     * Checks if the matching to invalidate is a check operation
     * Throws a custom exception if the financial account operation is null or its code doesn't match with a check operation
     *
     * @param accountOperation the account operation for which we wish to check
     */
    public void checkIfCheckOperationExist(AccountOperation accountOperation) {
        // The null test comes first, so a null operation fails with CHECK_OPERATION_NOT_EXIST
        // instead of a NullPointerException. Only the PAY_CHK and REF_CHK codes pass.
        if (accountOperation == null
                || !(checkAccountOperationCode(accountOperation, AccountOperationTypeCode.PAY_CHK)
                || checkAccountOperationCode(accountOperation, AccountOperationTypeCode.REF_CHK))) {
            throw new CustomException("The operation does not exist", CustomApiErrorCodeEnum.CHECK_OPERATION_NOT_EXIST);
        }
    }

    private boolean checkAccountOperationCode(AccountOperation accountOperation, AccountOperationTypeCode accountOperationTypeCode) {
        return accountOperation.getCode().equals(accountOperationTypeCode.name());
    }


    /**
     * Check if the invoice corresponding to the recorded invoice can be matched
     * For that the invoice must not be abandoned and its matching status must be open or partially matched
     *
     * @param recordedInvoice to be matched
     * @return true if the invoice is matchable
     */
    public boolean isMatchable(RecordedInvoice recordedInvoice) {
        // Null recorded invoices and null invoices are screened inside the condition, so they lead
        // to the exception, not a NullPointerException. The method therefore either returns true
        // or throws; it never returns false.
        boolean isMatchable = false;
        // check invoice status not abandoned and matching status open or partial
        if (recordedInvoice != null && recordedInvoice.getInvoice() != null && recordedInvoice.getInvoice().getPaymentStatus() != InvoicePaymentStatusEnum.ABANDONED
                && (recordedInvoice.getMatchingStatus() == MatchingStatusEnum.O || recordedInvoice.getMatchingStatus() == MatchingStatusEnum.P)) {
            isMatchable = true;
        }
        if (!isMatchable) {
            throw new CustomException("Invoice can't be matched", CustomApiErrorCodeEnum.INVOICE_CAN_NOT_BE_MATCHED);
        }

        return isMatchable;
    }
}
