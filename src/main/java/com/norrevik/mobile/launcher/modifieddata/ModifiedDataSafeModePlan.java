/*
 * Describes, as fixed data, four strategies for running the game against original files, rating
 * each by implementation cost, storage cost and main risk. VERIFIED_BACKUP_SWAP is named as
 * preferred and executionEnabled is fixed at false.
 */
package com.norrevik.mobile.launcher.modifieddata;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ModifiedDataSafeModePlan {
    public enum Strategy {
        TEMPORARY_RESTORE,
        FILE_OVERLAY,
        ORIGINAL_AND_MODIFIED_PROFILES,
        VERIFIED_BACKUP_SWAP
    }

    public static final class StrategyAssessment {
        public final Strategy strategy;
        /**
         * Costs are free-text ratings, here "low", "medium" or "high", not numbers.
         */
        public final String implementationCost;
        public final String storageCost;
        public final String primaryRisk;
        StrategyAssessment(Strategy strategy, String implementationCost, String storageCost, String primaryRisk) {
            this.strategy = strategy;
            this.implementationCost = implementationCost;
            this.storageCost = storageCost;
            this.primaryRisk = primaryRisk;
        }
    }

    public final Strategy preferred = Strategy.VERIFIED_BACKUP_SWAP;
    public final boolean executionEnabled = false;
    /**
     * One assessment per strategy in enum order; wrapping Arrays.asList in unmodifiableList keeps
     * callers from replacing or adding entries.
     */
    public final List<StrategyAssessment> assessments = Collections.unmodifiableList(Arrays.asList(
            new StrategyAssessment(Strategy.TEMPORARY_RESTORE, "low", "low", "destructive window and double I/O"),
            new StrategyAssessment(Strategy.FILE_OVERLAY, "high", "low", "requires native path interception"),
            new StrategyAssessment(Strategy.ORIGINAL_AND_MODIFIED_PROFILES, "medium", "high", "nearly doubles game storage"),
            new StrategyAssessment(Strategy.VERIFIED_BACKUP_SWAP, "medium", "medium", "requires journaled crash recovery")));

    public ModifiedDataSafeModePlan() {}
}
