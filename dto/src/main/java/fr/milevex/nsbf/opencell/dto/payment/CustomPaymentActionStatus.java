/*
 * ActionStatus response that also carries a paymentId. JAXB binds it through its fields and can
 * use it as a root element. Each constructor forwards to the matching ActionStatus constructor;
 * paymentId is set afterwards through its setter.
 */
package fr.milevex.nsbf.opencell.dto.payment;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.cyberix.api.CyberixApiErrorCodeEnum;
import org.cyberix.api.dto.ActionStatus;
import org.cyberix.api.dto.ActionStatusEnum;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CustomPaymentActionStatus extends ActionStatus {

    private String paymentId;

    /**
     * No-argument constructor, which JAXB needs to build the object when unmarshalling.
     */
    public CustomPaymentActionStatus() {
        super();
    }

    public CustomPaymentActionStatus(ActionStatusEnum status, String message) {
        super(status,message);
    }

    public CustomPaymentActionStatus(ActionStatusEnum status, CyberixApiErrorCodeEnum errorCode, String message) {
        super(status, errorCode, message);
    }

    public String getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }
}
