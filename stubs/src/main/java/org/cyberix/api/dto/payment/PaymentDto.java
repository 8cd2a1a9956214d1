// Stand-in for the platform class org.cyberix.api.dto.payment.PaymentDto.
package org.cyberix.api.dto.payment;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.cyberix.model.payments.PaymentMethodEnum;

import lombok.Getter;
import lombok.Setter;

/** A payment to create, as posted in JSON. */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Getter
@Setter
public class PaymentDto {

    private String type;
    private BigDecimal amount;
    private String customerAccountCode;
    private String occTemplateCode;
    private PaymentMethodEnum paymentMethod;
    private List<String> listOCCReferenceforMatching;
    private Date depositDate;
    private Date dueDate;
    private Date transactionDate;
    private String paymentOrder;
    private BigDecimal fees;
    private String comment;
}
