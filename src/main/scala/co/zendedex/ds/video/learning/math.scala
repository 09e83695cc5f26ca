package co.zendedex.ds.video.learning

/**
  * Collection of math functions that are used by models.
  */
object math {
  implicit class LogSumExpFix(t: Traversable[Double]) {
    /**
      * More numerically stable log-sum-exp
      */
    def logSumExp: Double = {
      // Subtracting the max keeps exp from overflowing. An empty input throws here.
      val p = t.max
      scala.math.log(t.map(v => scala.math.exp(v - p)).sum) + p
    }
  }
}
