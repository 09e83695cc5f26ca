/*
 * Turns Bidder log text into rows. A regex finds a BIDREQUEST line carrying an auction id and
 * request JSON, followed by a BIDRESPONSE line carrying response JSON. Filtered variants drop
 * auctions whose normalized id is not in a given set. Both JSON bodies are then streamed through
 * Jackson to pull out values at requested paths. Property keys prefixed "request." or "response."
 * choose the body, and their values name the output columns; readAsDF applies the first-match
 * filtered variant to each Spark chunk and hands each map with its file name to
 * RequestsProcessor.process.
 */
package co.zendedex.ds.video.etl

import co.zendedex.ds.video.common.AppContext
import co.zendedex.ds.video.common.spark._
import com.fasterxml.jackson.core.JsonToken
import org.apache.spark.sql.DataFrame

import scala.util.Try

/**
  * This is the class that reads the results from the Bidder request/response logs which are stored as text files.
  */
object RequestsInput {
  /**
    * @param reqsLogFiles a collection of paths of Bidder log files
    * @param filterAuctionIds set of (normalized) auction identifiers; only the requests of these auctions are kept
    * @return a DataFrame with parsed and flattened auctions' contents read from requests + responses from the Bidder log
    */
  def readAsDF(reqsLogFiles: TraversableOnce[String], filterAuctionIds: Set[String])(implicit ac: AppContext): DataFrame = {
    // Broadcast once so each executor reads the filter set from a local copy rather than having it
    // shipped inside every task closure.
    val fids = ac.session.sparkContext.broadcast(filterAuctionIds)

    // Each record is one chunk separated by blank lines, paired with its file name;
    // parseLineFiltered keeps only the first request/response pair in a chunk.
    val reqsFilesToContentRDD = ac.session.sparkContext.textFileWithFileNames(reqsLogFiles.mkString(","), "\n\n")

    val reqs =
      reqsFilesToContentRDD.flatMap{ case (fn, fc) =>
        // A chunk with no match, a filtered-out auction or unparseable JSON yields None and
        // disappears in the flatMap.
        parseLineFiltered(fc, fids.value)
          .map(fn -> _)
      }.map{ case (n, d) =>
        RequestsProcessor.process(n, d)
      }

    ac.session.createDataFrame(reqs)
  }

  // Groups: 1 - auction id, 2 - request JSON, 3 - response JSON on the following line
  private val REQS_REGEX =
    """(?m)^BIDREQUEST.*?auctionId\s+([\w-]+)\s+(\{.*?\})
^BIDRESPONSE.*?(\{.*?\})$""".r

  /**
   * Filtered variants check the id captured by the regex before any JSON parsing, so skipped
   * auctions cost no Jackson work. The read* forms scan every match in the content; the parseLine*
   * forms take only the first.
   */
  def readReqsFiltered(content: String, filterAuctionIds: Set[String]): TraversableOnce[Map[String, String]] =
    readReqsFilteredAndDynamic(content, RequestsProcessor.REQ_EXTRACTION_MAP, filterAuctionIds)

  def readReqs(content: String): TraversableOnce[Map[String, String]] =
    readReqsDynamic(content, RequestsProcessor.REQ_EXTRACTION_MAP)

  /**
   * After parsing, the "auctionid" entry of the merged map is read and normalized, so the
   * properties must produce an output named auctionid.
   */
  def readReqsFilteredAndDynamic(content: String, properties: Map[String, String], filterAuctionIds: Set[String]): TraversableOnce[Map[String, String]] =
    REQS_REGEX.findAllMatchIn(content)
      .filter(m => filterAuctionIds.contains(ExtractionCommon.normalizeAuctionId(m.group(1))))
      .map(m => (m.group(2), m.group(3)))
      .flatMap(parseRequestResponsePair(_, properties))
      .map(m => m + ("auctionid" -> ExtractionCommon.normalizeAuctionId(m("auctionid"))))

  def readReqsDynamic(content: String, properties: Map[String, String]): TraversableOnce[Map[String, String]] =
    REQS_REGEX.findAllMatchIn(content)
      .map(m => (m.group(2) ,m.group(3)))
      .flatMap(parseRequestResponsePair(_, properties))
      .map(m => m + ("auctionid" -> ExtractionCommon.normalizeAuctionId(m("auctionid"))))

