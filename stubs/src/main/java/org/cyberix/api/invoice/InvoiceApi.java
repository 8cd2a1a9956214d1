// Stand-in for the platform class org.cyberix.api.invoice.InvoiceApi.
package org.cyberix.api.invoice;

import java.math.BigDecimal;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.api.exception.EntityDoesNotExistsException;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceStatusEnum;
import org.cyberix.model.payments.CustomerAccount;
import org.cyberix.model.payments.MatchingStatusEnum;
import org.cyberix.model.payments.OperationCategoryEnum;
import org.cyberix.model.payments.RecordedInvoice;
import org.cyberix.service.billing.impl.InvoiceService;
import org.cyberix.service.payments.impl.AccountOperationService;

/** API-layer operations on invoices. */
@Stateless
public class InvoiceApi {

    /** Invoice type code of a credit note. */
    private static final String CREDIT_NOTE_TYPE = "AVOIR";

    @Inject
    private InvoiceService invoiceService;

    @Inject
    private AccountOperationService accountOperationService;

    /**
     * Validates the invoice: status VALIDATED and, when createRecordedInvoice is set and it has
     * none yet, its recorded invoice (reference = invoice number, open for its whole amount).
     * A credit note (type AVOIR) is recorded as INV_CRN, a CREDIT of the absolute amounts; any
     * other invoice as INV_STD, a DEBIT of its amounts. refresh reads the invoice again first.
     */
    public void validateInvoice(Long invoiceId, boolean createRecordedInvoice, boolean refresh) {
        Invoice invoice = invoiceService.findById(invoiceId, refresh);
        if (invoice == null) {
            throw new EntityDoesNotExistsException(Invoice.class, invoiceId);
        }
        invoiceService.updateStatus(invoiceId, InvoiceStatusEnum.VALIDATED);
        if (createRecordedInvoice && invoice.getRecordedInvoice() == null) {
            invoice.setRecordedInvoice(recordedInvoice(invoice));
        }
        invoiceService.update(invoice);
    }

    private RecordedInvoice recordedInvoice(Invoice invoice) {
        boolean creditNote = invoice.getInvoiceType() != null && CREDIT_NOTE_TYPE.equals(invoice.getInvoiceType().getCode());
        BigDecimal amount = zeroIfNull(invoice.getAmountWithTax());
        BigDecimal sign = creditNote && amount.signum() < 0 ? BigDecimal.ONE.negate() : BigDecimal.ONE;
        amount = amount.multiply(sign);
        BigDecimal tax = zeroIfNull(invoice.getAmountTax()).multiply(sign);
        BigDecimal withoutTax = zeroIfNull(invoice.getAmountWithoutTax()).multiply(sign);
        CustomerAccount customerAccount = invoice.getBillingAccount() == null ? null : invoice.getBillingAccount().getCustomerAccount();

        RecordedInvoice recordedInvoice = new RecordedInvoice();
        recordedInvoice.setInvoice(invoice);
        recordedInvoice.setCode(creditNote ? "INV_CRN" : "INV_STD");
        recordedInvoice.setTransactionCategory(creditNote ? OperationCategoryEnum.CREDIT : OperationCategoryEnum.DEBIT);
        recordedInvoice.setReference(invoice.getInvoiceNumber());
        recordedInvoice.setInvoiceDate(invoice.getInvoiceDate());
        recordedInvoice.setTransactionDate(invoice.getInvoiceDate());
        recordedInvoice.setDueDate(invoice.getDueDate());
        recordedInvoice.setCustomerAccount(customerAccount);
        recordedInvoice.setAmount(amount);
        recordedInvoice.setTaxAmount(tax);
        recordedInvoice.setAmountWithoutTax(withoutTax);
        recordedInvoice.setMatchingAmount(BigDecimal.ZERO);
        recordedInvoice.setUnMatchingAmount(amount);
        recordedInvoice.setMatchingStatus(MatchingStatusEnum.O);
        recordedInvoice.setTransactionalAmount(amount);
        recordedInvoice.setTransactionalTaxAmount(tax);
        recordedInvoice.setTransactionalAmountWithoutTax(withoutTax);
        recordedInvoice.setTransactionalMatchingAmount(BigDecimal.ZERO);
        recordedInvoice.setTransactionalUnMatchingAmount(amount);
        recordedInvoice.setTransactionalCurrency(customerAccount == null ? null : customerAccount.getTradingCurrency());
        accountOperationService.create(recordedInvoice);
        return recordedInvoice;
    }

    private static BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
