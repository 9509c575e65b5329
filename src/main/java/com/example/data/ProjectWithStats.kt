/*
 * Pairs a project with its aggregate money figures and derives two progress ratios against the
 * project's target amount.
 */
package com.example.data

data class ProjectWithStats(
    val project: Project = Project(),
    val totalPledged: Double = 0.0,
    val totalPaid: Double = 0.0,
    val outstanding: Double = 0.0,
    val pledgerCount: Int = 0,
    val cashReceived: Double = 0.0,
    val transferReceived: Double = 0.0,
    val totalDisbursed: Double = 0.0,
    val disbursedCash: Double = 0.0,
    val disbursedTransfer: Double = 0.0,
    val moneyOnGround: Double = 0.0
) {
    /**
     * Paid-to-target fraction, clamped to 0..1; e.g. 750 paid against a 1000 target gives 0.75,
     * while 1500 paid still gives 1.
     */
    val progressPercentage: Float
        get() = if (project.targetAmount > 0.0) {
            (totalPaid / project.targetAmount).toFloat().coerceIn(0f, 1f)
        } else {
            // A zero or negative target yields 0 instead of dividing by it.
            0f
        }

    /**
     * Pledged-to-target fraction, clamped to 0..2 so over-pledging shows up to double; e.g. 2500
     * pledged against 1000 gives 2.
     */
    val pledgeProgressPercentage: Float
        get() = if (project.targetAmount > 0.0) {
            (totalPledged / project.targetAmount).toFloat().coerceIn(0f, 2f)
        } else {
            0f
        }
}