  def parseLineFiltered(content: String, filterAuctionIds: Set[String]): Option[Map[String, String]] =
    parseLineWithPropertiesFiltered(content, RequestsProcessor.REQ_EXTRACTION_MAP, filterAuctionIds)

  def parseLine(content: String): Option[Map[String, String]] =
    parseLineWithProperties(content, RequestsProcessor.REQ_EXTRACTION_MAP)

  def parseLineWithProperties(content: String, properties: Map[String, String]): Option[Map[String, String]] =
    REQS_REGEX.findFirstMatchIn(content)
      .map(m => (m.group(2), m.group(3)))
      .flatMap(parseRequestResponsePair(_, properties))
      .map(m => m + ("auctionid" -> ExtractionCommon.normalizeAuctionId(m("auctionid"))))

  def parseLineWithPropertiesFiltered(content: String, properties: Map[String, String], filterAuctionIds: Set[String]): Option[Map[String, String]] =
    REQS_REGEX.findFirstMatchIn(content)
      .filter(m => filterAuctionIds.contains(ExtractionCommon.normalizeAuctionId(m.group(1))))
      .map(m => (m.group(2), m.group(3)))
      .flatMap(parseRequestResponsePair(_, properties))
      .map(m => m + ("auctionid" -> ExtractionCommon.normalizeAuctionId(m("auctionid"))))

  /**
   * Splits properties by prefix and strips it, e.g. "response.seatbid" becomes path "seatbid" in
   * the response JSON, keeping the same output name.
   */
  private def parseRequestResponsePair(request: (String, String), properties: Map[String, String]) = {
    val requestProperties = properties.filterKeys(_.startsWith("request."))
      .map(p => (p._1.substring("request.".length), p._2))
    val responseProperties = properties.filterKeys(_.startsWith("response."))
      .map(p => (p._1.substring("response.".length), p._2))

    // Malformed JSON, or a body that does not start with an object, makes parseJson throw, which
    // Try turns into None.
    val requestPortion = Try(parseJson(request._1, requestProperties)).toOption
    val responsePortion = Try(parseJson(request._2, responseProperties)).toOption

    // Both halves must parse; on an output-name clash the response value wins.
    requestPortion.flatMap(x => responsePortion.map(y => x ++ y))
  }

  private val JSON_FACTORY = new com.fasterxml.jackson.core.JsonFactory()

