/*
 * Sorts a log file by its name into one of three log types, falling back to ad logs when neither
 * marker appears.
 */
package co.zendedex.ds.video.etl

@SerialVersionUID(1L)
sealed trait LogType extends Serializable
case object ADLOGS  extends LogType
case object WINS  extends LogType
case object REQ   extends LogType

object LogType extends Serializable {
  private val WINS_OR_REQUEST_LOG_REGEX = """^.*?(_WINS-|_REQ-).*$""".r
  def isReqOrWinsLog(fileName: String): Boolean = WINS_OR_REQUEST_LOG_REGEX.pattern.matcher(fileName).matches()
  /**
   * The lazy prefix stops at the earliest marker, so "a_REQ-b_WINS-" yields REQ.
   */
  def fromFileName(fileName: String): LogType = WINS_OR_REQUEST_LOG_REGEX.findFirstMatchIn(fileName)
    .fold[LogType](ADLOGS){ m => if ("_WINS-" == m.group(1)) WINS else REQ }
}
