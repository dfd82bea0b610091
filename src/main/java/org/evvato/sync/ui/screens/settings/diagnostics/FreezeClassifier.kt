/*
 * Sorts freeze-test outcomes into severity buckets, picks one bucket across repeated runs by vote,
 * and judges a single-connection result against a split run to reach a FreezeDiscrimination.
 * discriminate takes buckets rather than raw outcomes, so callers reduce outcomes first, for
 * example through vote, and through splitWasMeasured for the split's legs. labelOutcome turns a
 * bucket into display text.
 */
package org.evvato.sync.ui.screens.settings.diagnostics

import org.evvato.sync.network.router.FreezeOutcome

object FreezeClassifier {
    enum class TechniqueLabel(val display: String) {
        CLEAN("clean"),
        SILENT_FREEZE("silent byte-count freeze"),
        RST_MIDSTREAM("mid-stream RST inject"),
        ORIGIN_UNREACHABLE("origin unreachable (suspect our config first)"),
    }

    /**
     * Severity matters only inside vote, where it breaks ties between buckets of equal size, and
     * the higher value wins.
     */
    enum class OutcomeBucket(val severity: Int) {
        CLEAN(0),
        FAILED(1),
        TRUNCATED(2),
        FROZEN(3),
    }

    data class VoteResult(
        val outcome: FreezeOutcome,
        val bucket: OutcomeBucket,
        val agreement: Int,
        val total: Int,
    )

    fun vote(outcomes: List<FreezeOutcome>): VoteResult {
        require(outcomes.isNotEmpty()) { "vote needs at least one outcome" }
        /**
         * groupBy keeps input order inside each list, so the winner's first() is the earliest
         * matching outcome.
         */
        val byBucket = outcomes.groupBy { bucket(it) }
        /**
         * Example: Clean, Clean, Frozen, Frozen, Failed gives counts 2, 2 and 1. The tie at 2 goes
         * to FROZEN (severity 3), so the result has agreement 2 and total 5.
         */
        val winners = byBucket.maxWith(
            compareBy<Map.Entry<OutcomeBucket, List<FreezeOutcome>>>(
                { it.value.size },
                { it.key.severity },
            ),
        ).key
        val winner = byBucket.getValue(winners)
        return VoteResult(
            outcome = winner.first(),
            bucket = winners,
            agreement = winner.size,
            total = outcomes.size,
        )
    }

    fun discriminate(
        singleBucket: OutcomeBucket,
        splitBucket: OutcomeBucket,
        splitMeasured: Boolean,
    ): FreezeDiscrimination {
        // TRUNCATED counts as a freeze here, the same as FROZEN.
        val singleFroze = singleBucket == OutcomeBucket.FROZEN ||
            singleBucket == OutcomeBucket.TRUNCATED
        val singleClean = singleBucket == OutcomeBucket.CLEAN
        val splitFroze = splitBucket == OutcomeBucket.FROZEN ||
            splitBucket == OutcomeBucket.TRUNCATED
        val splitClean = splitBucket == OutcomeBucket.CLEAN
        // The first matching branch wins. Any FAILED bucket, or an unmeasured split unless both
        // sides froze, ends in INCONCLUSIVE.
        return when {
            // Only the single-connection leg froze or truncated while the
            // measured split came through clean: the reset is per 5-tuple.
            singleFroze && splitClean && splitMeasured -> FreezeDiscrimination.PER_FLOW_5TUPLE_RESETS
            // Both the single leg and the split froze or truncated.
            singleFroze && splitFroze -> FreezeDiscrimination.PER_FLOW_PERSISTS
            // A clean single leg with a frozen split matches no branch above and falls through to
            // INCONCLUSIVE.
            singleClean && splitClean && splitMeasured -> FreezeDiscrimination.NO_FREEZE
            else -> FreezeDiscrimination.INCONCLUSIVE
        }
    }

    // The split counts as measured only when it has at least one leg and
    // none of its legs ended FAILED.
    fun splitWasMeasured(legBuckets: List<OutcomeBucket>): Boolean =
        legBuckets.isNotEmpty() && legBuckets.none { it == OutcomeBucket.FAILED }

    /**
     * The when has no else, so a new bucket value must be mapped here before it compiles.
     */
    fun labelOutcome(bucket: OutcomeBucket): TechniqueLabel = when (bucket) {
        OutcomeBucket.CLEAN -> TechniqueLabel.CLEAN
        OutcomeBucket.FROZEN -> TechniqueLabel.SILENT_FREEZE
        OutcomeBucket.TRUNCATED -> TechniqueLabel.RST_MIDSTREAM
        OutcomeBucket.FAILED -> TechniqueLabel.ORIGIN_UNREACHABLE
    }

    private fun bucket(outcome: FreezeOutcome): OutcomeBucket = when (outcome) {
        is FreezeOutcome.Clean -> OutcomeBucket.CLEAN
        is FreezeOutcome.Failed -> OutcomeBucket.FAILED
        is FreezeOutcome.Truncated -> OutcomeBucket.TRUNCATED
        is FreezeOutcome.Frozen -> OutcomeBucket.FROZEN
    }
}
