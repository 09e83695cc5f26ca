/*
 * Turns ad log text files into a Spark DataFrame with one row per auction, flagging whether an
 * impression, click or video start occurred. Each line is parsed by regex, kept only for wanted
 * placements, and per-auction event counts are merged, then reduced to 0/1 flags.
 */
package co.zendedex.ds.video.etl

import co.zendedex.ds.video.common.AppContext
import org.apache.spark.sql.DataFrame
import scalaz.Scalaz._

case class AdLog(auctionid:String, impression:Byte, click:Byte, video_start:Byte)

object AdLogsInput {

  private val AD_LOGS_REGEX = """(event|auctionId|placementId)=([a-zA-Z0-9_\-]+)""".r

  def processLogLine(line: String, filterPlacementIds: Set[String]): Option[(String, Map[String, Int])] =
    if(line == "") None
    else {
      val properties: Map[String, String] =
        (for (m <- AD_LOGS_REGEX findAllMatchIn line) yield (m.group(1), m.group(2))).toMap
      // A line missing any of the three keys has fewer than three entries and is dropped, as is
      // one whose placement is not in the filter.
      if (properties.size != 3 || !filterPlacementIds.contains(properties("placementId"))) None
      else Some(ExtractionCommon.normalizeAuctionId(properties("auctionId")), Map(properties("event").toLowerCase -> 1))
    }

  def readAsDF(adLogFiles: TraversableOnce[String], filterPlacementIds: Set[String])
              (implicit ac: AppContext): DataFrame = {

    val adLogsFilesToContentRDD = ac.session.sparkContext.textFile(adLogFiles.mkString(","), ac.threads)
    val adLogsPerAuction = adLogsFilesToContentRDD.flatMap(logLine => processLogLine(logLine,filterPlacementIds))
    // merges the event counts of all log lines of an auction
    val collapsedAdLogsByAuctionId = adLogsPerAuction.reduceByKey(_ |+| _)

    // Example: two impression lines and one click for an auction merge to Map(impression -> 2,
    // click -> 1), giving flags 1, 1, 0.
    val adLogRows = collapsedAdLogsByAuctionId.map {
      case (auctionId, events) => AdLog(
        auctionId,
        if (events.getOrElse("impression", 0) > 0) 1 else 0,
        if (events.getOrElse("click", 0) > 0) 1 else 0,
        if (events.getOrElse("video_start", 0) > 0) 1 else 0
      )
    }

    ac.session.createDataFrame[AdLog](adLogRows)
  }

}
