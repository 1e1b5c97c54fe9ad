/*
 * Parses version strings and orders them by their three numeric terms. The first a.b.c triplet
 * found anywhere in the input is used.
 */
package com.meldetix.podpisuj.desktopapp.operation;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class representing a software version made of three numeric terms.
 */
public class SoftwareVersion implements Comparable<SoftwareVersion> {
	private final int term1;
    private final int term2;
    private final int term3;
    /**
     * Each term has one to five digits, so Integer.parseInt can never overflow: the largest term
     * is 99999.
     */
    public static String VERSION_NUMBER_TRIPLET_PATTERN = "[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}";

    public SoftwareVersion(String str) {
        Objects.requireNonNull(str, "Version string must not be null.");
        final Pattern pattern = Pattern.compile(VERSION_NUMBER_TRIPLET_PATTERN);
        final Matcher matcher = pattern.matcher(str);
        // find() searches rather than matching the whole string, so "app-1.12.3-beta" gives 1, 12,
        // 3. "123456.1.1" gives 23456.1.1, because no match can start at the first digit.
        if (matcher.find()) {
            final String expr = matcher.group();
            final String[] splits = expr.split("\\.");
            this.term1 = Integer.parseInt(splits[0]);
            this.term2 = Integer.parseInt(splits[1]);
            this.term3 = Integer.parseInt(splits[2]);
        }
        else {
            throw new IllegalArgumentException("Could not parse input string \"" + str + "\" as a version.");
        }
    }

    @Override
    public int compareTo(SoftwareVersion o) {
        Objects.requireNonNull(o, "Software version for comparison must not be null.");
        if (this.term1 != o.term1) {
            return Integer.compare(this.term1, o.term1);
        }
        if (this.term2 != o.term2) {
            return Integer.compare(this.term2, o.term2);
        }
        return Integer.compare(this.term3, o.term3);
    }

    @Override
    public String toString() {
        // Leading zeros are lost, so input "01.02.3" prints as 1.2.3.
        return this.term1 + "." + this.term2 + "." + this.term3;
    }
}
