// Stand-in for the platform interface org.cyberix.model.ICustomFieldEntity.
package org.cyberix.model;

public interface ICustomFieldEntity {

    /** The first value stored for the code, or null when it is absent, blank or empty. */
    Object getCfValueAsNullIfBlankOrEmpty(String code);
}
