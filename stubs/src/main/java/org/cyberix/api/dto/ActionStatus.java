// Stand-in for the platform class org.cyberix.api.dto.ActionStatus.
package org.cyberix.api.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.cyberix.api.ApiErrorCodeEnum;
import org.cyberix.api.CyberixApiErrorCodeEnum;

/** Outcome of an API call, sent as JSON {status, errorCode, message}. */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ActionStatus {

    private ActionStatusEnum status;

    private ApiErrorCodeEnum errorCode;

    private String message;

    public ActionStatus() {
    }

    public ActionStatus(ActionStatusEnum status, String message) {
        this.status = status;
        this.message = message;
    }

    public ActionStatus(ActionStatusEnum status, CyberixApiErrorCodeEnum errorCode, String message) {
        this.status = status;
        this.errorCode = errorCode;
        this.message = message;
    }

    public ActionStatusEnum getStatus() {
        return status;
    }

    public void setStatus(ActionStatusEnum status) {
        this.status = status;
    }

    public ApiErrorCodeEnum getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ApiErrorCodeEnum errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
