package au.com.tellara.mxh.model;

import java.util.Arrays;
import java.util.stream.Collectors;

/** A dotted Maximo release such as {@code 7.6.1.2} or {@code 9.2}, ordered numerically part by part. */
public final class MaxVersion implements Comparable<MaxVersion> {
    private final int[] parts;

    private MaxVersion(int[] parts) { this.parts = parts; }

    /** Throws IllegalArgumentException on anything but dot-separated numbers. */
    public static MaxVersion parse(String s) {
        if (s == null || !s.trim().matches("\\d+(\\.\\d+)*"))
            throw new IllegalArgumentException("not a Maximo version: " + s);
        return new MaxVersion(Arrays.stream(s.trim().split("\\.")).mapToInt(Integer::parseInt).toArray());
    }

    public int[] parts() { return parts.clone(); }

    /** True when this is at or after {@code since} and at or before {@code until}; a null bound is open. */
    public boolean within(String since, String until) {
        return (since == null || compareTo(parse(since)) >= 0) && (until == null || compareTo(parse(until)) <= 0);
    }

    public boolean before(String other) { return compareTo(parse(other)) < 0; }

    /** Part by part; where one is a prefix of the other, the shorter comes first (9.2 before 9.2.0). */
    @Override public int compareTo(MaxVersion o) {
        for (int i = 0; i < Math.min(parts.length, o.parts.length); i++)
            if (parts[i] != o.parts[i]) return Integer.compare(parts[i], o.parts[i]);
        return Integer.compare(parts.length, o.parts.length);
    }

    @Override public boolean equals(Object o) { return o instanceof MaxVersion v && Arrays.equals(parts, v.parts); }
    @Override public int hashCode() { return Arrays.hashCode(parts); }
    @Override public String toString() { return Arrays.stream(parts).mapToObj(Integer::toString).collect(Collectors.joining(".")); }
}
