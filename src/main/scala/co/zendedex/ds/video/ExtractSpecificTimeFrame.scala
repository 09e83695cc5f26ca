/*
 * Parses the command-line arguments, builds a time window ending a set number of minutes before
 * now, and hands that window with the other arguments to extract.extractTimeFrame. A parse failure
 * prints the error and exits with status 1.
 */
package co.zendedex.ds.video

import co.zendedex.ds.video.etl.TimeFrame
import org.apache.logging.log4j.scala.Logging

object ExtractSpecificTimeFrame extends Logging {
  def main(args: Array[String]): Unit = {

    // fold runs the first handler on a parse error and the second on parsed arguments.
    Arguments.parseExtractSpecificTimeFrameArguments(args).fold({ err =>
      System.err.println(err.description)
      // The nonzero status tells the calling process the run failed, and no extraction starts.
      System.exit(1)
    }, { arguments =>
      // The window ends minutesToShiftBack before now and spans minutesToScan, e.g. shift 10 and
      // scan 60 at 12:00 gives 10:50 to 11:50.
      val endOfScanTime = org.joda.time.DateTime.now().minusMinutes(arguments.minutesToShiftBack)
      val timeFrame = TimeFrame(endOfScanTime.minusMinutes(arguments.minutesToScan), endOfScanTime)
      logger.info(s"Extraction command line arguments: $arguments")
      extract.extractTimeFrame(env = arguments.env, campaignIds = arguments.campaignIds, exchanges = arguments.exchanges,
        output = arguments.outputFile, outputHeader = arguments.outputHeaderFile, overwrite = arguments.overwrite,
        sparkMaster = arguments.sparkMaster, timeFrame = timeFrame, threads = arguments.threads)
    })
  }

}
