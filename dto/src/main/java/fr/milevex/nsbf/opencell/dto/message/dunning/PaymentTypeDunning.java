/*
 * Payment type, SEPA or CARD, carried by DunningStatusUpdateMessage.
 */
package fr.milevex.nsbf.opencell.dto.message.dunning;

public enum PaymentTypeDunning {
    SEPA, CARD
}
