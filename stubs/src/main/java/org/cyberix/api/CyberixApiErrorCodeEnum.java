// Stand-in for the platform enum org.cyberix.api.CyberixApiErrorCodeEnum.
package org.cyberix.api;

public enum CyberixApiErrorCodeEnum implements ApiErrorCodeEnum {
    BUSINESS_API_EXCEPTION,
    MISSING_PARAMETER
}
