package co.zendedex.ds.video.etl

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Row, SparkSession}

/**
  * Base class for converting RDD[Map[String, String]] to DataFrame
  *
  * @param header a list of string for header
  */
@SerialVersionUID(1L)
sealed abstract class DFConverter(val header: List[String]) extends Serializable {
  /**
   * Every column is a nullable string, in header order; lazy, so it is built once per converter.
   */
  lazy val dfSchema: StructType = {
    header.foldLeft(new StructType)((s, fieldName) => s.add(StructField(fieldName, StringType, nullable = true)))
  }

  /**
    * convert from map to row, missing keys become "\N"
    */
  def convertToRow(source: Map[String, String]): Row = {
    // Values follow header order so each position lines up with dfSchema; keys not in header are
    // dropped.
    Row.fromSeq(header.map { k =>
      // Absent keys get the two-character string backslash-N rather than null, so the nullable
      // columns stay non-null for these rows.
      source.getOrElse(k, "\\N")
    })
  }

  /**
    * Convert incoming records to DataFrame
    *
    * @param source : source RDD of Map[String, String]
    * @param session : spark session
    * @return organized data
    */
  def rddToDF(source: RDD[Map[String, String]])(implicit session: SparkSession): DataFrame = {
    session.createDataFrame(source.map(convertToRow), dfSchema)
  }
}

/**
  * Converter CM data
  */
object CMDataConverter extends DFConverter(header = List(
  "banner_size",
  "sub_account_id",
  "ad_type",
  "placementid",
  "banner"
))

/**
  * Converter Ad Log Data
  */
object AdLogsDataConverter extends DFConverter(header = List(
  "auctionid",
  "impression",
  "click",
  "download",
  "buy",
  "register",
  "video_start"
))

/**
  * Converter Request Data
  */
object ReqsDataConverter extends DFConverter(header = List(
  "auctionid",
  "day_ts",
  "timestamp",
  "timezone_offset",
  "exchange2",
  "app_site_ind",
  "domain",
  "publisher",
  "category",
  "device_make",
  "device_os",
  "device_model",
  "device_language",
  "device_osv",
  "loc_country",
  "loc_state",
  "loc_city",
  "zip",
  "datacenter",
  "browser",
  "formats",
  "impression_position_val",
  "impression_viewability",
  "placementid"
))
