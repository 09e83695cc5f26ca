package co.zendedex.ds.video.etl

import co.zendedex.ds.video.data.{Environment, ExchangeAndDataCenter}
import com.amazonaws.services.s3.model.S3ObjectSummary
import org.apache.logging.log4j.scala.Logging
import org.joda.time.{DateTime, Days}

case class TimeFrame(start: DateTime, end: DateTime)  extends Logging {

  // How far (one day) the start is moved back when scanning ad log folders
  private val AD_LOGS_LENIENCY_IN_MINUTES = 24 * 60

  def logIterator(env: Environment, exchangesAndDataCenters: Traversable[ExchangeAndDataCenter], ignoreCorrupted : Boolean = false):
  Iterator[S3ObjectSummary] = {

    // The lenient time frame selects the folders, records are filtered by time just below

    val lenientTimeFrame = withLongerStartInMinutes(AD_LOGS_LENIENCY_IN_MINUTES)
    logger.info(s"Scanning log folders: ${lenientTimeFrame.daysBetweenFormatted().mkString(",")}")

    val iterator = lenientTimeFrame.daysBetweenFormatted()
      // create an iterator over the keys in S3 for each day folder
      .map(folder => new S3LogsIterator(env.logsBucket, folder))
      // combine the daily iterators into one huge iterator using foldLeft
      .foldLeft(Iterator[S3ObjectSummary]())((x, y) => x ++ y)

    var unifiedIterator = iterator
      // then filter on only the exchanges and data centers given
      .filter(obj => exchangesAndDataCenters
      .exists { case ExchangeAndDataCenter(exchange, dataCenter, _) =>
        // A key passes if it contains both the exchange and the data center as substrings. The
        // third field is ignored.
        obj.getKey.contains(dataCenter) && obj.getKey.contains(exchange) })
      // and only the records within the given time frame
      .filter(obj => {
      val modifiedDate = new DateTime(obj.getLastModified)
      LogType.isReqOrWinsLog(obj.getKey) match {
        // Request and win logs keep the day-earlier lenient start, while other logs must fall
        // after the exact start. Both bounds are exclusive.
        case true => modifiedDate.isAfter(lenientTimeFrame.start) && modifiedDate.isBefore(end)
        case _ => modifiedDate.isAfter(start) && modifiedDate.isBefore(end)
      }
    })

    if (ignoreCorrupted) {
      // Keys ending in ".C.closed.gz" are dropped only when ignoreCorrupted is set.
      unifiedIterator = unifiedIterator.filter(obj => !obj.getKey.endsWith(".C.closed.gz"))
    }

    unifiedIterator
  }

  def conversionLogIterator(env: Environment): Iterator[S3ObjectSummary] = {
	val lenientTimeFrame = withLongerStartInMinutes(AD_LOGS_LENIENCY_IN_MINUTES)
    val conversionFolders = lenientTimeFrame.daysBetweenFormatted("YYYYMMdd").map(x => s"day_ts=$x")
    logger.info(s"Scanning conversion log folders: ${conversionFolders.mkString(",")}")

    conversionFolders
      // create an iterator over the keys in S3 for each day folder
      .map(folder => new S3LogsIterator(env.conversionLogsBucket, folder))
      // combine the daily iterators into one huge iterator using foldLeft
      .foldLeft(Iterator[S3ObjectSummary]())((x, y) => x ++ y)
  }

  def daysBetween(): List[DateTime] = TimeFrame.daysBetween(start, end)

  def daysBetweenFormatted(format: String = "YYYY-MM-dd"): List[String] = TimeFrame.daysBetweenFormatted(start, end, format)

  // Only the start moves. The end stays the same.
  def withLongerStartInMinutes(minutes: Int): TimeFrame = TimeFrame(start.minusMinutes(minutes), end)

}

object TimeFrame {
  def daysBetween(start: DateTime, end: DateTime): List[DateTime] = {
    // The range is inclusive, so a frame spanning n calendar days yields n + 1 entries. Calendar
    // days are counted from start, and an end on a day before start's gives an empty list.
    Range.inclusive(0, Days.daysBetween(start.toLocalDate, end.toLocalDate).getDays).map(start plusDays _).toList
  }

  def daysBetweenFormatted(start: DateTime, end: DateTime, format: String): List[String] = {
    daysBetween(start, end).map(d => d.toString(format))
  }
}
