// Stand-in for the platform class org.cyberix.admin.util.CollectionUtil.
package org.cyberix.admin.util;

import java.util.Collection;

public final class CollectionUtil {

    private CollectionUtil() {
    }

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
