/*
 * Trains a Bayes model from sparse data on Spark and writes it to a zip file. Arguments are parsed
 * first, and a parse error exits with status 1. The header maps columns to indexes, counts are
 * taken for the goal label, and the model is built from those counts. Optionally,
 * score-to-threshold data is chained after the model's serialization before writing.
 */
package co.zendedex.ds.video

import co.zendedex.ds.video.common.AppContext
import co.zendedex.ds.video.learning.{BayesModel, Data}
import co.zendedex.ds.video.learning.thresholds.computeThresholdsAndCRs
import org.apache.logging.log4j.scala.Logging
import org.apache.spark.SparkConf
import org.apache.spark.sql.SparkSession
import scalaz.{-\/, \/-}
import scalaz.Scalaz.ToBindOps
import co.zendedex.ds.video.utils.zip
import co.zendedex.ds.video.utils.zip.mkZipIOMonad

object TrainModel extends Logging {

  val ALL_LABELS = Set("click", "download", "buy", "register", "video_ad_start", "video_start")

  def main(args: Array[String]): Unit = {

    Arguments.parseTrainArguments(args).fold({ err =>
      System.err.println(err.description)
      System.exit(1)
    }, { arguments =>
      val conf = new SparkConf()
        .setMaster(arguments.sparkMaster)
        .setAppName("train-NB-model")
      val session = SparkSession.builder().config(conf).enableHiveSupport().getOrCreate()
      val sc = session.sparkContext
      sc.setLogLevel("ERROR")
      implicit val ac = AppContext(session, arguments.threads)

      val col2idx = Data.indexFromHeader(arguments.header.toString)
      // The goal must be a header column, since it is looked up directly, unlike the other labels
      // below, which are skipped when absent.
      val labelIndex = col2idx(arguments.goal)
      // Example: goal "buy" ignores the other five labels that are present in the header, so they
      // never count as features.
      val ignoreIndexes = ALL_LABELS.filter(_ != arguments.goal).flatMap(key => col2idx.get(key))

      val counts = Data.countsFromSparse(arguments.data, labelIndex, ignoreIndexes, onlySelfCombinations = arguments.disableFeatureCombinations)
      val model = BayesModel.fromCounts(col2idx, counts, arguments.rarityThreshold)
      // This is a var because the optional step below extends the serialization chain, and nothing
      // is written until writeZipFile runs it.
      var serIO = model.serializeIO

      if (arguments.computeProbabilityToCRConversion) {
        val predictions = Data.computeScorePerExample(model, arguments.data, labelIndex, ignoreIndexes)
        val thresholdsAndCRs = computeThresholdsAndCRs(predictions)
        serIO = serIO.flatMap(_ => thresholdsAndCRs.serializeIO)
      }

      // On failure, the error and its stack trace are printed and the process exits with status 1.
      zip.writeZipFile(arguments.output)(serIO) match {
        case -\/(error) =>
          System.err.println(s"Failed writing model: ${error.getMessage}")
          error.printStackTrace(System.err)
          System.exit(1)

        case \/-(_) =>
          println(s"Wrote model to: ${arguments.output}")
      }

    })
  }
}
