// Stand-in for the platform class org.cyberix.api.rest.impl.BaseRs.
package org.cyberix.api.rest.impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Base of the REST resource implementations. */
public abstract class BaseRs {

    protected Logger log = LoggerFactory.getLogger(getClass().getName().split("\\$")[0]);
}
