/*
 * Turns scored predictions into a table of thresholds and CRs. The positives are ranked by
 * probability, and each one becomes a split point that counts the positive and negative examples
 * above and below it. A few of these points are picked at even intervals of positive count. The
 * share of positives between each pair of neighbouring picked thresholds becomes a CR. The table
 * can be written to and read back from tab-separated lines.
 */
package co.zendedex.ds.video.learning

import co.zendedex.ds.video.learning.Data._
import co.zendedex.ds.video.learning.deserialization._
import co.zendedex.ds.video.utils.zip

import scalaz._
import Scalaz._

object thresholds {

  case class ThresholdsAndCRs(thresholds: List[Double], crs: List[Double]) {

    /**
     * Writes two tab-separated lines, each starting with its key, which deserializeIO later looks
     * up by key.
     */
    def serializeIO = zip.write("thresholds")(
      s"thresholds\t${thresholds.mkString("\t")}",
      s"crs\t${crs.mkString("\t")}"
    )

    def mapCRs(f: Double => Double) = ThresholdsAndCRs(thresholds, crs.map(f))
    def mapThresholds(f: Double => Double) = ThresholdsAndCRs(thresholds.map(f), crs)

  }

  object ThresholdsAndCRs {
    def deserializeIO = zip.readLinesE[ThresholdsAndCRs]("thresholds"){lines =>
      // Each line is parsed into a name and its doubles. If either key is missing, the result is a
      // failure carrying NoSuchElementException. When a name appears twice, toMap keeps the later
      // line.
      lines.toList.traverse[ParseResult, (String, List[Double])](parseListOfDoublesPropertyLine).map(_.toMap).flatMap{props =>
        optionToResult(
          props.get("thresholds").flatMap(t => props.get("crs").map(c => new ThresholdsAndCRs(t, c))),
          new NoSuchElementException("Failed reading threshold and crs"))
      }
    }
  }

  def computeThresholdsAndCRs(predictions: Seq[ProbabilityAndClass]): ThresholdsAndCRs = {
    splitsToBuckets(sampleSplitsUniformly(computeSplitPoints(predictions)))
  }

  /**
   * The split's own positive example is counted above it.
   */
  private[learning] case class SplitPoint(threshold: Double,
                                          abovePositive: Int,
                                          aboveNegative: Int,
                                          belowPositive: Int,
                                          belowNegative: Int)

  private[learning] def computeSplitPoints(predictions: Seq[ProbabilityAndClass]): IndexedSeq[SplitPoint] = {
    val totalPositive = predictions.count(_.isPositive)
    val totalNegative = predictions.count(!_.isPositive)
    // Sorts by descending probability; on ties negatives come first, since false sorts before
    // true, so a positive counts the negatives with the same score as above it.
    val sortedPredictions = predictions.sortBy{pac => (-pac.probability, pac.isPositive)}
    val splits = sortedPredictions.
      zipWithIndex.// attach index
      filter(_._1.isPositive). // filter only positive
      map(t => (t._1.probability, t._2)).
      zipWithIndex.
      map{case ((prob, totalAbove), positiveAbove) =>
        // For sorted N0.9, P0.9, P0.8, the first positive has index 1 and no positives before it.
        // That gives above 1 positive and 1 negative, and below 1 positive and 0 negatives.
        SplitPoint(prob, positiveAbove+1, totalAbove - positiveAbove,
          totalPositive-1 - positiveAbove, totalNegative - (totalAbove - positiveAbove))
      }
    splits.toIndexedSeq
  }

  /**
   * It turns out that we have many splits with the same threshold.
   * We want to merge between those splits
   */
  private[learning] def mergeSimilarSplitPoints(splits: Seq[SplitPoint]): IndexedSeq[SplitPoint] = {
    // Equal thresholds must be adjacent in the input. Each merged duplicate moves one positive
    // from below to above on the first point of its run and leaves the negative counts unchanged.
    splits.foldLeft[List[SplitPoint]](List()){case (acc, sp) =>
      if (acc.nonEmpty && acc.head.threshold == sp.threshold) {
        val point = acc.head.copy(abovePositive = acc.head.abovePositive+1, belowPositive = acc.head.belowPositive - 1)
        point :: acc.tail
      } else {
        sp :: acc
      }
    }.reverse.toIndexedSeq
  }

  private[learning] def sampleSplitsUniformly( allSplitPoints: Seq[SplitPoint], minExamplesPerBucket: Int = 5, maxSplits: Int = 10): List[SplitPoint] = {
    import scala.math.{min, max}
    // The last split is the lowest-ranked positive, so its abovePositive is the total positive
    // count; an empty input throws here.
    val positiveExamples = allSplitPoints.last.abovePositive
    val numberOfSplitsToSample: Int = min(maxSplits, max(1, positiveExamples / minExamplesPerBucket))
    val positiveExamplesPerBucket = positiveExamples / (numberOfSplitsToSample+1)
    var lst = List[SplitPoint]()
    for (i <- 0 until numberOfSplitsToSample) {
      // With 23 positives: 4 splits, 23/5 = 4 positives per bucket, picking indices 4, 8, 12 and
      // 16.
      lst = allSplitPoints((i+1)*positiveExamplesPerBucket) :: lst
    }
    lst.reverse
  }

  private[learning] def crBetweenSplits(upper: SplitPoint, lower: SplitPoint): Double = {
    val pos = lower.abovePositive - upper.abovePositive
    val neg = lower.aboveNegative - upper.aboveNegative
    // Share of positives among the examples between the two points; with none between them, 0.0/0
    // gives NaN.
    pos.toDouble / (pos + neg)
  }

  private[learning] def splitsToBuckets(splitPoints: Seq[SplitPoint]): ThresholdsAndCRs = {
    val totalPositive = splitPoints.head.belowPositive + splitPoints.head.abovePositive
    val totalNegative = splitPoints.head.belowNegative + splitPoints.head.aboveNegative
    // The bounds at 1.0 and 0.0 let the first and last buckets cover everything outside the picked
    // splits, so n thresholds give n+1 CRs, as ensuring checks.
    val upperBound = SplitPoint(1.0 ,0 ,0, totalPositive, totalNegative)
    val lowerBound = SplitPoint(0.0, totalPositive, totalNegative, 0, 0)
    val splitsWithBounds = Seq(upperBound) ++ splitPoints ++ Seq(lowerBound)
    val thresholdValues = splitPoints.map(_.threshold)
    val crs = splitsWithBounds.sliding(2).map{case Seq(u, l) =>
      crBetweenSplits(u, l)
    }
    ThresholdsAndCRs(thresholdValues.toList, crs.toList).ensuring(out => out.thresholds.length == out.crs.length - 1)
  }

}
