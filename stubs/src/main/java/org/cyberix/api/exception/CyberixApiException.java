// Stand-in for the platform class org.cyberix.api.exception.CyberixApiException.
package org.cyberix.api.exception;

import org.cyberix.api.ApiErrorCodeEnum;

/** An API call refused, with the error code that decides the answer. Unchecked; not a BusinessException. */
public class CyberixApiException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private ApiErrorCodeEnum errorCode;

    public CyberixApiException(String message) {
        super(message);
    }

    public ApiErrorCodeEnum getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ApiErrorCodeEnum errorCode) {
        this.errorCode = errorCode;
    }
}
