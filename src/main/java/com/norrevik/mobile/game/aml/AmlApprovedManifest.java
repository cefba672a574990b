/*
 * Turns a JSON manifest into a checked list of approved native mods and answers lookups over it.
 * parse deserializes with Gson and returns empty() for the whole manifest on an unsupported
 * schema, a missing list, more than 32 entries, a duplicate id or filename within one ABI, or any
 * runtime exception, while entries that merely fail validation are dropped one by one. The
 * surviving entries are ordered by loadOrder, id, then ABI, and forAbi, find and hasFilename scan
 * that list in that order.
 */
package com.norrevik.mobile.game.aml;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class AmlApprovedManifest {
    private static final int SUPPORTED_SCHEMA = 1;
    private static final int MAX_MODS = 32;

    /**
     * Filled by Gson from the JSON field of the same name; parse accepts only the value 1.
     */
    int schemaVersion;
    /**
     * Never null on an instance returned by parse or empty, which the lookup methods rely on
     * because they iterate it without a check.
     */
    List<AmlApprovedMod> mods;

    static AmlApprovedManifest parse(String json) {
        try {
            Gson gson = new Gson();
            AmlApprovedManifest manifest = gson.fromJson(json, AmlApprovedManifest.class);
            if (manifest == null || manifest.schemaVersion != SUPPORTED_SCHEMA
                    || manifest.mods == null || manifest.mods.size() > MAX_MODS) {
                return empty();
            }

            List<AmlApprovedMod> valid = new ArrayList<>();
            Set<String> ids = new HashSet<>();
            Set<String> filenames = new HashSet<>();
            for (AmlApprovedMod mod : manifest.mods) {
                if (!isValid(mod)) {
                    continue;
                }
                // Keys pair the value with the ABI, so one mod id or filename may appear once for
                // arm64-v8a and once for armeabi-v7a, but a second entry for the same pair
                // discards the entire manifest rather than just that entry.
                String idKey = mod.id + "|" + mod.abi;
                String fileKey = mod.filename + "|" + mod.abi;
                if (!ids.add(idKey) || !filenames.add(fileKey)) {
                    return empty();
                }
                valid.add(mod);
            }
            // Because each id and ABI pair is unique at this point, this is a total order, so
            // entries with equal load orders still sort the same way on every parse.
            valid.sort(Comparator.comparingInt((AmlApprovedMod m) -> m.loadOrder)
                    .thenComparing(m -> m.id)
                    .thenComparing(m -> m.abi));
            manifest.mods = valid;
            return manifest;
        } catch (RuntimeException e) {
            // Covers Gson syntax errors and the NumberFormatException that compareApi throws when
            // a version part has too many digits for an int.
            return empty();
        }
    }

    List<AmlApprovedMod> forAbi(String abi) {
        List<AmlApprovedMod> selected = new ArrayList<>();
        for (AmlApprovedMod mod : mods) {
            if (abi.equals(mod.abi)) {
                selected.add(mod);
            }
        }
        return selected;
    }

    /**
     * Returns the first match in sorted order, or null when no entry has both this filename and
     * this ABI.
     */
    AmlApprovedMod find(String filename, String abi) {
        for (AmlApprovedMod mod : mods) {
            if (filename.equals(mod.filename) && abi.equals(mod.abi)) {
                return mod;
            }
        }
        return null;
    }

    /**
     * Matches the filename under any ABI.
     */
    boolean hasFilename(String filename) {
        for (AmlApprovedMod mod : mods) {
            if (filename.equals(mod.filename)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every field except the two booleans must pass, so a null mod, an unknown ABI, a checksum
     * that is not 64 hex digits, or a loadOrder outside 0 to 1000 causes the entry to be skipped.
     */
    private static boolean isValid(AmlApprovedMod mod) {
        return mod != null
                && safeId(mod.id)
                && notBlank(mod.displayName, 80)
                && notBlank(mod.nativeGuid, 80)
                && notBlank(mod.nativeName, 80)
                && mod.filename != null && mod.filename.matches("lib[a-z0-9_]+\\.so")
                && notBlank(mod.version, 24)
                && notBlank(mod.author, 80)
                && ("arm64-v8a".equals(mod.abi) || "armeabi-v7a".equals(mod.abi))
                && mod.sha256 != null && mod.sha256.matches("[0-9a-fA-F]{64}")
                && apiCompatible(mod.minAmlApi, mod.maxAmlApi)
                && notBlank(mod.description, 240)
                && mod.loadOrder >= 0 && mod.loadOrder <= 1000;
    }

    /**
     * The declared range must contain the running AML API, with both bounds inclusive: min at or
     * below it and max at or above it.
     */
    private static boolean apiCompatible(String minApi, String maxApi) {
        return validApi(minApi) && validApi(maxApi)
                && compareApi(minApi, AmlPolicy.AML_API) <= 0
                && compareApi(maxApi, AmlPolicy.AML_API) >= 0;
    }

    private static boolean validApi(String api) {
        return api != null && api.matches("\\d+\\.\\d+\\.\\d+");
    }

    /**
     * Compares three dot-separated parts numerically, left to right. For example, 1.10.0 against
     * 1.9.3 gives a positive result because 10 is greater than 9, where a plain string comparison
     * would give the opposite. It indexes parts 0 to 2 without a length check, which validApi
     * guarantees for the manifest values.
     */
    private static int compareApi(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < 3; i++) {
            int compare = Integer.compare(Integer.parseInt(left[i]), Integer.parseInt(right[i]));
            if (compare != 0) {
                return compare;
            }
        }
        return 0;
    }

    private static boolean safeId(String value) {
        // Allows lowercase letters, digits and hyphens, 1 to 64 characters in all, with no leading
        // hyphen.
        return value != null && value.matches("[a-z0-9][a-z0-9-]{0,63}");
    }

    /**
     * Length is measured before trimming, so surrounding spaces count toward the limit, while a
     * string of only whitespace is rejected.
     */
    private static boolean notBlank(String value, int maxLength) {
        return value != null && !value.trim().isEmpty() && value.length() <= maxLength;
    }

    /**
     * Returned on every rejection, so callers always get a usable manifest with no mods.
     */
    static AmlApprovedManifest empty() {
        AmlApprovedManifest manifest = new AmlApprovedManifest();
        manifest.schemaVersion = SUPPORTED_SCHEMA;
        manifest.mods = new ArrayList<>();
        return manifest;
    }
}
