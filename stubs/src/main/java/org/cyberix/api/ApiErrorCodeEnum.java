// Stand-in for the platform interface org.cyberix.api.ApiErrorCodeEnum.
package org.cyberix.api;

/** An API error code; implemented by enums, whose name is the code. */
public interface ApiErrorCodeEnum {
}
