/*
 * Pairs a message with a CustomApiErrorCodeEnum code, stored through setErrorCode for
 * ExceptionCustomProcessorRs to map.
 */
package fr.milevex.nsbf.opencell.dto.exception;

import org.cyberix.api.exception.CyberixApiException;

public class CustomException extends CyberixApiException {

    public CustomException(String message, CustomApiErrorCodeEnum customErrorCodeEnum) {
        super(message);
        this.setErrorCode(customErrorCodeEnum);
    }
}
