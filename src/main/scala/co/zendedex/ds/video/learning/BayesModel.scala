/*
 * Builds, scores, merges and writes out a Bernoulli naive Bayes model whose features are ordered
 * pairs of column indices. Feature names map to indices through col2index, BayesModel expands the
 * indices into pairs with i1 <= i2, and a BayesPredictor scores those pairs. The predictor is
 * either one SingularBayesPredictor over counts or a LinearInterpolation that blends a historical
 * predictor with a recent one. Pairs counted fewer than rarityThreshold times are kept in the rare
 * maps and out of the predictor, so a later combineWith can bring them back once new counts lift
 * them over the threshold.
 */
package co.zendedex.ds.video.learning

import co.zendedex.ds.video.utils.zip._
import scalaz.Scalaz._

import scala.annotation.tailrec
import scala.math.{exp, log}

/**
 * The rare maps use the same (i1, i2) keys as Counts. With the default threshold 0, no pair with a
 * non-negative count is rare.
 */
case class BayesModel(col2index: Map[String, Int],
                      predictor: BayesPredictor,
                      rarePositiveFeatureCounts: Map[(Int, Int), Int],
                      rareNegativeFeatureCounts: Map[(Int, Int), Int],
                      rarityThreshold: Int = 0
                     ) {

  /**
   * Pairs every index with each index of equal or greater value, so [3, 5] gives (3,3), (3,5) and
   * (5,5). Self-pairs stand for single features, and a repeated index yields repeated pairs.
   */
  private def indices2combinations(indices: Seq[Int]) : Seq[(Int, Int)] = {
    // Could keep a cache here to speed things up
    // we need all unique ordered combinations
    indices.iterator.flatMap(i1 => indices.iterator.map(i2 => (i1, i2)))
      .filter { case (i1, i2) => i1 <= i2 }.toSeq
  }

  def indicesProbability(indices: Seq[Int]) : Double = {
    predictor.probability(indices2combinations(indices))
  }

  def featuresProbability(features: Seq[String]) : Double = {
    // flatMap over the Option drops names missing from col2index, so unknown features add nothing
    // instead of failing.
    indicesProbability(features.flatMap(col2index.get))
  }

  def serializeIO: ZipWriteIO[Unit] =
    for {
      // The index is written sorted by its integer value as name<TAB>index lines. The count maps
      // below are written in map iteration order as i1,i2<TAB>count lines.
      _ <- writeLines("index")(col2index.toList.sortBy(_._2).map { case (k, v) => s"$k\t$v" })
      // A SingularBayesPredictor writes under this prefix, while a LinearInterpolation names its
      // historical/ and recent/ entries itself.
      _ <- predictor.serializeEntries("historical/")
      _ <- writeLines("rare_positive_counts")(rarePositiveFeatureCounts.map { case (k, count) => s"${k._1},${k._2}\t$count" })
      _ <- writeLines("rare_negative_counts")(rareNegativeFeatureCounts.map { case (k, count) => s"${k._1},${k._2}\t$count" })
      _ <- write("rarity-params")(
        s"threshold\t$rarityThreshold"
      )
    } yield ()

  /**
   * Returns a model that weights all counts so far by alpha and the new counts alone by 1 - alpha.
   * Every index used in otherCounts must be a value in otherIndex, because indexTranslation is
   * applied with Map apply, which throws on a missing key.
   */
  def combineWith(otherIndex: Map[String, Int], otherCounts: Counts, alpha: Double): BayesModel = {
    // combine the indexes
    val (unifiedIndex, indexTranslation) = BayesModel.combineIndexes(col2index, otherIndex)

    // update indices
    val translatedOtherPositiveCounts = otherCounts.positiveFeatureCounts.map{case (k, v) =>
      ((indexTranslation(k._1), indexTranslation(k._2)), v)}
    val translatedOtherNegativeCounts = otherCounts.negativeFeatureCounts.map{case (k, v) =>
      ((indexTranslation(k._1), indexTranslation(k._2)), v)}
    // Only the historical side carries forward, and any earlier recent predictor is replaced.
    // These two cases cover both subclasses of the sealed trait.
    val historicalCounts: Counts = predictor match {
      case p: SingularBayesPredictor => p.counts
      case LinearInterpolation(SingularBayesPredictor(counts), _, _) => counts
    }
    // scalaz |+| sums counts key by key, so pairs that were rare before rejoin here and may now
    // reach the threshold.
    val combinedPositiveCounts = historicalCounts.positiveFeatureCounts |+| translatedOtherPositiveCounts |+| rarePositiveFeatureCounts
    val combinedNegativeCounts =  historicalCounts.negativeFeatureCounts |+| translatedOtherNegativeCounts |+| rareNegativeFeatureCounts
    val combinedTotalPositiveCounts = historicalCounts.totalPositiveExamples + otherCounts.totalPositiveExamples
    val combinedTotalNegativeCounts = historicalCounts.totalNegativeExamples + otherCounts.totalNegativeExamples
    val combinedAllCounts = combinedPositiveCounts |+| combinedNegativeCounts

    // filter out rare cases
    val combinedRareKeys = combinedAllCounts.filter{case (_, count) => count < rarityThreshold}.keySet
    val allOtherCounts = translatedOtherNegativeCounts  |+| translatedOtherPositiveCounts
    // The recent side is judged on the new counts alone, so a pair can stay in history yet be
    // dropped from the recent predictor.
    val rareKeysRecent = allOtherCounts.filter{case (_, count) => count < rarityThreshold}.keySet

    val updatedHistoricalCounts = new Counts(
      combinedTotalPositiveCounts,
      combinedTotalNegativeCounts,
      combinedPositiveCounts.filterNot { case (k, _) => combinedRareKeys.contains(k) },
      combinedNegativeCounts.filterNot { case (k, _) => combinedRareKeys.contains(k) }
      )
    val recentCounts = new Counts(
      otherCounts.totalPositiveExamples,
      otherCounts.totalNegativeExamples,
      translatedOtherPositiveCounts.filterNot{case (k, _) => rareKeysRecent.contains(k)},
      translatedOtherNegativeCounts.filterNot{case (k, _) => rareKeysRecent.contains(k)}
      )

    new BayesModel(
      unifiedIndex,
      LinearInterpolation(new SingularBayesPredictor(updatedHistoricalCounts), new SingularBayesPredictor(recentCounts), alpha),
      combinedPositiveCounts.filter{case (k, _) => combinedRareKeys.contains(k)},
      combinedNegativeCounts.filter{case (k, _) => combinedRareKeys.contains(k)},
      rarityThreshold
      )
  }

  def minimumSamplesForRefresh: Int = predictor.minimumSamplesForRefresh
}

