/*
 * Unit tests of the ETL steps: naming log types from file paths, listing the days of a time frame,
 * parsing ad, conversion and win log lines, pulling fields from request JSON by path, deriving
 * request properties from path and fields, filtering requests by auction and reading them into a
 * DataFrame, and laying out converter rows in header order. Most run without Spark; readAsDF and
 * rddToDF use the shared test session.
 */
package co.zendedex.ds.video.etl

import co.zendedex.ds.video.TestSpark._
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test

class EtlTest {

  private def request(auction: String, pid: Int) =
    s"""BIDREQUEST t auctionId $auction {"id":"$auction","exchange":"adzerk","site":{"name":"S"}}
       |BIDRESPONSE t {"bidData":{"bids":[{"ext":{"pid":"$pid"}}]}}""".stripMargin

  @Test def logTypeFromFileName(): Unit = {
    // With both WINS and REQ parts in one name, the result is WINS; a REQ joined by '-' and not
    // '_' gives ADLOGS.
    assertEquals(REQ, LogType.fromFileName("s3n://b/2026-12-14/USEAST_adzerk_REQ-1.log"))
    assertEquals(WINS, LogType.fromFileName("2026-12-14/USEAST_adzerk_WINS-1_REQ-2.log"))
    assertEquals(ADLOGS, LogType.fromFileName("2026-12-14/USEAST_adzerk-REQ.log"))
  }

  @Test def timeFrameDays(): Unit = {
    val start = new DateTime(2026, 12, 14, 10, 0)
    // Days step from start by whole days while not past the end: the end two days and one hour on
    // gives three; an end before the start gives Nil.
    assertEquals(List(start, start.plusDays(1), start.plusDays(2)), TimeFrame.daysBetween(start, start.plusDays(2).plusHours(1)))
    assertEquals(Nil, TimeFrame.daysBetween(start, start.minusDays(1)))
    val lateStart = new DateTime(2026, 12, 14, 23, 40)
    // Thirty minutes across midnight still yields the next day, even though start plus one day
    // lies past the end.
    assertEquals(List(lateStart, lateStart.plusDays(1)), TimeFrame.daysBetween(lateStart, lateStart.plusMinutes(30)))
    // 24 * 60 minutes pulls the start back one day and leaves the end as it was.
    val lenient = TimeFrame(start, start.plusMinutes(30)).withLongerStartInMinutes(24 * 60)
    assertEquals((start.minusDays(1), start.plusMinutes(30)), (lenient.start, lenient.end))
    assertEquals(List("20261213", "20261214"), lenient.daysBetweenFormatted("YYYYMMdd"))
  }

  @Test def adAndConversionLogLines(): Unit = {
    // The event name is lower-cased into a count of 1, and AB-1 becomes ab1; the placement must be
    // in the given set.
    assertEquals(Some(("ab1", Map("video_start" -> 1))),
      AdLogsInput.processLogLine("t event=VIDEO_START auctionId=AB-1 placementId=7", Set("7")))
    // Placement 8 is outside the set, and the next line has no auctionId; both yield None.
    assertEquals(None, AdLogsInput.processLogLine("event=CLICK auctionId=AB-1 placementId=8", Set("7")))
    assertEquals(None, AdLogsInput.processLogLine("event=CLICK placementId=7", Set("7")))
    assertEquals(Some(("ab1", Map("register" -> 1))),
      ConversionLogsInput.processLogLine("""{"auctionId":"AB-1","conversionType":"Register","orderId":1}"""))
    // A line without conversionType yields None.
    assertEquals(None, ConversionLogsInput.processLogLine("""{"auctionId":"ab1","orderId":1}"""))
  }

  @Test def parseJsonPaths(): Unit = {
    val json = """{"a":{"b":"x","n":1},"l":["p","q"],"arr":[{"v":1},{"v":2}],"n":{"m":[1,{"k":"z"}]},"t":true}"""
    // Dots walk objects, [*] joins all array elements with '.', [n] picks an element, and numbers
    // and booleans come back as strings; "missing" is absent from the result, not empty.
    assertEquals(Map("ab" -> "x", "list" -> "p.q", "second" -> "2", "deep" -> "z", "t" -> "true"),
      RequestsInput.parseJson(json, Map("a.b" -> "ab", "l[*]" -> "list", "arr[1].v" -> "second", "n.m[1].k" -> "deep",
        "t" -> "t", "missing" -> "missing")))
  }

