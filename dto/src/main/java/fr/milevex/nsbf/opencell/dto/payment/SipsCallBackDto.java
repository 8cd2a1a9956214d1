/*
 * Callback body reporting a payment's status by id. Jackson field annotations fix the JSON keys as
 * paymentId and sipsPaymentStatusEnum, even though the accessors are named getPaymentStatusEnum
 * and setPaymentStatusEnum. JAXB binds the fields directly.
 */
package fr.milevex.nsbf.opencell.dto.payment;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class SipsCallBackDto {

    @JsonProperty("paymentId")
    private String paymentId;

    @JsonProperty("sipsPaymentStatusEnum")
    private SipsPaymentStatusEnum sipsPaymentStatusEnum;


    /**
     * Empty constructor for deserializers that create the object first and then fill its fields.
     */
    public SipsCallBackDto(){

    }

    public SipsCallBackDto(String paymentId, SipsPaymentStatusEnum sipsPaymentStatusEnum) {
        this.paymentId = paymentId;
        this.sipsPaymentStatusEnum = sipsPaymentStatusEnum;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public SipsPaymentStatusEnum getPaymentStatusEnum() {
        return sipsPaymentStatusEnum;
    }

    public void setPaymentStatusEnum(SipsPaymentStatusEnum paymentStatusEnum) {
        this.sipsPaymentStatusEnum = paymentStatusEnum;
    }
}
