/*
 * Parses and compares dotted major.minor.patch versions. fromString fills at most three parts, and
 * compareTo orders by major, then minor, then patch; equals and hashCode follow that order, so
 * equal versions hash alike.
 */
package mx.org.cydemex.gaceta.utils;

import java.io.Serializable;

/**
 * A dotted version number: major.minor.patch. A missing part counts as 0.
 */
public class Version implements Comparable<Version>, Serializable {
    private static final long serialVersionUID = 1L;

    private final int _major;
    private final int _minor;
    private final int _patch;

    public Version(int major, int minor) {
        this(major, minor, 0);
    }

    public Version(int major, int minor, int patch) {
        _major = major;
        _minor = minor;
        _patch = patch;
    }

    /**
     * Reads "1", "1.7" or "32.2.0". Parts that are missing or not numbers read as 0.
     */
    public static Version fromString(String version) {
        // The zeros stand for missing parts, so "1.7" gives 1.7.0 and null gives 0.0.0.
        int[] parts = new int[3];
        if (version != null) {
            String[] tokens = version.trim().split("\\.");
            for (int i = 0; i < tokens.length && i < parts.length; i++) {
                try {
                    parts[i] = Integer.parseInt(tokens[i].trim());
                } catch (NumberFormatException e) {
                    // One bad token zeroes only its own part: "2.x.5" gives 2.0.5.
                    parts[i] = 0;
                }
            }
        }
        return new Version(parts[0], parts[1], parts[2]);
    }

    @Override
    public int compareTo(Version other) {
        if (_major != other._major) {
            // Yields only -1, 0 or 1, never a difference of the fields.
            return _major < other._major ? -1 : 1;
        }
        if (_minor != other._minor) {
            return _minor < other._minor ? -1 : 1;
        }
        if (_patch != other._patch) {
            return _patch < other._patch ? -1 : 1;
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Version)) {
            return false;
        }
        return compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode() {
        // For example, 1.2.3 gives (1*31+2)*31+3 = 1026.
        return (_major * 31 + _minor) * 31 + _patch;
    }

    @Override
    public String toString() {
        return _major + "." + _minor + "." + _patch;
    }
}
