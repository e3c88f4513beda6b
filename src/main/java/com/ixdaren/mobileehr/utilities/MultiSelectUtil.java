package com.ixdaren.mobileehr.utilities;

import java.util.Comparator;

/**
 * Ordering of the option names shown as multi-select buttons.
 */
public final class MultiSelectUtil {

    /**
     * The catch-all options go after the real ones, whatever their spelling, in this order.
     */
    private static final String[] OPTIONS_LAST = {"other", "none"};

    private static final Comparator<String> MULTI_SELECT_STRING_COMPARATOR = new Comparator<String>() {
        @Override
        public int compare(String lhs, String rhs) {
            // Option names come straight from a comma list, so they may carry spaces and may be
            // null when a list has an empty entry.
            String left = lhs == null ? "" : lhs.trim();
            String right = rhs == null ? "" : rhs.trim();

            int leftRank = getRank(left);
            int rightRank = getRank(right);
            if (leftRank != rightRank)
                return leftRank < rightRank ? -1 : 1;

            int result = left.compareToIgnoreCase(right);
            // Names equal but for case keep a fixed order, so sorting stays deterministic.
            return result != 0 ? result : left.compareTo(right);
        }
    };

    /**
     * Alphabetical without regard to case, with "Other" and then "None" at the end. For example
     * "None,cough,Other,Fever" sorts to "cough,Fever,Other,None".
     */
    public static Comparator<String> getMultiSelectStringComparator() {
        return MULTI_SELECT_STRING_COMPARATOR;
    }

    private static int getRank(String option) {
        for (int i = 0; i < OPTIONS_LAST.length; i++) {
            if (OPTIONS_LAST[i].equalsIgnoreCase(option))
                return i + 1;
        }
        return 0;
    }
}
