// Stand-in for the platform class org.cyberix.api.logging.WsRestApiInterceptor.
package org.cyberix.api.logging;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

/** Interceptor of the REST resources; lets the call through unchanged. */
public class WsRestApiInterceptor {

    @AroundInvoke
    public Object aroundInvoke(InvocationContext context) throws Exception {
        return context.proceed();
    }
}
