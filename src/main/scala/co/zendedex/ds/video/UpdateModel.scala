/*
 * Command-line job that loads a saved Bayes model and its thresholds/CR table from a zip, counts
 * label statistics from new sparse data with Spark, and writes a refreshed model to another zip.
 * Bad arguments or a failed read exit with status 1, and too few samples exits with 0 and writes
 * nothing. With too few conversions, it either rewrites the old model with CRs raised by 10%
 * (capped at 1.0) or writes nothing. Otherwise it merges old and new counts through combineWith
 * and, if requested, scores the data again with the updated model to rebuild thresholds and CRs.
 */
package co.zendedex.ds.video

import co.zendedex.ds.video.common.AppContext
import co.zendedex.ds.video.learning.thresholds.ThresholdsAndCRs
import co.zendedex.ds.video.learning.{BayesModel, Data}
import co.zendedex.ds.video.utils.zip
import co.zendedex.ds.video.utils.zip.mkZipIOMonad
import org.apache.logging.log4j.scala.Logging
import org.apache.spark.SparkConf
import org.apache.spark.sql.SparkSession

import scalaz.Scalaz._
import scalaz.{-\/, \/-}

/**
  * Updates an existing model using new data
  */
object UpdateModel extends Logging {

  //noinspection ScalaStyle
  def main(args: Array[String]): Unit = {
    Arguments.parseUpdateArguments(args).fold(
      err => {
        System.err.println(err.description)
        System.exit(1)
      },
      arguments => {

        // Model then thresholds, the same order in which both write paths below serialize them
        // into the zip.
        val desIO = for {
          model <- BayesModel.deserializeIO
          trs <- ThresholdsAndCRs.deserializeIO
        } yield (model, trs)

        zip.readZipFile(arguments.model)(desIO) match {
          case -\/(error) =>
            System.err.println(s"Failed reading model: ${error.getMessage}")
            error.printStackTrace(System.err)
            System.exit(1)
          case \/-((historicalModel, historicalThresholdsAndCRs)) =>
            println(s"Successfully loaded model from: ${arguments.model}")

            val conf = new SparkConf()
              .setMaster(arguments.sparkMaster)
              .setAppName("update-NB-model")

            val session = SparkSession.builder.config(conf).enableHiveSupport.getOrCreate
            val sc = session.sparkContext
            sc.setLogLevel("ERROR")
            val ac = AppContext(session, arguments.threads)

            val recentIndex = Data.indexFromHeader(arguments.header)(ac)
            // The map lookup throws if the goal column is not present in the header.
            val recentLabelIndex = recentIndex(arguments.goal)
            // Every other known label column found in the header goes to ignoreIndexes, so only
            // the goal acts as the label; labels absent from the header are dropped by flatMap
            // over get.
            val ignoreIndexes = TrainModel.ALL_LABELS.filter(_ != arguments.goal).flatMap(recentIndex.get)

            val recentCounts = Data.countsFromSparseSource(
              arguments.data,
              recentLabelIndex,
              ignoreIndexes = ignoreIndexes
            )(ac)

            // Example: 300 positives plus 600 negatives against a minimum of 1000 gives 900, so
            // the job exits with status 0 and no output.
            if (recentCounts.totalPositiveExamples + recentCounts.totalNegativeExamples < historicalModel.minimumSamplesForRefresh) {
              println(s"Not enough data to perform a refresh, a new model will not be created (expects at least: ${historicalModel.minimumSamplesForRefresh} samples)")
              System.exit(0)
            }

            if (recentCounts.totalPositiveExamples < arguments.minimumConversions) {
              println(s"Not enough conversions (found: ${recentCounts.totalPositiveExamples}) to perform a refresh")
              if (arguments.computeProbabilityToCRConversion) {
                println("Previous model will be used, only with adjusted values for CR (increase by 10%)")
                // Example: a CR of 0.5 becomes 0.55, while 0.95 would give 1.045 and is capped at
                // 1.0.
                val adjustedThresholdsAndCrs = historicalThresholdsAndCRs.mapCRs(cr => math.min(1.0, cr * 1.1))
                // flatMap discards the model write's result and then writes the thresholds,
                // keeping the same entry order that is read above.
                val adjustedSerIO = historicalModel.serializeIO.flatMap { _ => adjustedThresholdsAndCrs.serializeIO }
                zip.writeZipFile(arguments.output)(adjustedSerIO) match {
                  case -\/(error) =>
                    System.err.println(s"Failed writing model: ${error.getMessage}")
                    error.printStackTrace(System.err)
                    System.exit(1)
                  case \/-(_) =>
                    println(s"Wrote model with adjusted CRs to: ${arguments.output}")
                }
              }
              else {
                println("New model will not be created (computeProbabilityToCRConversion was not requested)")
              }
              System.exit(0)
            }

            println("Data is valid, creating a new model")

            // interpolationAlpha is handed to combineWith, which blends the historical model with
            // the recent counts.
            val updatedModel = historicalModel.combineWith(recentIndex, recentCounts, alpha = arguments.interpolationAlpha)

            // A var so that the thresholds write can be chained after the model write when
            // conversion is requested.
            var serIO = updatedModel.serializeIO

            if (arguments.computeProbabilityToCRConversion) {
              // Scores the same data source a second time, now with the updated model rather than
              // the historical one.
              val predictions = Data.computeScorePerExampleFromSource(
                updatedModel,
                arguments.data,
                recentLabelIndex,
                ignoreIndexes = ignoreIndexes
              )(ac)

              val thresholdsAndCRs = learning.thresholds.computeThresholdsAndCRs(predictions)
              serIO = serIO.flatMap { _ => thresholdsAndCRs.serializeIO }
            }

            // A failure in either chained serialization step arrives here as a left value and ends
            // the job with status 1.
            zip.writeZipFile(arguments.output)(serIO) match {
              case -\/(error) =>
                System.err.println(s"Failed writing model: ${error.getMessage}")
                error.printStackTrace(System.err)
                System.exit(1)
              case \/-(_) =>
                println(s"Wrote updated model to: ${arguments.output}")
            }
        }
      }
    )
  }
}
