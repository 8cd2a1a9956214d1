// Stand-in for the platform interface org.cyberix.api.rest.IBaseRs.
package org.cyberix.api.rest;

/** Marks a REST resource interface; it declares no route of its own. */
public interface IBaseRs {
}
