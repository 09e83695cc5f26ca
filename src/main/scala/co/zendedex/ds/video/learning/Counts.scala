package co.zendedex.ds.video.learning

/**
 * Positive and negative example counts and feature counts.
 *
 **/
case class Counts(totalPositiveExamples: Int,
                  totalNegativeExamples: Int,
                  positiveFeatureCounts: Map[(Int, Int), Int],
                  negativeFeatureCounts: Map[(Int, Int), Int])
