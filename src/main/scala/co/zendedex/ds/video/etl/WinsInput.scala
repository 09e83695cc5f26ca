/*
 * Reads wins log files with Spark, takes the first normalized auction id from each line that has
 * one, and returns the distinct ids gathered on the driver.
 */
package co.zendedex.ds.video.etl

import co.zendedex.ds.video.common.AppContext

/**
  * Reads auction ids from the wins log format.
  */
object WinsInput {
  def readUniqueAuctionIds(winsLogFiles: TraversableOnce[String])(implicit ac: AppContext): Set[String] = {
    val winsFilesToContentRDD = ac.session.sparkContext.textFile(winsLogFiles.mkString(","),
      minPartitions = ac.threads)
    winsFilesToContentRDD.flatMap(readWinsAuctionIds).collect.toSet
  }
  private val WINS_REGEX = """auctionId\t([a-zA-Z0-9_\-]+)""".r
  def readWinsAuctionIds(content: String): TraversableOnce[String] = {
    content.split("\n")
      .filter(!_.trim.isEmpty)
      .map { line =>
        // Lines with no match are dropped, and any later matches on the same line are ignored.
        WINS_REGEX.findAllMatchIn(line)
      }.filter(_.hasNext)
      .map(_.next.group(1))
      .map(ExtractionCommon.normalizeAuctionId)
  }
}