  /**
    * Streams through the JSON and collects the values found at the requested paths.
    * Paths containing "[*]" collect all list values, joined with ".".
    */
  def parseJson(json: String, requestedProperties:Map[String, String]): Map[String, String] = {
    // List paths drop "[*]", so "cur[*]" matches as soon as the parser reaches field "cur", and
    // the scalars that follow are gathered.
    val requestedLists = requestedProperties.filter(_._1.contains("[*]"))
      .map(p => (p._1.replace("[*]", ""), p._2))
    val requestedAttributes = requestedProperties.filter(!_._1.contains("[*]"))

    // contextStr is the current path, built by appending field names, "." for objects and "[i]"
    // for array slots. contextStack keeps each appended piece so it can be cut off the end again,
    // and arrayIndexes keeps the current slot of each open array.
    var contextStack: List[String] = Nil
    var arrayIndexes: List[Int] = Nil
    var contextStr = ""
    var collectedProperties:Map[String, String] = Map.empty
    var noMoreData = false
    var collectionDestination = ""
    var collectedList:List[String] = Nil
    var isCollectingList = false
    val jParser = JSON_FACTORY.createParser(json)
    // The root object is consumed here without a push, so its END_OBJECT later meets an empty
    // stack and ends the loop.
    assert(jParser.nextToken() == JsonToken.START_OBJECT)
    // Stops early once every requested path is filled; a path absent from the JSON keeps the loop
    // running to the root's end.
    while (requestedAttributes.size + requestedLists.size != collectedProperties.size && !noMoreData) {
      // Get the next token
      jParser.nextToken() match {
        // An array starts at slot [0], e.g. field "imp" followed by [ gives "imp[0]".
        case JsonToken.START_ARRAY =>
          arrayIndexes = 0 :: arrayIndexes
          contextStack = "[0]" :: contextStack
          contextStr += "[0]"
        // Removes the slot marker and ends any list collection by joining the gathered values with
        // ".", e.g. ["USD","EUR"] gives "USD.EUR"; the array then closes like a finished value.
        case JsonToken.END_ARRAY =>
          contextStr = contextStr.substring(0, contextStr.length - contextStack.head.length)
          contextStack = contextStack.tail
          arrayIndexes = arrayIndexes.tail
          if (isCollectingList) {
            isCollectingList = false
            collectedProperties += collectionDestination -> collectedList.reverse.mkString(".")
          }
          // An array nested in another array advances the outer slot; otherwise the field name
          // that held the array is removed.
          if (contextStack.head.startsWith("[")) {
            contextStr = contextStr.substring(0, contextStr.length - contextStack.head.length)
            contextStack = contextStack.tail
            val i = arrayIndexes.head + 1
            arrayIndexes = i :: arrayIndexes.tail
            contextStack = s"[$i]" :: contextStack
            contextStr += s"[$i]"
          }
          else {
            contextStr = contextStr.substring(0, contextStr.length - contextStack.head.length)
            contextStack = contextStack.tail
          }
        case JsonToken.START_OBJECT =>
          contextStack = "." :: contextStack
          contextStr += "."
        // Leaving a nested object removes its "." and then either advances the enclosing array
        // slot, so "imp[0]." becomes "imp[1]", or removes the owning field name.
        case JsonToken.END_OBJECT =>
          if (contextStack.isEmpty)
            noMoreData = true
          else {
            contextStr = contextStr.substring(0, contextStr.length - contextStack.head.length)
            contextStack = contextStack.tail
            if (contextStack.head.startsWith("[")) {
              contextStr = contextStr.substring(0, contextStr.length - contextStack.head.length)
              contextStack = contextStack.tail
              val i = arrayIndexes.head + 1
              arrayIndexes = i :: arrayIndexes.tail
              contextStack = s"[$i]" :: contextStack
              contextStr += s"[$i]"
            }
            else {
              contextStr = contextStr.substring(0, contextStr.length - contextStack.head.length)
              contextStack = contextStack.tail
            }
          }
        // Names are appended without a separator because the parent object already added ".", so
        // "site." plus "page" gives "site.page".
        case JsonToken.FIELD_NAME =>
          val fieldName = jParser.getCurrentName
          contextStack = fieldName :: contextStack
          contextStr += fieldName
          if (requestedLists.contains(contextStr)) {
            isCollectingList = true
            collectedList = Nil
            collectionDestination = requestedLists(contextStr)
          }
        // Scalars are read as strings, and one value can feed both a list under collection and a
        // matching single path.
        case JsonToken.VALUE_FALSE | JsonToken.VALUE_TRUE | JsonToken.VALUE_NULL |
             JsonToken.VALUE_NUMBER_FLOAT | JsonToken.VALUE_NUMBER_INT | JsonToken.VALUE_STRING =>
          if (isCollectingList) {
            collectedList = jParser.getValueAsString::collectedList
          }
          if (requestedAttributes.contains(contextStr))
            collectedProperties += requestedAttributes(contextStr) -> jParser.getValueAsString
          // A finished value moves an array to its next slot, e.g. "cur[0]" to "cur[1]", or
          // removes its field name so the next sibling starts from the parent path.
          if (contextStack.head.startsWith("[")) {
            contextStr = contextStr.substring(0, contextStr.length - contextStack.head.length)
            contextStack = contextStack.tail
            val i = arrayIndexes.head + 1
            arrayIndexes = i :: arrayIndexes.tail
            contextStack = s"[$i]" :: contextStack
            contextStr += s"[$i]"
          }
          else {
            contextStr = contextStr.substring(0, contextStr.length - contextStack.head.length)
            contextStack = contextStack.tail
          }
        case _ =>
      }
    }
    // Closes the parser whether the loop ended by filling all paths or by reaching the root's end.
    jParser.close()
    collectedProperties
  }
}
