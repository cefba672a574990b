/*
 * Moves mod files between a source root and a destination root under AmlPolicy checks, and lists
 * the file names found in an approved and a disabled directory. move refuses unless both names
 * pass the filename check and match, each file is a canonical child of its root, the source passes
 * the regular-candidate check and the destination does not exist. It then tries an atomic move.
 * listNames merges both directories' names without duplicates and returns them sorted.
 */
package com.norrevik.mobile.game.aml;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class AmlModFileOperations {
    private AmlModFileOperations() {}

    static void move(File sourceRoot, File source, File destinationRoot, File destination)
            throws IOException {
        if (!AmlPolicy.hasSafeFilename(source) || !AmlPolicy.hasSafeFilename(destination)
                || !source.getName().equals(destination.getName())
                || !AmlPolicy.isCanonicalChild(sourceRoot, source)
                || !AmlPolicy.isCanonicalChild(destinationRoot, destination)
                || !AmlPolicy.isRegularCandidate(source)
                || destination.exists()) {
            throw new IOException("Movimento de mod rejeitado pela pol\u00edtica de seguran\u00e7a.");
        }
        try {
            Files.move(source.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException atomic) {
            Files.move(source.toPath(), destination.toPath());
        }
    }

    static List<String> listNames(File approvedRoot, File disabledRoot) {
        Set<String> names = new LinkedHashSet<>();
        collect(approvedRoot, names);
        collect(disabledRoot, names);
        // The set drops duplicates, so a name present in both directories appears once before
        // sorting.
        List<String> ordered = new ArrayList<>(names);
        Collections.sort(ordered);
        return ordered;
    }

    private static void collect(File root, Set<String> names) {
        File[] files = root.listFiles();
        // listFiles returns null for a missing or unreadable root, which then contributes no
        // names.
        if (files == null) return;
        for (File file : files) names.add(file.getName());
    }
}
