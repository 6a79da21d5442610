/*
 * Holds a fixed, read-only set of two-letter region codes; callers test membership to decide
 * whether a country belongs to the US region.
 */
package com.samsung.android.knox.enrollment.Utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class CountryCodes {

    /**
     * Upper-case ISO 3166-1 alpha-2 codes of the Americas (Northern, Central and South America and
     * the Caribbean), which are served by the US region.
     */
    public static final Set<String> US_REGION_CODES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            // Northern America
            "BM", "CA", "GL", "PM", "US",
            // Central America
            "BZ", "CR", "GT", "HN", "MX", "NI", "PA", "SV",
            // Caribbean
            "AG", "AI", "AW", "BB", "BL", "BQ", "BS", "CU", "CW", "DM", "DO", "GD", "GP", "HT",
            "JM", "KN", "KY", "LC", "MF", "MQ", "MS", "PR", "SX", "TC", "TT", "VC", "VG", "VI",
            // South America
            "AR", "BO", "BR", "BV", "CL", "CO", "EC", "FK", "GF", "GS", "GY", "PE", "PY", "SR",
            "UY", "VE")));

    /**
     * No instances; only the static set is used. Lookups are case-sensitive, so "us" is not found
     * while "US" is, and any attempt to add to the set throws.
     */
    private CountryCodes() {
    }
}
