// Stand-in for the platform class org.cyberix.api.rest.impl.ExceptionProcessorRs.
package org.cyberix.api.rest.impl;

import org.cyberix.admin.util.ResourceBundle;

/** Maps exceptions of a REST call onto its answer; subclasses do the mapping. */
public class ExceptionProcessorRs {

    public ExceptionProcessorRs(ResourceBundle resourceMessages) {
    }
}
