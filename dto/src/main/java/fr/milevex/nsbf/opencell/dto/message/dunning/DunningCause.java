/*
 * Classifies a dunning case into three causes and maps a payment reject reason code onto one of
 * them through fixed lists of codes.
 */
package fr.milevex.nsbf.opencell.dto.message.dunning;

import fr.milevex.nsbf.opencell.dto.sps.RejectReasonCode;

import java.util.List;
import java.util.Objects;

public enum DunningCause {
    OTHER,
    PAYER_DEATH,
    INVALID_MANDATE;

    /**
     * Immutable lists built with List.of group the reject codes by cause.
     */
    private static final List<RejectReasonCode> INVALID_MANDATE_REJECT_REASON = List.of(RejectReasonCode.NO_MANDATE,RejectReasonCode.TRANSACTION_FORBIDDEN,RejectReasonCode.CLOSED_ACCOUNT_NUMBER,RejectReasonCode.INCORRECT_ACCOUNT_NUMBER);
    private static final List<RejectReasonCode> OTHER_REJECT_REASON = List.of(RejectReasonCode.INSUFFICIENT_FUNDS,RejectReasonCode.NOT_SPECIFIED_REASON_CUSTOMER_GENERATED,RejectReasonCode.BLOCKED_ACCOUNT);
    private static final List<RejectReasonCode> END_CUSTOMER_DECEASED_REJECT_REASON = List.of(RejectReasonCode.END_CUSTOMER_DECEASED);


    /**
     * Null gives OTHER. NO_MANDATE, TRANSACTION_FORBIDDEN, CLOSED_ACCOUNT_NUMBER or
     * INCORRECT_ACCOUNT_NUMBER give INVALID_MANDATE, and END_CUSTOMER_DECEASED gives PAYER_DEATH.
     * Any other code, for example INSUFFICIENT_FUNDS, gives OTHER. The null check must come first,
     * because contains(null) on a List.of list throws NullPointerException.
     */
    public static DunningCause retrieveDunningCauseFromRejectReasonCodeEnum(RejectReasonCode rejectReasonCode){
        if(Objects.isNull(rejectReasonCode)){
            return OTHER;
        } else if (INVALID_MANDATE_REJECT_REASON.contains(rejectReasonCode)) {
            return INVALID_MANDATE;
        } else if (END_CUSTOMER_DECEASED_REJECT_REASON.contains(rejectReasonCode)) {
            return PAYER_DEATH;
        } else {
            return OTHER;
        }
    }

}
