// Stand-in for the platform class org.cyberix.commons.utils.ParamBeanFactory.
package org.cyberix.commons.utils;

import javax.enterprise.context.ApplicationScoped;

/** Gives the configuration (see ParamBean). */
@ApplicationScoped
public class ParamBeanFactory {

    public ParamBean getInstance() {
        return ParamBean.appScope();
    }

    public static ParamBean getAppScopeInstance() {
        return ParamBean.appScope();
    }
}