object BayesModel {

  def fromCounts(col2index: Map[String, Int], counts: Counts, rarityThreshold: Int): BayesModel = {

    // Example: with threshold 5, a pair seen twice positive and twice negative totals 4 and goes
    // to the rare maps, while the example totals still count every sample.
    val allFeatureCombinationsCounts = counts.negativeFeatureCounts |+| counts.positiveFeatureCounts
    val rareKeys = allFeatureCombinationsCounts.filter{case (k,  count) => count < rarityThreshold}.keySet

    val significantCounts = new Counts(
      counts.totalPositiveExamples,
      counts.totalNegativeExamples,
      counts.positiveFeatureCounts.filterNot{case (k, _) => rareKeys.contains(k)},
      counts.negativeFeatureCounts.filterNot{case (k, _) => rareKeys.contains(k)}
    )

    new BayesModel(col2index,
      SingularBayesPredictor(significantCounts),
      counts.positiveFeatureCounts.filter { case (k, _) => rareKeys.contains(k) },
      counts.negativeFeatureCounts.filter { case (k, _) => rareKeys.contains(k) },
      rarityThreshold
    )
  }

  def deserializeIO: ZipReadIO[BayesModel] = deserialization.loadBayesModel()

  private[learning] def combineIndexes(bigIndex: Map[String, Int],
                                       smallIndex: Map[String, Int]
                                      ): (Map[String, Int], Map[Int, Int]) = {
    // bigIndex stays as it is. Names found only in smallIndex get fresh values starting at
    // bigIndex.size, and the translation maps each smallIndex value to its unified value.
    combineIndexesHelper(
      smallIndex.iterator,
      availableIndex = bigIndex.size,
      unifiedIndex=bigIndex,
      indexTranslation = Map.empty[Int, Int]
    )
  }

