/*
 * Bundles a Spark session with a thread count into one immutable value.
 */
package co.zendedex.ds.video.common

import org.apache.spark.sql.SparkSession

case class AppContext(session: SparkSession, threads: Int)
