// Stand-in for the platform class org.cyberix.admin.util.ResourceBundle (the injectable message bundle).
package org.cyberix.admin.util;

import javax.enterprise.context.ApplicationScoped;

/** Only injected and handed on by the module; it reads no message from it. */
@ApplicationScoped
public class ResourceBundle {
}
