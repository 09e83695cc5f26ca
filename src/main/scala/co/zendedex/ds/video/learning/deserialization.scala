/*
 * Loads a Bayes model from a zip archive. Each loader is a ZipReadIO action that uses readLinesE
 * to pass an entry's lines to a parser returning a disjunction, and the for-comprehensions chain
 * these actions together. Lines are parsed either as tab-separated name/value properties or as
 * two-feature count mappings, then turned into maps. optionToResult checks that required keys are
 * present. loadBayesModel reads the index, predictor, rare counts and rarity threshold in that
 * order.
 */
package co.zendedex.ds.video.learning

import co.zendedex.ds.video.utils.zip._

import scalaz._
import Scalaz._

object deserialization {

  type ParseResult[A] = \/[Throwable, A]

  def parseMapEntryLine(line: String): ParseResult[((Int, Int), Int)] =
  \/.fromTryCatchNonFatal {
    // Splits on commas or tabs, so "3,7\t12" gives ((3,7),12); any field count other than three
    // fails the Seq pattern and the error is caught as a left.
    val Seq(featA, featB, count) = line.split("[,\\t]").map(_.toInt).toSeq
    ((featA, featB), count)
  }

  def parseIntPropertyLine(line: String): ParseResult[(String, Int)] =
    \/.fromTryCatchNonFatal {
      // Requires exactly two tab-separated fields; extra or missing fields, or a non-integer
      // value, become a left.
      val Seq(prop, value) = line.split("\\t").toSeq
      (prop, value.toInt)
    }

  def parseListOfDoublesPropertyLine(line: String): ParseResult[(String, List[Double])] =
    \/.fromTryCatchNonFatal {
      // First field is the name and every later field must parse as a double; a name alone yields
      // an empty list.
      val parts = line.split("\\t").toSeq
      (parts.head, parts.tail.map(_.toDouble).toList)
    }

  def parseDoublePropertyLine(line: String): ParseResult[(String, Double)] =
    \/.fromTryCatchNonFatal {
      val Seq(prop, value) = line.split("\\t").toSeq
      (prop, value.toDouble)
    }

  def optionToResult[A](op: Option[A], t: => Throwable): ParseResult[A] =
    // t is by-name, so the exception is built only when the option is empty.
    if (op.isDefined) \/-(op.get) else -\/(t)

  def readFeatureMapping(entryName: String): ZipReadIO[Map[(Int, Int), Int]] = readLinesE(entryName)(
    l => l.toList.traverse(parseMapEntryLine).map(_.toMap)
  )

  def loadSingularBayesPredictor(prefix: String): ZipReadIO[SingularBayesPredictor] = {
    for {
      positiveCounts <- readFeatureMapping(prefix + "positive_counts")
      negativeCounts <- readFeatureMapping(prefix + "negative_counts")
      labelProps <- readLinesE(prefix + "label_counts")(
        l => l.toList.traverse(parseIntPropertyLine).map(_.toMap).flatMap(props => {
          optionToResult(
            for {
              p <- props.get("positive")
              n <- props.get("negative")
            } yield (p, n),
            new NoSuchElementException("Fields missing in label_counts")
          )
        })
      )
    } yield new SingularBayesPredictor(Counts(labelProps._1, labelProps._2, positiveCounts, negativeCounts))
  }

  def loadInterpolatedPredictor(): ZipReadIO[LinearInterpolation] = {
    for {
      historical <- loadSingularBayesPredictor("historical/")
      recent <- loadSingularBayesPredictor("recent/")
      alpha <- readLinesE("interpolation-params")(
        l => l.toList.traverse(parseDoublePropertyLine).map(_.toMap).flatMap(props => {
          optionToResult(props.get("alpha"), new NoSuchElementException("Field 'alpha' missing in interpolation-params"))
        })
      )
    } yield new LinearInterpolation(historical, recent, alpha)
  }

  // Interpolated predictor when interpolation params are present, otherwise the historical one alone
  def loadPredictor(): ZipReadIO[BayesPredictor]  =
    containsEntry("interpolation-params").ifM(
      loadInterpolatedPredictor(),
      loadSingularBayesPredictor("historical/")
    )

  def loadIndex(): ZipReadIO[Map[String, Int]] = readLinesE("index")(
    l => l.toList.traverse(parseIntPropertyLine).map(_.toMap)
  )

  def loadRarityThreshold(): ZipReadIO[Int] = readLinesE("rarity-params")(
    l => l.toList.traverse(parseIntPropertyLine).map(_.toMap).flatMap(props => {
      optionToResult(props.get("threshold"), new NoSuchElementException("Field 'threshold' missing in rarity-params"))
    })
  )

  def loadBayesModel(): ZipReadIO[BayesModel] = {
    for {
      index <- loadIndex()
      predictor <- loadPredictor()
      rarePositive <- readFeatureMapping("rare_positive_counts")
      rareNegative <- readFeatureMapping("rare_negative_counts")
      rarityThreshold <- loadRarityThreshold()
    } yield BayesModel(index, predictor, rarePositive, rareNegative, rarityThreshold)
  }

}
