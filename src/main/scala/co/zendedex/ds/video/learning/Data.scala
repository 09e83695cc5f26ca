package co.zendedex.ds.video.learning

import java.nio.file.Path

import co.zendedex.ds.video.common.AppContext
import scalaz._, Scalaz._

object Data {

  case class ProbabilityAndClass(probability: Double, isPositive: Boolean)

  def computeScorePerExample(model: BayesModel
                             , paths: List[Path]
                             , labelIndex: Int
                             , ignoreIndexes: Set[Int] = Set.empty)(implicit ac: AppContext): IndexedSeq[ProbabilityAndClass] = {
    // textFile accepts a comma-separated list of paths, so all files are read as one input.
    val source = paths.map(_.toString).mkString(",")
    computeScorePerExampleFromSource(model, source, labelIndex, ignoreIndexes)
  }

  def computeScorePerExampleFromSource(model: BayesModel
                                       , source: String
                                       , labelIndex: Int
                                       , ignoreIndexes: Set[Int] = Set.empty)(implicit ac: AppContext): IndexedSeq[ProbabilityAndClass] = {

    val feature_indexes_rdd = ac.session.sparkContext.textFile(source, ac.threads)
      .map(line => line.split("\t").map(_.toInt).toList) // list of column values for each row ie list of indexes

    val label_to_features_pair_rdd = feature_indexes_rdd
      .map(row => if (row.contains(labelIndex)) (true, row.filter(_ != labelIndex)) else (false, row)) // rows tagged with positive or negative boolean
      .map { case (label, feature_indexes) => (label, feature_indexes.filter(!ignoreIndexes.contains(_)))}

    // need this in worker, not side effect
    val bModel = ac.session.sparkContext.broadcast(model)

    // Collects every score to the driver, one entry per input row.
    label_to_features_pair_rdd
      .map{case (label, features) => ProbabilityAndClass(bModel.value.indicesProbability(features), label)}
      .collect()
      .toIndexedSeq
  }

  def indexFromHeader(source: String)(implicit ac: AppContext): Map[String, Int] = {
    // Maps each column name of the first line to its zero-based position; an empty source makes
    // (0) throw.
    ac.session.sparkContext.textFile(source, ac.threads)
      .map(line => line.split("\t")).collect()(0)
      .zipWithIndex.toMap
  }

  def countsFromSparse(paths: List[Path]
                       , labelIndex: Int
                       , ignoreIndexes: Set[Int] = Set.empty
                       , onlySelfCombinations: Boolean = false)(implicit ac: AppContext): Counts = {
    val source = paths.map(_.toString).mkString(",")
    countsFromSparseSource(source, labelIndex, ignoreIndexes, onlySelfCombinations)
  }

  // given a list of paths building the counts, treating the labelIndex as the label, ignoring ignoredIndexes and optionally only looking at self-interaction terms
  def countsFromSparseSource(source: String
                                   , labelIndex: Int
                                   , ignoreIndexes: Set[Int] = Set.empty
                                   , onlySelfCombinations: Boolean = false)(implicit ac: AppContext): Counts = {

    val feature_indexes_rdd = ac.session.sparkContext.textFile(source, ac.threads)
      .map(line => line.split("\t").map(_.toInt).toList) // list of column values for each row ie list of indexes

    val label_to_features_pair_rdd = feature_indexes_rdd
      .map(row => if (row.contains(labelIndex)) (true, row.filter(_ != labelIndex)) else (false, row)) // rows tagged with positive or negative boolean
      .map{case (label, feature_indexes) => (label, feature_indexes.filter(!ignoreIndexes.contains(_)))}

    // count incidences of each index pair as well as singletons
    val label_to_feature_counter_pair_rdd = label_to_features_pair_rdd
      .mapValues(features => {
        val selfCombinations = features.map(f => (f, f)) // handles singletons
        if (onlySelfCombinations) selfCombinations.map(p => p -> 1).toMap
        else {
          // Sorting makes every pair (smaller, larger), so a co-occurrence is counted under one
          // key whatever the column order. Row 5 2 9 yields (2,5), (2,9), (5,9).
          val distinctFeaturesCombinations = features.sorted         // first sort the features within a row
            .combinations(2)                                         // then create combinations (automatically dedups: if same feature on row twice only picks up once)
            .map { case Seq(x, y) => (x, y) }                        // convert Seq[Int] to tuple2
            .toList
          val featuresCombinations = distinctFeaturesCombinations ++ selfCombinations
          // toMap collapses repeated pairs, so a pair adds at most 1 per row.
          featuresCombinations.map(p => p -> 1).toMap // for reduction map each pair combination to 1
        }
      }
    )

    // insert the total as a dummy word pair combo
    val DUMMY_INDEX = (-1, -1)
    // Each row adds 1 to (-1,-1), giving the row count per label; a real pair (-1,-1) would be
    // merged into it and then dropped.
    val label_counters_pair_rdd = label_to_feature_counter_pair_rdd.mapValues(fc => fc + (DUMMY_INDEX -> 1))

    val total_counts = label_counters_pair_rdd
      .reduceByKey(_ |+| _) // combines the hash maps from each partition using monoid and reduces by key ie label
      .collect()
      .toMap //key is label, value is map of pairs of word indexes and counts

    // retrieve totals using dummy index
    val total_positive = for {
      positive_map <- total_counts.get(true)
      total <- positive_map.get(DUMMY_INDEX)
    } yield total

    val total_negative = for {
      negative_map <- total_counts.get(false)
      total <- negative_map.get(DUMMY_INDEX)
    } yield total

    // A label with no rows gets total 0 and an empty map.
    Counts(
      total_positive.getOrElse(0)
      , total_negative.getOrElse(0)
      , total_counts.getOrElse(true, Map.empty).filter { case (k, _) => k != DUMMY_INDEX }
      , total_counts.getOrElse(false, Map.empty).filter { case (k, _) => k != DUMMY_INDEX }
    )
  }

}
