// Stand-in for the platform's container: container-managed transactions of session beans.
package org.cyberix.boot;

import javax.annotation.Priority;
import javax.ejb.Lock;
import javax.ejb.LockType;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.AroundInvoke;
import javax.interceptor.Interceptor;
import javax.interceptor.InvocationContext;

/**
 * Each business method runs in the thread's transaction, or in a new one (REQUIRES_NEW on the
 * method or its class suspends the current one). A call a bean makes on itself ("this") is not a
 * container call and runs as it is. A @Singleton serves one call at a time unless @Lock(READ).
 */
@Interceptor
@ContainerManaged
@Priority(Interceptor.Priority.PLATFORM_BEFORE + 100)
public class TransactionInterceptor {

    private static final ThreadLocal<Object> TARGET = new ThreadLocal<>();

    @AroundInvoke
    public Object invoke(InvocationContext context) throws Exception {
        Object target = context.getTarget();
        Object caller = TARGET.get();
        if (caller == target) {
            return context.proceed();
        }
        TARGET.set(target);
        try {
            if (!writeLocked(target.getClass())) {
                return transaction(context);
            }
            synchronized (target) {
                return transaction(context);
            }
        } finally {
            TARGET.set(caller);
        }
    }

    private static Object transaction(InvocationContext context) throws Exception {
        TransactionAttribute attribute = context.getMethod().getAnnotation(TransactionAttribute.class);
        if (attribute == null) {
            attribute = context.getMethod().getDeclaringClass().getAnnotation(TransactionAttribute.class);
        }
        boolean requiresNew = attribute != null && attribute.value() == TransactionAttributeType.REQUIRES_NEW;
        return Platform.inTransaction(requiresNew, context::proceed);
    }

    private static boolean writeLocked(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            if (c.isAnnotationPresent(Singleton.class)) {
                Lock lock = c.getAnnotation(Lock.class);
                return lock == null || lock.value() == LockType.WRITE;
            }
        }
        return false;
    }
}
