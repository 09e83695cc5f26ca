package co.zendedex.ds.video.etl

import org.apache.spark.sql.DataFrame
import org.mybatis.scala.config.Configuration
import org.mybatis.scala.mapping._
import org.mybatis.scala.session.Session
import co.zendedex.ds.video.data.ExchangeAndDataCenter
import co.zendedex.ds.video.common.AppContext
import co.zendedex.ds.video.data.Environment

case class Placement(banner_size: String, sub_account_id: Integer, ad_type: String, placementid: Int, banner: String)

/**
 * An access object for the Campaign Manager database
 */
case class CMDao (env: Environment) {
  lazy val context = CMDaoInternal.createContext(env.cmEnvironment)

  def getExchangesAndDataCentersByCampaignIds(campaignIds: Traversable[Int])(implicit s: Session): Traversable[ExchangeAndDataCenter] = {
    import scala.collection.JavaConverters._
    CMDaoInternal.getExchangesAndDataCentersByCampaignIds(campaignIds.toList.asJava)(s)
  }

  /**
   * Read the placements and return a DataFrame
   */
  def readPlacementsAsDF(campaignIds: Traversable[Int])(implicit ac: AppContext) : DataFrame ={
    import scala.collection.JavaConverters._

    // Read the placements in a read-only session
    val placements = context.readOnly { implicit session => CMDaoInternal.getPlacementsByCampaignIds(campaignIds.toList.asJava) }

    // Convert the case class to a DataFrame
    val rdd = ac.session.sparkContext.parallelize(placements, ac.threads)
    ac.session.createDataFrame(rdd)
  }
}

/**
 * 
 * Defines DB access to the Campaign Manager database
 */
private object CMDaoInternal {
  /**
   * A query to get the exchanges and data centers from the campaign Id(s)
   */
  val getExchangesAndDataCentersByCampaignIds = new SelectListBy[java.util.List[Int], ExchangeAndDataCenter] {
    def xsql =
      <xsql>
        SELECT exchanges.name AS exchange_name, exchanges.enum_value AS exchange_enum_value, replace(data_centers.name, '_', '') AS data_center_name
        FROM (
    		  SELECT campaign_exchanges.exchange_id,
				         ex.enum_value,
                 ex.name
    			FROM campaign_exchanges
		    	INNER JOIN exchanges ex ON campaign_exchanges.exchange_id = ex.id
    			WHERE campaign_exchanges.campaign_id IN
        <foreach item="cid" collection="list" separator="," open="(" close=") ">
          {"#{cid}"}
        </foreach>
			  ) AS exchanges
        LEFT JOIN data_centers ON data_centers.exchange_id = exchanges.exchange_id
        GROUP BY exchange_name, data_center_name
      </xsql>

    resultMap = new ResultMap[ExchangeAndDataCenter] {
      arg("exchange_enum_value", T[String])
      arg("data_center_name", T[String])
      arg("exchange_name", T[String])
    }
  }
  
  /**
   * A query to get the placements from the campaign Id(s)
   */
  val getPlacementsByCampaignIds = new SelectListBy[java.util.List[Int], Placement]{
     def xsql =
      <xsql>
        SELECT
      	  CONCAT_WS('x', s.width, s.height) AS banner_size,
          CAST(c.sub_account_id AS CHAR) AS sub_account_id,
          CAST(p.id AS CHAR) AS placementid,
          a.name AS ad_type,
          cr.banner_hash AS banner
        FROM spotgames_cm.placements AS p
        INNER JOIN campaigns AS c ON p.campaign_id = c.id
        INNER JOIN creatives AS cr ON p.creative_id = cr.id
        INNER JOIN ad_types AS a ON cr.ad_type_id = a.id
        INNER JOIN sizes AS s ON s.id = cr.type_size_id
        WHERE campaign_id IN
        <foreach item="cid" collection="list" separator="," open="(" close=") ">
          {"#{cid}"}
        </foreach>
        AND p.id IS NOT NULL
      </xsql>

    resultMap = new ResultMap[Placement] {
      arg("banner_size", T[String])
      arg("sub_account_id", T[Integer])
      arg("ad_type", T[String])
      arg("placementid", T[Int])
      arg("banner", T[String])
    }
  }
  
  def createContext(dbEnv: String) = {
    // Setup SessionFactory
    val config = Configuration("mybatis/cm-mybatis-config.xml", dbEnv)
  	config += getExchangesAndDataCentersByCampaignIds
    config += getPlacementsByCampaignIds
  	config.createPersistenceContext
  }
}
