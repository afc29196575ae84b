// Stand-in for the platform's component version: compares dotted numeric versions, ignoring any "-qualifier".
package com.torrotro.deployit.server.api.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class Version implements Comparable<Version> {

    private final String component;
    private final String version;
    // Trailing zeros are dropped so that "9.0" and "9.0.0" compare, and hash, alike.
    private final List<Integer> numbers;

    private Version(String component, String version) {
        this.component = component;
        this.version = version;
        this.numbers = parse(version);
    }

    public static Version valueOf(String component, String version) {
        return new Version(component, version);
    }

    private static List<Integer> parse(String version) {
        int dash = version.indexOf('-');
        String numeric = dash < 0 ? version : version.substring(0, dash);
        List<Integer> numbers = new ArrayList<>();
        for (String part : numeric.split("\\.")) {
            numbers.add(Integer.parseInt(part.trim()));
        }
        while (!numbers.isEmpty() && numbers.get(numbers.size() - 1) == 0) {
            numbers.remove(numbers.size() - 1);
        }
        return numbers;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public int compareTo(Version other) {
        int byComponent = component.compareTo(other.component);
        if (byComponent != 0) {
            return byComponent;
        }
        for (int i = 0; i < Math.max(numbers.size(), other.numbers.size()); i++) {
            int a = i < numbers.size() ? numbers.get(i) : 0;
            int b = i < other.numbers.size() ? other.numbers.get(i) : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(component, numbers);
    }
}