  @Test def requestProperties(): Unit = {
    // The path, Spark split suffix included, supplies day_ts 20261214 and the USEASTVIP
    // datacenter; www stays in the domain with its port, and pid becomes the Int placementid.
    val site = RequestsProcessor.process("s3n://b/2026-12-14/USEASTVIP_adx_REQ-1.log:0+10", Map("auctionid" -> "a",
      "exchange" -> "adx", "site_name" -> "S", "site_domain" -> "https://www.example.com:8080/p", "device_osv" -> "14.2.1",
      "geo_citycode" -> "NYC", "geo_city" -> "New York", "pid" -> "12", "app_publisher_id" -> "ap"))
    assertEquals(List(20261214, "US_EAST_VIP", "MWEB", "www.example.com:8080", "14.2", "NYC", 12, "ap"),
      List(site.day_ts, site.datacenter, site.app_site_ind, site.domain, site.device_osv, site.loc_city, site.placementid, site.publisher))
    val app = RequestsProcessor.process("b/2026-12-13/Europe_adzerk_REQ-1.log", Map("auctionid" -> "b",
      "exchange" -> "adzerk", "app_bundle" -> "com.game", "device_osv" -> "14", "geo_citycode" -> "NYC", "geo_city" -> "New York"))
    // This request expects geo_city, not geo_citycode, and the Europe prefix gives a null
    // datacenter; absent pid and publisher become 0 and "".
    assertEquals(List(20261213, null, "INAPP", "com.game", "14", "New York", 0, ""),
      List(app.day_ts, app.datacenter, app.app_site_ind, app.domain, app.device_osv, app.loc_city, app.placementid, app.publisher))
  }

  @Test def requestsFilteredByAuction(): Unit = {
    val content = request("AB-1", 7) + "\n" + request("CD-2", 8)
    // The filter compares normalised ids, so AB-1 passes for "ab1" and CD-2 is dropped.
    assertEquals(List(("ab1", "7", "S")),
      RequestsInput.readReqsFiltered(content, Set("ab1")).toList.map(r => (r("auctionid"), r("pid"), r("site_name"))))
    assertEquals(List("ab1", "cd2"), RequestsInput.readReqs(content).toList.map(_("auctionid")))
    // parseLine returns only the first request in the content.
    assertEquals(Some("ab1"), RequestsInput.parseLine(content).map(_("auctionid")))
    assertEquals(None, RequestsInput.parseLineFiltered(request("CD-2", 8), Set("ab1")))

    // Blank lines separate the requests in the file, and the dated folder gives day_ts and
    // datacenter.
    val file = writeFile(tempDir().resolve("2026-12-14/USEAST_adzerk_REQ-1.log"), Seq(content.replace("\nBIDREQUEST", "\n\nBIDREQUEST")))
    val rows = RequestsInput.readAsDF(Seq(file.toString), Set("cd2")).collect()
    assertEquals(List(("cd2", 8, "US_EAST", 20261214)),
      rows.toList.map(r => (r.getAs[String]("auctionid"), r.getAs[Int]("placementid"), r.getAs[String]("datacenter"), r.getAs[Int]("day_ts"))))
  }

  @Test def winsAuctionIds(): Unit = {
    // The id is the tab-separated field after auctionId; AB-12 and ab12 collapse to one, and lines
    // without the token are skipped.
    val file = writeFile(tempDir().resolve("wins.log"), Seq("x\tauctionId\tAB-12\ty", "auctionId\tab12", "no id", "", "auctionId\tCD-3"))
    assertEquals(Set("ab12", "cd3"), WinsInput.readUniqueAuctionIds(Seq(file.toString)))
  }

  @Test def converterRowsFollowHeader(): Unit = {
    val df = CMDataConverter.rddToDF(session.sparkContext.parallelize(Seq(Map("placementid" -> "5", "banner" -> "h", "x" -> "y"))))(session)
    assertEquals(CMDataConverter.header, df.columns.toList)
    // Values land in header column positions, the unknown key x is dropped, and absent columns
    // hold the two characters \N.
    assertEquals(List("\\N", "\\N", "\\N", "5", "h"), df.collect().head.toSeq.toList)
  }
}
