// Stand-in for the platform class org.cyberix.api.exception.EntityDoesNotExistsException.
package org.cyberix.api.exception;

import org.cyberix.admin.exception.BusinessException;

/** No entity of that class has that id. */
public class EntityDoesNotExistsException extends BusinessException {

    private static final long serialVersionUID = 1L;

    public EntityDoesNotExistsException(Class<?> entityClass, Long id) {
        super(entityClass.getSimpleName() + " with id=" + id + " does not exist.");
    }
}
