package co.zendedex.ds.video.etl

import co.zendedex.ds.video.common.AppContext
import org.apache.spark.sql.DataFrame

import scalaz._
import Scalaz._

case class ConversionLog(cauctionid: String, buy: Byte, register: Byte, download: Byte)

object ConversionLogsInput {

  /**
    * Example of a conversion log:
    * {"auctionId":"1694ac7865dc49fdbd07e9959f0cfe17","conversionType":"Register","conversionId":"72773484279","orderId":1,"segments":[{"segmentId":"905384","segmentName":""}],"status":"Inactive"}
    */

  // 'RegEx to capture: "(conversionType|auctionId)":"([^"]+)"'
  private val CONVERSIONS_REGEX = """("conversionType"|"auctionId")\s*:\s*"([^"]+)"""".r

  /**
    * @param line a conversion log line that may be empty
    * @return a structure that represents the single conversion log: auction id (normalized), and conversion flags
    */
  def processLogLine(line: String): Option[(String, Map[String, Int])] = {
    if ("".equals(line)) {
      None
    } else {
      // Building a Map keeps one value per key, taking the last match, so a repeated key still
      // counts once in the size check below.
      val properties: Map[String, String] = CONVERSIONS_REGEX.findAllMatchIn(line).map( mtch =>
        mtch.group(1).replace("\"","") -> mtch.group(2) ).toMap
      if (properties.size == 2) { // both properties were matched along with their values
        // The conversion type is lower-cased so that "Register" in a log matches the "register"
        // key read when building rows.
        Some((ExtractionCommon.normalizeAuctionId(properties("auctionId")), Map(properties("conversionType").toLowerCase -> 1)))
      } else {
        None
      }
    }
  }

  /**
    * Reads conversion log files and converts their content to a DataFrame that represents conversion metrics collapsed by auction id
    * @param conversionLogFiles list of conversion files to read
    * @param ac application configuration
    * @return the resulting DataFrame
    */
  def readAsDF(conversionLogFiles: TraversableOnce[String])(implicit ac: AppContext): DataFrame = {

    // reads conversion files line by line
    val conversionFilesToContentRDD = ac.session.sparkContext.textFile(conversionLogFiles.mkString(","), ac.threads)

    val conversions = conversionFilesToContentRDD
      .flatMap(line => processLogLine(line))

    // collapsing conversions is required because there are conversion logs that share the same auction id,
    // and which need to be added up
    val collapsedConversionsByAuctionId = conversions
      .reduceByKey(_ |+| _)

    // The |+| merge sums counts per type, e.g. {register->1} and {register->1, buy->1} become
    // {register->2, buy->1}.
    val conversionRows = collapsedConversionsByAuctionId
      .map { case (cauctionid, events) =>
        // Any positive count becomes flag 1. Conversion types other than register, buy and
        // download are dropped here.
        val register: Byte = if (events.getOrElse("register", 0) > 0) 1 else 0
        val buy: Byte = if (events.getOrElse("buy", 0) > 0) 1 else 0
        val download: Byte = if (events.getOrElse("download", 0) > 0) 1 else 0
        ConversionLog(cauctionid, buy, register, download)
      }

    ac.session.createDataFrame(conversionRows)
  }

}
