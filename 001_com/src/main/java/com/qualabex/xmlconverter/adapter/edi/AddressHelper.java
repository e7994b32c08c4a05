package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.meta.Address;

/**
 * Equality and display shared by the Address classes of all dialects, so that addresses of
 * different classes compare by their components.
 */
public final class AddressHelper {

    private AddressHelper() {
    }

    /**
     * @return true if both addresses have the same positions and repetitions on all three levels.
     */
    public static boolean equals(Address a, Address b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return a.getPos() == b.getPos() && a.getRep1() == b.getRep1()
                && a.getSub() == b.getSub() && a.getRep2() == b.getRep2()
                && a.getTri() == b.getTri() && a.getRep3() == b.getRep3();
    }

    /**
     * Shows the position, and the sub and tri positions when set, joined by '-'. A repetition
     * above 1 follows its level in brackets: position 3, repetition 2, sub 1 gives "3[2]-1".
     */
    public static String toString(Address a) {
        if (a == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        level(sb, a.getPos(), a.getRep1());
        if (a.getSub() > 0) {
            sb.append('-');
            level(sb, a.getSub(), a.getRep2());
            if (a.getTri() > 0) {
                sb.append('-');
                level(sb, a.getTri(), a.getRep3());
            }
        }
        return sb.toString();
    }

    private static void level(StringBuilder sb, int position, int repetition) {
        sb.append(position);
        if (repetition > 1) {
            sb.append('[').append(repetition).append(']');
        }
    }
}
