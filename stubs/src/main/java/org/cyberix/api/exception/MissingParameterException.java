// Stand-in for the platform class org.cyberix.api.exception.MissingParameterException.
package org.cyberix.api.exception;

import java.util.List;

import org.cyberix.api.CyberixApiErrorCodeEnum;

/** Mandatory parameters of an API call are missing; error code MISSING_PARAMETER. */
public class MissingParameterException extends CyberixApiException {

    private static final long serialVersionUID = 1L;

    public MissingParameterException(List<String> missingParameters) {
        super("The following parameters are required or contain invalid values: " + String.join(", ", missingParameters));
        setErrorCode(CyberixApiErrorCodeEnum.MISSING_PARAMETER);
    }
}
