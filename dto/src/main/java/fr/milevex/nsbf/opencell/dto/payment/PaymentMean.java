/*
 * Enumerates payment means, each with a French display label and the AccountOperationTypeCode used
 * to record it. MULTIPLE has no code of its own. The static helpers detect MULTIPLE in a list and
 * map a payment mean to its type code label, returning null where no code exists.
 */
package fr.milevex.nsbf.opencell.dto.payment;

import fr.milevex.nsbf.opencell.dto.accountOperation.AccountOperationTypeCode;
import fr.milevex.nsbf.opencell.util.list.ListUtil;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum PaymentMean {

    CHECK("Chèque", AccountOperationTypeCode.PAY_CHK),
    CREDIT_CARD("Carte bancaire", AccountOperationTypeCode.PAY_CRD),
    SDD("Prélèvement SEPA", AccountOperationTypeCode.PAY_DDT),
    SCT("Virement SEPA", AccountOperationTypeCode.REF_DDT),
    /**
     * The only constant with a null type code; callers reading getAccountOperationTypeCode must
     * handle null for it.
     */
    MULTIPLE("Paiements multiples", null),
    CSH("Espèces", AccountOperationTypeCode.PAY_CSH),
    VCH("Chèque mobilité", AccountOperationTypeCode.PAY_VCH);

    private static final Logger LOGGER = LoggerFactory.getLogger(PaymentMean.class);

    private final String value;

    private final AccountOperationTypeCode accountOperationTypeCode;

    PaymentMean(String value, AccountOperationTypeCode accountOperationTypeCode){
        this.value = value;
        this.accountOperationTypeCode = accountOperationTypeCode;
    }

    public String getValue() {
        return value;
    }

    public AccountOperationTypeCode getAccountOperationTypeCode() {
        return accountOperationTypeCode;
    }

    /**
     * Returns false when ListUtil reports the list has no element, skips null entries, and returns
     * true as soon as one entry is MULTIPLE. For example, [null, SDD, MULTIPLE] gives true and
     * [CHECK, CSH] gives false.
     */
    public static boolean isMultipleOperationTypeCodeByPaymentMean(List<PaymentMean> paymentMeans){
        if(!ListUtil.checkIfListHasAtLeastOneElement(paymentMeans)){
            return false;
        }

        return paymentMeans.stream()
                .filter(Objects::nonNull)
                .anyMatch(MULTIPLE::equals);
    }

    /**
     * Get operation type given payment mean
     * @param paymentMean payment mean
     * @return operation type as String
     */
    public static String getAccountOperationTypeCodeByPaymentMean(PaymentMean paymentMean) {
        // Returns null for a null mean and for MULTIPLE; otherwise the label of the mean's type
        // code, so SDD gives the label of PAY_DDT.
        AccountOperationTypeCode accountOperationTypeCode = null;
        if (paymentMean == null) {
            return null;
        }
        // Assigned before the switch, so a constant missing from the cases still returns its code
        // after the error is logged.
        accountOperationTypeCode = paymentMean.getAccountOperationTypeCode();
        // Every current constant is listed, so the default branch runs only for a constant added
        // later and not listed here.
        switch (paymentMean) {
            case CHECK:
            case CREDIT_CARD:
            case SDD:
            case SCT:
            case CSH:
            case VCH:
            case MULTIPLE:
                accountOperationTypeCode = paymentMean.getAccountOperationTypeCode();
                break;
            default:
                LOGGER.error("Not managed paymentMean: {}", paymentMean);
        }

        return accountOperationTypeCode == null? null : accountOperationTypeCode.getLabel();
    }

}
