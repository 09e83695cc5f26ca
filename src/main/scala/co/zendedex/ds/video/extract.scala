package co.zendedex.ds.video

import co.zendedex.ds.video.data.Environment
import co.zendedex.ds.video.common.AppContext
import org.apache.logging.log4j.scala.Logging
import org.apache.spark.SparkConf
import org.apache.spark.sql.Row
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types.StringType
import org.apache.spark.sql.types.StructField
import org.apache.spark.sql.types.StructType
import co.zendedex.ds.video.etl.ADLOGS
import co.zendedex.ds.video.etl.CMDao
import co.zendedex.ds.video.etl.LogType
import co.zendedex.ds.video.etl.REQ
import co.zendedex.ds.video.etl.TimeFrame
import co.zendedex.ds.video.etl.ConversionLogsInput
import co.zendedex.ds.video.etl.RequestsInput
import co.zendedex.ds.video.etl.AdLogsInput
import org.apache.spark.sql.SaveMode

object extract extends Logging {

    /**
     * This function does the actual data extraction for the given parameters. 
     * @param env A set of configuration parameters that determine which S3 and database resources to access depending on which environment (dev, stg, prod, ...) is configured
     * @param campaignIds One more more campaign identifiers for which data should be extracted
     * @param exchanges The list of exchanges (adzerk) that should be included
     * @param output A location in S3 to write the extracted data to (TSV format)
     * @param outputHeader The location to which the header for the TSV file is written
     * @param overwrite Whether or not existing data in the output locations may be overwritten
     * @param sparkMaster The master node for the Spark job
     * @param timeFrame The date range for which log files should be scanned
     * @param threads An indication of how many Spark partitions to use
     */    
    def extractTimeFrame(env: Environment,
                         campaignIds: List[Int],
                         exchanges: List[String],
                         output: String,
                         outputHeader: String,
                         overwrite: Boolean,
                         sparkMaster: String,
                         timeFrame: TimeFrame,
                         threads: Int): Unit = {

        logger.info("Collecting recent log names")

        val cmDao = new CMDao(env)
        val exchangesAndDataCenters = cmDao.context.readOnly { implicit session =>
            cmDao.getExchangesAndDataCentersByCampaignIds(campaignIds)
        }.filter(ed => exchanges.contains(ed.exchangeName))

        exchangesAndDataCenters.foreach(ead => logger.info(s"Will scan exchange:${ead.exchange} datacenter:${ead.dataCenter} combination"))

        val recentLogPaths = timeFrame.logIterator(env, exchangesAndDataCenters).map(objSum => s"s3n://${objSum.getBucketName()}/${objSum.getKey()}").toList

        logger.info("initializing Spark Context")
        val conf = new SparkConf().setMaster(sparkMaster).setAppName("ds-tiny-etl")
        val session = SparkSession
            .builder()
            .config(conf)
            .enableHiveSupport()
            .getOrCreate()

        session.sparkContext.setLogLevel("ERROR")

        val applicationContext = AppContext(session, threads)

        // Read placements from the database
        val cmDF = 
            cmDao.readPlacementsAsDF(campaignIds)(applicationContext)
            .repartition(threads)
            .cache

        val placements: Set[String] = cmDF.select("placementid").collect().map(_(0).toString).toSet
        logger.info(s"Found ${cmDF.count()} placements in CM DB")

        // Read conversion logs and get the auction ids for the impressions that led to conversions
        val conversionFiles = timeFrame.conversionLogIterator(env).map(objSum => s"s3n://${objSum.getBucketName()}/${objSum.getKey()}").toList
        val conversionsDF = ConversionLogsInput.readAsDF(conversionFiles)(applicationContext)
            .repartition(threads)
            .cache
        logger.info(s"Found ${conversionsDF.count()} unique auctionIds that had conversions")

        // Read ad logs for entries whose placement id matches one of the campaigns' placements
        val adLogFiles = recentLogPaths.filter(fn => LogType.fromFileName(fn) == ADLOGS)
        logger.info(s"Number of ADLOGS files to be scanned: ${adLogFiles.size}")
        adLogFiles.foreach(fileName => logger.trace(s"ADLOGS file that will be scanned\t${fileName}"))
        val adLogsDF = AdLogsInput.readAsDF(adLogFiles, placements)(applicationContext)
            .repartition(threads)
            .cache

        // Get the auction ids for impressions
        val winAuctionIds: Set[String] = adLogsDF.filter("impression = 1").select("auctionid").rdd.map(_(0).asInstanceOf[String]).collect().toSet
        logger.info(s"Found ${winAuctionIds.size} unique auctionIds that had impressions")

        // Given the auctionids of impressions read the request log entries for each such auction id
        val reqsLogFiles = recentLogPaths.filter(fn => LogType.fromFileName(fn) == REQ)
        logger.info(s"Number of REQ files to be scanned: ${reqsLogFiles.size}")
        reqsLogFiles.foreach(fileName => logger.trace(s"REQ file that will be scanned\t${fileName}"))
        val reqsDF = RequestsInput.readAsDF(reqsLogFiles, winAuctionIds)(applicationContext)
            .cache
        logger.info(s"Found ${reqsDF.count()} Request entries (from the auctions that had impressions)")

        // Now bring together the request logs, ad logs and conversion logs using joins
        //  REQ join CM
        //  REQ join CM join ADLOGS
        //  REQ join CM join ADLOGS left outer join CONVERSIONS

        val reqsWithPlacementsDF = reqsDF.join(cmDF, "placementid")
        logger.trace(s"After joining requests and placements, ${reqsWithPlacementsDF.count()} entries remain")

        val reqsWithPlacementsAndAdLogsDF = reqsWithPlacementsDF.join(adLogsDF, "auctionid")
        val finalDF = reqsWithPlacementsAndAdLogsDF
            .join(conversionsDF, reqsWithPlacementsAndAdLogsDF("auctionid") === conversionsDF("cauctionid"), "left")
            .drop("cauctionid")
            .cache

        logger.info(s"Final amount of records is: ${finalDF.count()}")

        val headerData = finalDF.schema.fields.map(f => f.name).mkString("\t")

        // write header row to a single TSV file
        val headerRDD = session.sparkContext.parallelize(Seq(headerData)).coalesce(1)
        val rddOfRows = headerRDD.mapPartitions(rows => rows.map(line => Row.fromSeq(Seq(line))), true)
        val dfSchema = StructType(List(StructField("line", StringType)))
        val df = session.sqlContext.createDataFrame(rddOfRows, dfSchema)
        val headerWriter = df.coalesce(1).write.mode(if (overwrite) SaveMode.Overwrite else SaveMode.ErrorIfExists).format("com.databricks.spark.csv").option("header", "false").option("quote", "\u0000").option("delimiter", "\r")
        logger.info(s"Writing the header to: $outputHeader")
        headerWriter.save(outputHeader)

        // now write the data to a TSV file
        val dataWriter = finalDF.coalesce(1).write.mode(if (overwrite) SaveMode.Overwrite else SaveMode.ErrorIfExists).format("com.databricks.spark.csv").option("header", "false").option("delimiter", "\t")
        logger.info(s"Writing the data to: $output")
        dataWriter.save(output)
    }
}
