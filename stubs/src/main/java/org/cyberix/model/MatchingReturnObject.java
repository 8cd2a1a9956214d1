// Stand-in for the platform class org.cyberix.model.MatchingReturnObject.
package org.cyberix.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MatchingReturnObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean ok;
}
