/*
 * Defines a closed set of deployment environments, each a case object fixing four string settings:
 * logs bucket, environment label, enrichment folder and conversion logs bucket.
 */
package co.zendedex.ds.video.data

sealed abstract class Environment(
  val logsBucket: String,
  val cmEnvironment: String,
  val enrichmentFolder: String,
  val conversionLogsBucket: String)
case object PRD extends Environment(
  "rtbkit.logs",
  "prd",
  "s3://deployment.example/DATA/Products/prd/jsonMR_resources",
  "conversion.data.example")

case object CN extends Environment(
  "rtbkit.logs.cn",
  "prd",
  "s3://deployment.example/DATA/Products/cn/jsonMR_resources",
  "conversion.data.cn.example")

/**
 * Reuses PRD's enrichment folder while keeping its own buckets and label.
 */
case object STG extends Environment(
  "rtbkit.logs.stg",
  "stg",
  "s3://deployment.example/DATA/Products/prd/jsonMR_resources",
  "conversion.data.stg.example")
