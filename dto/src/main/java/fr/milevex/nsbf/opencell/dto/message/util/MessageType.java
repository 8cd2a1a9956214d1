package fr.milevex.nsbf.opencell.dto.message.util;

/**
 * Type of a message. getValue() is sent as the JMS type, and consumers route on it.
 */
public enum MessageType {

    BILL_CREATED("BILL_CREATED"),
    BILL_STATUS_UPDATED("BILL_STATUS_UPDATED"),
    DUNNING_STATUS_CHANGED("DUNNING_STATUS_CHANGED"),
    NOTIFY_USER("NOTIFY_USER"),
    PAYMENT_ORDER_REJECTED("PAYMENT_ORDER_REJECTED");

    private final String value;

    MessageType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
