/*
 * Trains a model through TrainModel.main on a small sparse dataset, reads the resulting zip back
 * and checks counts, thresholds and scoring, then runs UpdateModel.main on new data against that
 * model. The temporary folder and the trained model are lazy values in the companion object, so
 * training runs once on first use and every test shares its output; the update test writes its own
 * header, data and output into the same folder.
 */
package co.zendedex.ds.video

import java.nio.file.Path

import co.zendedex.ds.video.TestSpark._
import co.zendedex.ds.video.learning.thresholds.ThresholdsAndCRs
import co.zendedex.ds.video.learning.{BayesModel, LinearInterpolation, SingularBayesPredictor}
import co.zendedex.ds.video.utils.zip
import co.zendedex.ds.video.utils.zip.mkZipIOMonad
import org.junit.Assert._
import org.junit.Test
import scalaz.Scalaz._

object TrainUpdateTest {
  // geo_us with os_ios converts, geo_de with os_ios does not; click is another label, left out.
  private val header = Seq("geo_us\tgeo_de\tos_ios\tvideo_start\tclick")
  /**
   * Each row lists the column indices present; 3 is video_start, the goal label. Rows with 3 (6 +
   * 2) give 8 positives and the rest (2 + 8 + 2) give 12 negatives, as asserted below.
   */
  private val rows = Seq.fill(6)("0\t2\t3") ++ Seq.fill(2)("0\t2") ++ Seq.fill(8)("1\t2") ++
    Seq.fill(2)("1\t3\t4") ++ Seq.fill(2)("0\t4")

  lazy val dir: Path = tempDir()

  /**
   * --compute-cr-conversion true makes training also write thresholds and conversion rates into
   * the zip.
   */
  lazy val trainedModel: Path = {
    writeFile(dir.resolve("header/part-00000"), header)
    writeFile(dir.resolve("data/part-00000"), rows)
    val output = dir.resolve("model.zip")
    TrainModel.main(Array("--header", dir.resolve("header").toString, "--data", dir.resolve("data").toString,
      "--output", output.toString, "--compute-cr-conversion", "true", "--master", "local[2]", "--threads", "2"))
    output
  }

  /**
   * Both entries are read inside one zip pass, and any failure is rethrown so the test fails.
   */
  def read(model: Path): (BayesModel, ThresholdsAndCRs) = zip.readZipFile(model)(for {
    m <- BayesModel.deserializeIO
    t <- ThresholdsAndCRs.deserializeIO
  } yield (m, t)).valueOr(e => throw e)
}

class TrainUpdateTest {
  import TrainUpdateTest._

  @Test def trainWritesCountsAndThresholds(): Unit = {
    val (model, trs) = read(trainedModel)
    assertEquals(Map("geo_us" -> 0, "geo_de" -> 1, "os_ios" -> 2, "video_start" -> 3, "click" -> 4), model.col2index)
    val counts = model.predictor.asInstanceOf[SingularBayesPredictor].counts
    assertEquals((8, 12), (counts.totalPositiveExamples, counts.totalNegativeExamples))
    // Pairs (i, j) with i <= j are counted over the features present: "0\t2\t3" six times gives
    // (0,0), (0,2) and (2,2) six each, and "1\t3\t4" gives (1,1) twice, with column 4 left out.
    assertEquals(Map((0, 0) -> 6, (0, 2) -> 6, (2, 2) -> 6, (1, 1) -> 2), counts.positiveFeatureCounts)
    // "0\t2" twice, "1\t2" eight times and "0\t4" twice add up to (0,0)=4, (0,2)=2, (1,1)=8,
    // (1,2)=8 and (2,2)=10.
    assertEquals(Map((0, 0) -> 4, (0, 2) -> 2, (2, 2) -> 10, (1, 1) -> 8, (1, 2) -> 8), counts.negativeFeatureCounts)
    // One more rate than thresholds, as the thresholds split the scores into bands.
    assertEquals(trs.thresholds.size + 1, trs.crs.size)
  }

  @Test def scoringRanksConvertingFeaturesFirst(): Unit = {
    val model = zip.readZipFile(trainedModel)(BayesModel.deserializeIO).valueOr(e => throw e)
    assertTrue(model.featuresProbability(Seq("geo_us", "os_ios")) > model.featuresProbability(Seq("geo_de", "os_ios")))
    // An unknown feature name leaves the probability exactly unchanged.
    assertEquals(model.featuresProbability(Seq("geo_us")), model.featuresProbability(Seq("geo_us", "unknown")), 0.0)
    assertEquals(model.featuresProbability(Seq("geo_us")), model.indicesProbability(Seq(0)), 0.0)
  }

  @Test def updateCombinesModelWithNewCounts(): Unit = {
    // geo_fr is new: it joins the index after the model's columns.
    writeFile(dir.resolve("newHeader/part-00000"), Seq("geo_us\tgeo_fr\tos_ios\tvideo_start\tclick"))
    // New columns map to model indices as 0→0, 1→5 (geo_fr), 2→2, so "0\t2\t3" adds to (0,2) and
    // "1\t2" becomes (5,2).
    writeFile(dir.resolve("newData/part-00000"), Seq.fill(5)("0\t2\t3") ++ Seq.fill(5)("1\t2"))
    val output = dir.resolve("updated.zip")
    UpdateModel.main(Array("--header", dir.resolve("newHeader").toString, "--data", dir.resolve("newData").toString,
      "--model", trainedModel.toString, "--output", output.toString, "--interpolation-alpha", "0.5",
      "--compute-cr-conversion", "true", "--master", "local[2]"))

    val (model, trs) = read(output)
    assertEquals(5, model.col2index("geo_fr"))
    val LinearInterpolation(historical, recent, alpha) = model.predictor
    assertEquals(0.5, alpha, 0.0)
    // Historical totals include the new rows: 8 + 5 positives and 12 + 5 negatives; (0,2) goes
    // from 6 to 11.
    assertEquals((13, 17), (historical.counts.totalPositiveExamples, historical.counts.totalNegativeExamples))
    assertEquals(11, historical.counts.positiveFeatureCounts((0, 2)))
    assertEquals(5, historical.counts.negativeFeatureCounts((5, 2)))
    // The recent predictor holds only the new data's totals.
    assertEquals((5, 5), (recent.counts.totalPositiveExamples, recent.counts.totalNegativeExamples))
    assertEquals(trs.thresholds.size + 1, trs.crs.size)
  }
}
