/*
 * Parses version text into a list of numbers and an optional pre-release string, and orders
 * versions. parse() rejects malformed text and drops trailing zeros. compareTo() compares the
 * numbers position by position, padding the shorter list with zeros, and then ranks a release
 * above any pre-release. Two pre-releases are compared one dot-separated part at a time.
 */
package dev.tc4.updater;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dotted numbers with an optional "-prerelease" suffix. Trailing zeros are dropped, so 1.2 equals
 * 1.2.0. A pre-release (testing version) sorts below its release.
 */
public record Version(List<Integer> numbers, String prerelease) implements Comparable<Version> {
    private static final Pattern FORMAT = Pattern.compile("(\\d+(?:\\.\\d+)*)(?:-([0-9A-Za-z.-]+))?");

    /** Throws IllegalArgumentException for anything but dotted numbers with an optional suffix. */
    public static Version parse(String text) {
        // Null becomes an empty string, which fails the pattern and so gives the same
        // IllegalArgumentException.
        Matcher matcher = FORMAT.matcher(text == null ? "" : text.strip());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid version: " + text);
        }
        List<Integer> numbers = new ArrayList<>();
        for (String part : matcher.group(1).split("\\.")) {
            // A part too large for int throws NumberFormatException, which is itself an
            // IllegalArgumentException.
            numbers.add(Integer.parseInt(part));
        }
        // Keeps at least one number, so "0.0" becomes [0] and "1.2.0" becomes [1, 2].
        while (numbers.size() > 1 && numbers.get(numbers.size() - 1) == 0) {
            numbers.remove(numbers.size() - 1);
        }
        return new Version(List.copyOf(numbers), matcher.group(2));
    }

    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < Math.max(numbers.size(), other.numbers.size()); i++) {
            int result = Integer.compare(i < numbers.size() ? numbers.get(i) : 0,
                    i < other.numbers.size() ? other.numbers.get(i) : 0);
            if (result != 0) {
                return result;
            }
        }
        if (prerelease == null || other.prerelease == null) {
            return prerelease == null ? (other.prerelease == null ? 0 : 1) : -1;
        }
        String[] left = prerelease.split("\\."), right = other.prerelease.split("\\.");
        for (int i = 0; i < Math.min(left.length, right.length); i++) {
            // Parts of up to nine digits always fit an int and compare as numbers, so beta.2 sorts
            // below beta.10. Other parts compare as strings, so beta sorts below rc.
            int result = left[i].matches("\\d{1,9}") && right[i].matches("\\d{1,9}")
                    ? Integer.compare(Integer.parseInt(left[i]), Integer.parseInt(right[i]))
                    : left[i].compareTo(right[i]);
            if (result != 0) {
                return result;
            }
        }
        // When one part list is a prefix of the other, the shorter one sorts lower: 1.0-a is below
        // 1.0-a.1.
        return Integer.compare(left.length, right.length);
    }
}
