// Stand-in for the platform class org.cyberix.api.BaseApi.
package org.cyberix.api;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.cyberix.api.exception.MissingParameterException;
import org.cyberix.commons.utils.ParamBeanFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Base of the API-layer services: collects missing mandatory parameters and reports them. */
public abstract class BaseApi {

    protected Logger log = LoggerFactory.getLogger(getClass().getName().split("\\$")[0]);

    @Inject
    protected ParamBeanFactory paramBeanFactory;

    protected List<String> missingParameters = new ArrayList<>();

    /** Throws MissingParameterException naming the collected parameters, if any; the list is emptied either way. */
    protected void handleMissingParameters() {
        if (missingParameters.isEmpty()) {
            return;
        }
        List<String> missing = new ArrayList<>(missingParameters);
        missingParameters.clear();
        throw new MissingParameterException(missing);
    }
}
