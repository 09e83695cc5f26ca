/*
 * Builds one RequestResponse row from a flat map of string properties and the path of the file the
 * record came from. The day and the data center come from the file path, and every other column
 * comes from a props key. Missing keys become null, an empty string or zero, depending on the
 * column. REQ_EXTRACTION_MAP pairs request and response paths with the short keys that process
 * reads.
 */
package co.zendedex.ds.video.etl

/**
 * One output row. String columns can be null when their source key is absent, and day_ts holds the
 * day as an eight-digit yyyyMMdd number.
 */
case class RequestResponse(auctionid: String, day_ts: Int, timestamp: String, timezone_offset: Short,
                           exchange2: String, app_site_ind: String, domain: String, publisher: String, category: String,
                           device_make: String, device_os: String, device_model: String, device_language: String,
                           device_osv: String, loc_country: String, loc_state: String, loc_city: String, zip: String,
                           datacenter: String, browser: String, formats: String, impression_position_val: Short,
                           impression_viewability: Short, placementid: Int)

object RequestsProcessor {
  // captures the "yyyy-MM-dd" directory and the data center prefix of the file name in "/<day>/<datacenter>_..."
  private val DAY_TS_AND_DATA_CENTER_REGEX = "\\/(\\d{4}-\\d{2}-\\d{2})\\/([^_]+)_".r
  private val EXTRACT_DOMAIN_REGEX = "(http|https):\\/\\/([^/]*)".r
  /**
   * Only these data center prefixes are recognised, and process turns any other prefix into null.
   */
  private val DATA_CENTER_RENAME = Map(
    "ASIA" -> "ASIA",
    "EUROPE" -> "EUROPE",
    "USWEST" -> "US_WEST",
    "USEAST" -> "US_EAST",
    "CHINA" -> "CHINA",
    "EUROPEVIP" -> "EUROPE_VIP",
    "USWESTVIP" -> "US_WEST_VIP",
    "USEASTVIP" -> "US_EAST_VIP"
  );

  /**
   * The file name must match the day and data center pattern, or the .get call throws. The props
   * map must hold "auctionid" and "exchange", or props(...) throws.
   */
  def process(fileName: String, props: Map[String, String]): RequestResponse = {
    val m = DAY_TS_AND_DATA_CENTER_REGEX.findFirstMatchIn(fileName).get
    // Removing the dashes turns a yyyy-MM-dd directory into an integer of the form yyyyMMdd.
    val dayTs = m.group(1).replace("-", "").toInt
    val dataCenter = DATA_CENTER_RENAME.getOrElse(m.group(2), null)
    // The version is split on a literal dot, and only the first two parts are used later, so
    // "14.4.1" becomes "14.4".
    val deviceOsVersionParts = props.get("device_osv").fold(List.empty[String])(
      osv => osv.split("\\.").toList)

    // Numeric columns fall back to 0 when their key is absent, but they throw
    // NumberFormatException on text that is not a number. For domain, site_domain takes priority
    // over app_bundle, and a site_domain without a scheme is kept as it is. For publisher and
    // category, site values win over app values, and the result is an empty string when neither is
    // present. For the "adx" exchange, loc_city takes the city code instead of the city name.
    RequestResponse(
      auctionid = props("auctionid"),
      day_ts = dayTs,
      timestamp = props.getOrElse("timestamp", null),
      timezone_offset = props.get("timezone_offset").fold(0.toShort)(_.toShort),
      exchange2 = props.getOrElse("exchange", null),
      app_site_ind = if (props.contains("site_name")) "MWEB" else "INAPP",
      domain = if (props.contains("site_domain")) EXTRACT_DOMAIN_REGEX.findFirstMatchIn(props("site_domain")).
        fold(props("site_domain"))(_.group(2)) else props.getOrElse("app_bundle", null),
      publisher = List("site_publisher_id", "app_publisher_id").map(props.get)
        .find(_.isDefined).fold("")(_.get),
      category = List("site_categories", "app_categories").map(props.get)
        .find(_.isDefined).fold("")(_.get),
      device_make = props.getOrElse("device_make", null),
      device_os = props.getOrElse("device_os", null),
      device_model = props.getOrElse("device_model", null),
      device_language = props.get("device_language").fold("")(_.toLowerCase),
      device_osv = if (deviceOsVersionParts.isEmpty) null
      else if (deviceOsVersionParts.length == 1) deviceOsVersionParts(0)
      else deviceOsVersionParts(0) + "." + deviceOsVersionParts(1),
      loc_country = props.getOrElse("geo_country_code", null),
      loc_state = props.getOrElse("geo_region", null),
      loc_city = if ("adx".equals(props("exchange"))) props.getOrElse("geo_citycode", null)
      else props.getOrElse("geo_city", null),
      zip = props.getOrElse("geo_zip", null),
      datacenter = dataCenter,
      browser = props.getOrElse("device_browser", null),
      impression_position_val = props.get("impression_position_val").fold(0.toShort)(_.toShort),
      impression_viewability = props.get("impression_viewability").fold(0.toShort)(_.toShort),
      formats = props.getOrElse("formats", null),
      placementid = props.get("pid").fold(0)(_.toInt)
    )
  }
  /**
   * Maps source field paths to the property keys that process looks up. The "creativeid" key is
   * not read by process.
   */
  val REQ_EXTRACTION_MAP = Map(
    "request.id" -> "auctionid",
    "request.exchange" -> "exchange",
    "request.site.name" -> "site_name",
    "request.site.domain" -> "site_domain",
    "request.app.bundle" -> "app_bundle",
    "request.timestamp" -> "timestamp",
    "response.bidData.bids[0].ext.timezone_offset" -> "timezone_offset",
    "request.app.publisher.id" -> "app_publisher_id",
    "request.site.publisher.id" -> "site_publisher_id",
    "request.app.cat[*]" -> "app_categories",
    "request.site.cat[*]" -> "site_categories",
    "request.device.osv" -> "device_osv",
    "request.device.make" -> "device_make",
    "request.device.os" -> "device_os",
    "request.device.model" -> "device_model",
    "request.device.language" -> "device_language",
    "response.creativeId" -> "creativeid",
    "response.bidData.bids[0].ext.pid" -> "pid",
    "request.device.browser" -> "device_browser",
    "request.imp[0].banner.pos" -> "impression_position_val",
    "request.unparseable.viewability" -> "impression_viewability",
    "request.location.countryCode" -> "geo_country_code",
    "request.location.regionCode" -> "geo_region",
    "request.location.cityName" -> "geo_city",
    "request.location.cityCode" -> "geo_citycode",
    "request.location.postalCode" -> "geo_zip",
    "request.imp[0].formats[*]" -> "formats"
  )}
