// Stand-in for the platform class org.cyberix.service.billing.impl.ServiceSingleton.
package org.cyberix.service.billing.impl;

import javax.ejb.Singleton;

/** The platform's singleton service; the module only injects it. */
@Singleton
public class ServiceSingleton {
}
