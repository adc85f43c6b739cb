package kz.gov.quaberex.knca.applet.utils;

import java.util.Comparator;

/**
 * Orders objects by their text in natural order: runs of digits compare by value, everything else
 * character by character. For example "2.5.4.3" comes before "2.5.4.10", and "a9" before "a10".
 * Null is compared as the text "null".
 */
public class NaturalOrderComparator implements Comparator<Object> {

    @Override
    public int compare(Object o1, Object o2) {
        String a = String.valueOf(o1);
        String b = String.valueOf(o2);
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            char ca = a.charAt(i);
            char cb = b.charAt(j);
            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                int endA = digitRunEnd(a, i);
                int endB = digitRunEnd(b, j);
                // Leading zeros do not change the value; the longer remaining run is the larger
                // number, equal lengths compare digit by digit.
                int startA = skipZeros(a, i, endA);
                int startB = skipZeros(b, j, endB);
                int lenA = endA - startA;
                int lenB = endB - startB;
                if (lenA != lenB) {
                    return lenA < lenB ? -1 : 1;
                }
                for (int k = 0; k < lenA; k++) {
                    int d = Character.digit(a.charAt(startA + k), 10) - Character.digit(b.charAt(startB + k), 10);
                    if (d != 0) {
                        return d < 0 ? -1 : 1;
                    }
                }
                // Same value: fewer leading zeros first, so that "1" and "01" are not equal.
                int zeros = (startA - i) - (startB - j);
                if (zeros != 0) {
                    return zeros < 0 ? -1 : 1;
                }
                i = endA;
                j = endB;
            } else {
                if (ca != cb) {
                    return ca < cb ? -1 : 1;
                }
                i++;
                j++;
            }
        }
        return Integer.compare(a.length() - i, b.length() - j);
    }

    private static int digitRunEnd(String s, int from) {
        int end = from;
        while (end < s.length() && Character.isDigit(s.charAt(end))) {
            end++;
        }
        return end;
    }

    private static int skipZeros(String s, int from, int end) {
        int start = from;
        while (start < end - 1 && s.charAt(start) == '0') {
            start++;
        }
        return start;
    }
}
