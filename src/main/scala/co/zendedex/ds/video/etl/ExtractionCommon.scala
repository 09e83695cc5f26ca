package co.zendedex.ds.video.etl

object ExtractionCommon {

  /**
    * Auction ids in the logs have different case and some have dashes. Removes dashes and converts to lower case
    * @param auctionId auction id
    * @return normalized auction id
    */
  def normalizeAuctionId( auctionId: String ): String = {
    // For example "AB-cd-12" becomes "abcd12".
    auctionId.replace("-","").toLowerCase
  }

  /**
   * Throws NoSuchElementException when props has no "auctionId" key.
   */
  def takeOutAuctionIdAsKey(props: Map[String, String]) : (String, Map[String,String]) = {
    (normalizeAuctionId(props("auctionId")), props - "auctionId")
  }

}
