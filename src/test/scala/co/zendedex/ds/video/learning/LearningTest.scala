/*
 * Unit tests of the learning code: counting feature pairs from sparse rows, splitting rare counts
 * off a model and adding them back when combining with new data, merging column indexes, deriving
 * thresholds and conversion rates from scored examples, and reading model entries from a zip that
 * lacks them.
 */
package co.zendedex.ds.video.learning

import co.zendedex.ds.video.TestSpark._
import co.zendedex.ds.video.learning.Data.ProbabilityAndClass
import co.zendedex.ds.video.learning.thresholds.{ThresholdsAndCRs, computeThresholdsAndCRs}
import co.zendedex.ds.video.utils.zip
import org.junit.Assert._
import org.junit.Test

class LearningTest {

  @Test def countsFromSparseRows(): Unit = {
    // Column 2 is the label, column 3 is ignored.
    val file = writeFile(tempDir().resolve("data/part-00000"), Seq("0\t1\t2", "0\t1", "1\t3"))
    val all = Data.countsFromSparse(List(file.getParent), 2, Set(3))
    assertEquals(Counts(1, 2, Map((0, 0) -> 1, (0, 1) -> 1, (1, 1) -> 1), Map((0, 0) -> 1, (0, 1) -> 1, (1, 1) -> 2)), all)
    // With onlySelfCombinations only diagonal pairs (i,i) are counted.
    val self = Data.countsFromSparse(List(file.getParent), 2, Set(3), onlySelfCombinations = true)
    assertEquals(Counts(1, 2, Map((0, 0) -> 1, (1, 1) -> 1), Map((0, 0) -> 1, (1, 1) -> 2)), self)
  }

  @Test def rareCountsAreSplitOffAndAddedBack(): Unit = {
    // With threshold 3, (0,0) at 3 positive and 2 negative stays, while (1,1) at 1 and 1 moves to
    // the rare maps.
    val model = BayesModel.fromCounts(Map("a" -> 0, "b" -> 1),
      Counts(4, 6, Map((0, 0) -> 3, (1, 1) -> 1), Map((0, 0) -> 2, (1, 1) -> 1)), rarityThreshold = 3)
    assertEquals(SingularBayesPredictor(Counts(4, 6, Map((0, 0) -> 3), Map((0, 0) -> 2))), model.predictor)
    assertEquals((Map((1, 1) -> 1), Map((1, 1) -> 1)), (model.rarePositiveFeatureCounts, model.rareNegativeFeatureCounts))

    // The new data names b at 0 and a new column c at 1.
    val combined = model.combineWith(Map("b" -> 0, "c" -> 1), Counts(2, 2, Map((0, 0) -> 1, (1, 1) -> 1), Map((1, 1) -> 1)), 0.7)
    assertEquals(Map("a" -> 0, "b" -> 1, "c" -> 2), combined.col2index)
    val LinearInterpolation(historical, recent, 0.7) = combined.predictor
    // Historical (1,1) positive is 2: the rare 1 added back plus new (0,0) remapped to (1,1);
    // negative keeps the rare 1. Totals add 4+2 and 6+2.
    assertEquals(Counts(6, 8, Map((0, 0) -> 3, (1, 1) -> 2), Map((0, 0) -> 2, (1, 1) -> 1)), historical.counts)
    assertEquals(Counts(2, 2, Map(), Map()), recent.counts)
    // c's pair (2,2), counting 1 and 1, falls under the threshold and goes to the rare maps.
    assertEquals((Map((2, 2) -> 1), Map((2, 2) -> 1)), (combined.rarePositiveFeatureCounts, combined.rareNegativeFeatureCounts))
  }

  @Test def indexesCombine(): Unit = {
    // Old names keep their indices and new ones follow in order; the second map takes each new
    // index to its combined index.
    assertEquals((Map("a" -> 0, "b" -> 1, "c" -> 2, "d" -> 3), Map(0 -> 1, 1 -> 2, 2 -> 3)),
      BayesModel.combineIndexes(Map("a" -> 0, "b" -> 1), Map("b" -> 0, "c" -> 1, "d" -> 2)))
  }

  @Test def thresholdsAndCRsFromScores(): Unit = {
    val predictions = Seq(0.9 -> true, 0.85 -> false, 0.8 -> true, 0.5 -> false, 0.4 -> false).map((ProbabilityAndClass.apply _).tupled)
    // Scores at or above 0.8 are 0.9 true, 0.85 false and 0.8 true, a rate of 2/3; 0.5 and 0.4 are
    // false, 0.
    assertEquals(ThresholdsAndCRs(List(0.8), List(2.0 / 3, 0.0)), computeThresholdsAndCRs(predictions))
    val many = (1 to 30).map(i => ProbabilityAndClass(i / 31.0, i % 2 == 0))
    val trs = computeThresholdsAndCRs(many)
    // Thirty evenly spaced scores with alternating labels give three thresholds and four rates.
    assertEquals((3, 4), (trs.thresholds.size, trs.crs.size))
  }

  @Test def missingZipEntriesAreLeft(): Unit = {
    val file = tempDir().resolve("m.zip")
    zip.writeZipFile(file)(zip.write("index")("a\t0"))
    assertTrue(zip.readZipFile(file)(zip.read("index")).exists(_ == "a\t0"))
    // A zip holding only "index" makes both deserializers return Left rather than throw.
    assertTrue(zip.readZipFile(file)(BayesModel.deserializeIO).isLeft)
    assertTrue(zip.readZipFile(file)(ThresholdsAndCRs.deserializeIO).isLeft)
    assertTrue(zip.readZipFile(file)(zip.read("missing")).isLeft)
  }
}
