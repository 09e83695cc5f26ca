/*
 * Pairs an exchange with its data center and exchange name as one immutable value.
 */
package co.zendedex.ds.video.data

case class ExchangeAndDataCenter(exchange:String, dataCenter:String, exchangeName:String)