  @tailrec
  private[learning] def combineIndexesHelper(smallIndexIter: Iterator[(String, Int)],
                                              availableIndex: Int,
                                              unifiedIndex: Map[String, Int],
                                              indexTranslation: Map[Int, Int]
                                             ): (Map[String, Int], Map[Int, Int]) = {
    if (!smallIndexIter.hasNext) {
      (unifiedIndex, indexTranslation)
    }
    else {
      val (oldKey, oldValue) = smallIndexIter.next()
      // Example: with bigIndex {a->0, b->1} and smallIndex {b->0, c->1}, b keeps 1 and
      // availableIndex stays 2, then c gets 2 and availableIndex becomes 3. The result is {a->0,
      // b->1, c->2} with translation {0->1, 1->2}.
      val newValue = unifiedIndex.getOrElse(oldKey, availableIndex)
      val nextIndex = if (newValue == availableIndex) {
        availableIndex + 1
      } else {
        availableIndex
      }
      combineIndexesHelper(
        smallIndexIter,
        nextIndex,
        unifiedIndex + (oldKey -> newValue),
        indexTranslation + (oldValue -> newValue)
      )
    }

  }

}

sealed trait BayesPredictor {
  def probability(indexCombinations: Seq[(Int, Int)]): Double
  private[learning] def serializeEntries(prefix: String = "") : ZipWriteIO[Unit]
  def minimumSamplesForRefresh: Int
}

case class LinearInterpolation(historical: SingularBayesPredictor, recent: SingularBayesPredictor, alpha: Double)
  extends BayesPredictor {

  /**
   * Blends in probability space, not log space. For example, alpha 0.7 with historical 0.8 and
   * recent 0.4 gives 0.56 + 0.12 = 0.68.
   */
  override def probability(indexCombinations: Seq[(Int, Int)]) : Double = {
    alpha * historical.probability(indexCombinations) + (1-alpha) * recent.probability(indexCombinations)
  }

  override private[learning] def serializeEntries(prefix: String = "") : ZipWriteIO[Unit] = {
    for {
      _ <- historical.serializeEntries("historical/")
      _ <- recent.serializeEntries("recent/")
      _ <- write("interpolation-params")(
        s"alpha\t$alpha"
      )
    } yield ()
  }

  /**
   * Only the historical counts decide the refresh size.
   */
  def minimumSamplesForRefresh: Int = historical.minimumSamplesForRefresh

}

