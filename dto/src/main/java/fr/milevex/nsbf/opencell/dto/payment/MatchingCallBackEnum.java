/*
 * Two matching outcomes, each with a fixed English message returned by getMessage.
 */
package fr.milevex.nsbf.opencell.dto.payment;

public enum MatchingCallBackEnum {

    MATCHED("Operation matched successfully"),
    UNMATCHED("Operation matched with a reject operation");

    private final String message;

    MatchingCallBackEnum(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

}
