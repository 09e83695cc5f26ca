/*
 * Runs extract.extractTimeFrame end to end against the MariaDB and S3 services. insertCampaign
 * seeds campaign metadata keyed around 9101, and putLogs uploads ad events, bid requests and
 * conversions stamped with the current time. Both must run before extraction, which then covers
 * the last thirty minutes. The test reads the tab-separated output back against its separate
 * header and expects one row per auction that has ad events, with metadata, request fields and
 * event counts joined onto it.
 */
package co.zendedex.ds.video

import java.nio.file.{Files, Path}
import java.sql.DriverManager

import co.zendedex.ds.video.TestSpark._
import co.zendedex.ds.video.data.PRD
import co.zendedex.ds.video.etl.TimeFrame
import com.amazonaws.services.s3.AmazonS3Client
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

/**
 * Needs the MariaDB and S3Proxy that bin/services starts.
 */
class ExtractTest {

  /**
   * REPLACE INTO lets reruns overwrite the same keyed rows instead of failing on duplicates.
   * Values bind by position, so each sequence must follow its table's column order.
   */
  private def insertCampaign(): Unit = {
    val connection = DriverManager.getConnection("jdbc:mariadb://localhost:3306/spotgames_cm", "cm", "cm")
    try {
      val rows = Seq(
        "exchanges" -> Seq(9101, "adzerk", "adzerk"),
        "campaign_exchanges" -> Seq(9101, 9101),
        "data_centers" -> Seq(9101, "US_EAST", 9101),
        "campaigns" -> Seq(9101, 55),
        "ad_types" -> Seq(9101, "video"),
        "sizes" -> Seq(9101, 640, 480),
        "creatives" -> Seq(9101, "hash1", 9101, 9101),
        "placements" -> Seq(9101, 9101, 9101),
        "placements" -> Seq(9102, 9101, 9101))
      for ((table, values) <- rows) {
        // The table name is interpolated because JDBC binds only values; the placeholder count
        // matches the value count.
        val statement = connection.prepareStatement(s"REPLACE INTO $table VALUES (${values.map(_ => "?").mkString(",")})")
        // JDBC parameter indices start at 1.
        values.zipWithIndex.foreach { case (v, i) => statement.setObject(i + 1, v) }
        statement.executeUpdate()
      }
    } finally connection.close()
  }

  /**
   * The S3 client points at the endpoint in the s3.endpoint system property, and buckets are
   * created only when absent. Object keys carry today's date so the extraction finds them.
   */
  private def putLogs(): Unit = {
    val s3 = new AmazonS3Client()
    s3.setEndpoint(System.getProperty("s3.endpoint"))
    Seq(PRD.logsBucket, PRD.conversionLogsBucket).foreach(b => if (!s3.doesBucketExistV2(b)) s3.createBucket(b))
    val now = DateTime.now()
    val day = now.toString("YYYY-MM-dd")
    def request(auction: String, source: String, pid: Int) =
      // Each request is a BIDREQUEST line followed by a BIDRESPONSE line whose bid ext carries the
      // placement id.
      s"""BIDREQUEST $now auctionId $auction {"id":"$auction","exchange":"adzerk",$source,"device":{"os":"iOS","osv":"14.2.1"}}
         |BIDRESPONSE $now {"bidData":{"bids":[{"ext":{"pid":"$pid","timezone_offset":"-5"}}]}}""".stripMargin
    // The click uses "ex9101a" for auction EX-9101-A; the test expects both to count on one row,
    // so auction ids are matched after lower-casing and dropping hyphens.
    s3.putObject(PRD.logsBucket, s"$day/USEAST_adzerk_AD-9101.log", Seq(
      "event=IMPRESSION auctionId=EX-9101-A placementId=9101",
      "event=CLICK auctionId=ex9101a placementId=9101",
      "event=IMPRESSION auctionId=EX-9101-B placementId=9102",
      "event=VIDEO_START auctionId=EX-9101-B placementId=9102").mkString("\n"))
    // Requests are separated by blank lines. EX-9101-C has no ad events, and the assertions expect
    // no row for it.
    s3.putObject(PRD.logsBucket, s"$day/USEAST_adzerk_REQ-9101.log", Seq(
      request("EX-9101-A", """"site":{"name":"News","domain":"https://news.example.com/a"}""", 9101),
      request("EX-9101-B", """"app":{"bundle":"com.example.game"}""", 9102),
      request("EX-9101-C", """"site":{"name":"Blog"}""", 9101)).mkString("\n\n"))
    // Register and Buy arrive under the two spellings of the same auction and both land on row
    // ex9101a.
    s3.putObject(PRD.conversionLogsBucket, s"day_ts=${now.toString("YYYYMMdd")}/conversions-9101.json", Seq(
      """{"auctionId":"EX-9101-A","conversionType":"Register"}""",
      """{"auctionId":"ex9101a","conversionType":"Buy"}""").mkString("\n"))
  }

  /**
   * Only Spark's part- files hold data, so other files in the output folder are skipped.
   */
  private def readPart(folder: Path): List[String] =
    Files.list(folder).iterator().asScala.filter(_.getFileName.toString.startsWith("part-"))
      .flatMap(p => Files.readAllLines(p).asScala).toList

  @Test def extractJoinsRequestsPlacementsAdLogsAndConversions(): Unit = {
    insertCampaign()
    putLogs()
    val dir = tempDir()
    // The window from thirty minutes ago to one minute ahead covers every timestamp putLogs wrote.
    extract.extractTimeFrame(env = PRD, campaignIds = List(9101), exchanges = List("adzerk"),
      output = dir.resolve("data").toString, outputHeader = dir.resolve("header").toString, overwrite = false,
      sparkMaster = "local[2]", timeFrame = TimeFrame(DateTime.now().minusMinutes(30), DateTime.now().plusMinutes(1)),
      threads = 2)

    val header = readPart(dir.resolve("header")).head.split("\t").toList
    val lines = readPart(dir.resolve("data"))
    // The -1 limit keeps trailing empty fields, so each value stays aligned with its header
    // column.
    val rows = lines.map(l => header.zip(l.split("\t", -1)).toMap).map(r => r("auctionid") -> r).toMap
    // Two lines, keyed by the normalised ids: EX-9101-C is absent.
    assertEquals((Set("ex9101a", "ex9101b"), 2), (rows.keySet, lines.size))
    val (site, app) = (rows("ex9101a"), rows("ex9101b"))
    assertEquals(List("9101", "640x480", "55", "video", "hash1"),
      List("placementid", "banner_size", "sub_account_id", "ad_type", "banner").map(site))
    // The domain loses its scheme and path, the OS version is cut to two parts, and USEAST in the
    // file name becomes US_EAST.
    assertEquals(List("MWEB", "news.example.com", "US_EAST", "14.2", DateTime.now().toString("YYYYMMdd")),
      List("app_site_ind", "domain", "datacenter", "device_osv", "day_ts").map(site))
    assertEquals(List("1", "1", "0", "1", "1", "0"),
      List("impression", "click", "video_start", "buy", "register", "download").map(site))
    // The app auction has no conversion lines, and its buy column is expected empty, not "0".
    assertEquals(List("INAPP", "com.example.game", "1", "0", "1", ""),
      List("app_site_ind", "domain", "impression", "click", "video_start", "buy").map(app))
  }
}
