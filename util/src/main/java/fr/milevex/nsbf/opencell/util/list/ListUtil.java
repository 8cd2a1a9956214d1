package fr.milevex.nsbf.opencell.util.list;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;

/**
 * Toolbox for list
 */
public class ListUtil {

    /**
     * Check if given collection is empty
     *
     * @param collection to check
     * @return true if collection is empty or false if not
     */
    public static boolean isEmpty(final Collection collection) {
        // A null collection counts as empty.
        return CollectionUtils.isEmpty(collection);
    }

    /**
     * Check if given collection is not empty
     *
     * @param collection to check
     * @return true if collection is not empty or false if empty
     */
    public static boolean isNotNullOrEmpty(final Collection collection) {
        return CollectionUtils.isNotEmpty(collection);
    }

    /**
     * Check if given list contain at least one element
     *
     * @param list : list to check
     * @return true if list contain one elements, false if not
     */
    public static boolean checkIfListHasAtLeastOneElement(List list) {
        // Gives the same result as isNotNullOrEmpty, but only accepts a List.
        return !Objects.isNull(list) && !list.isEmpty();
    }

    /**
     * Copy list to another list
     *
     * @param list : list to copy
     * @return list copy
     */
    public static List createList(List list) {
        // Null or empty input returns null, not an empty list. Otherwise the result is a shallow
        // copy holding the same element objects.
        List newList = null;
        if (list != null && !list.isEmpty()) {
            newList = new ArrayList<>();
            for (Object element : list) {
                newList.add(element);
            }
        }
        return newList;
    }
}