case class SingularBayesPredictor(counts: Counts) extends BayesPredictor {

  /**
   * Each lazy val below is computed once per predictor, on first use, over every pair seen in
   * either class.
   */
  private lazy val allFeatures = counts.negativeFeatureCounts.keySet.union(counts.positiveFeatureCounts.keySet)

  // this part of the log likelihood is the same regardless of the features
  private lazy val positiveLogLikelihoodZeroTotal = (for (fi <- allFeatures.toSeq) yield {
    // The Laplace-smoothed rate is (count + 1) / (total + 2). A count of 2 among 8 positives gives
    // 0.3, so an absent feature adds log 0.7.
    log(1.0 - (counts.positiveFeatureCounts.getOrElse(fi, 0) + 1.0) / (counts.totalPositiveExamples + 2.0))
  }).sum

  // this part of the log likelihood is the same regardless of the features
  private lazy val negativeLogLikelihoodZeroTotal = (for (fi <- allFeatures.toSeq) yield {
    log(1.0 - (counts.negativeFeatureCounts.getOrElse(fi, 0) + 1.0) / (counts.totalNegativeExamples + 2.0))
  }).sum

  // this part of the log likelihood depends on the features
  private lazy val positiveLogLikelihoodAdjustment = (for (fi <- allFeatures.toSeq) yield {
    // A present feature swaps its absent term for a present one, adding log p - log(1 - p), which
    // is log 0.3 - log 0.7 when p = 0.3.
    fi -> (log((counts.positiveFeatureCounts.getOrElse(fi, 0) + 1.0) / (counts.totalPositiveExamples + 2.0)) -
      log(1.0 - (counts.positiveFeatureCounts.getOrElse(fi, 0) + 1.0) / (counts.totalPositiveExamples + 2.0)))
  }).toMap

  // this part of the log likelihood depends on the features
  private lazy val negativeLogLikelihoodAdjustment = (for (fi <- allFeatures.toSeq) yield {
    fi -> (log((counts.negativeFeatureCounts.getOrElse(fi, 0) + 1.0) / (counts.totalNegativeExamples + 2.0)) -
      log(1.0 - (counts.negativeFeatureCounts.getOrElse(fi, 0) + 1.0) / (counts.totalNegativeExamples + 2.0)))
  }).toMap

  /**
   * Smoothed class priors: 10 positives and 90 negatives give 11/102 here and 91/102 on the next
   * line.
   */
  private lazy val positiveLogPrior = log((counts.totalPositiveExamples + 1.0) / (counts.totalPositiveExamples + counts.totalNegativeExamples + 2.0))
  private lazy val negativeLogPrior = log((counts.totalNegativeExamples + 1.0) / (counts.totalPositiveExamples + counts.totalNegativeExamples + 2.0))

  /**
   * Integer division of all examples by the positives, so 100 / 10 = 10. Zero positives throw
   * ArithmeticException.
   */
  def minimumSamplesForRefresh: Int = (counts.totalNegativeExamples + counts.totalPositiveExamples) / counts.totalPositiveExamples

  def logProbability(indexCombinations: Seq[(Int, Int)]) : Double = {
    // Pairs never seen in training are dropped. A repeated pair adds its adjustment once per
    // occurrence.
    val knownIndexCombinations = indexCombinations.filter(allFeatures.contains)
    val positiveLogLikelihood = knownIndexCombinations.flatMap(positiveLogLikelihoodAdjustment.get).sum + positiveLogPrior +
      positiveLogLikelihoodZeroTotal
    val negativeLogLikelihood = knownIndexCombinations.flatMap(negativeLogLikelihoodAdjustment.get).sum + negativeLogPrior +
      negativeLogLikelihoodZeroTotal
    // Subtracting the log-sum-exp of both class scores turns the positive joint score into a log
    // posterior, so the probability lies between 0 and 1.
    positiveLogLikelihood - math.LogSumExpFix(Seq(positiveLogLikelihood, negativeLogLikelihood)).logSumExp
  }

  def probability(indexCombinations: Seq[(Int, Int)]) : Double = exp(logProbability(indexCombinations))

  private[learning] def serializeEntries(prefix: String = "") : ZipWriteIO[Unit] = for {
    // Entry names are the prefix plus a fixed suffix, so two predictors in one archive need
    // different prefixes.
    _ <- writeLines(prefix + "positive_counts")(counts.positiveFeatureCounts.map { case (k, count) => s"${k._1},${k._2}\t$count" })
    _ <- writeLines(prefix + "negative_counts")(counts.negativeFeatureCounts.map { case (k, count) => s"${k._1},${k._2}\t$count" })
    _ <- write(prefix + "label_counts")(
      s"positive\t${counts.totalPositiveExamples}",
      s"negative\t${counts.totalNegativeExamples}"
    )
  } yield ()
}
