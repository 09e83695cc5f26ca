/*
 * Turns a command-line array into the typed argument records for three jobs: a time-frame extract,
 * a training run and a model update. Each parse method first builds a name-to-value map with
 * argsToMap, then reads options one at a time in a for-comprehension over Either. Required options
 * go through getMustArgument, which the path, folder and file helpers wrap to add parsing and
 * existence checks. Optional options use getOptionalArgument overloads with defaults. Most
 * problems come back as an ErrorMessage Left, but badly formed numbers or booleans throw.
 */
package co.zendedex.ds.video

import java.nio.file.{Files, Path, Paths}

import co.zendedex.ds.video.data._

object Arguments {

  /**
   * Each step is a right projection, so the first Left stops the chain. The error reported is for
   * the earliest failing option in this order.
   */
  def parseExtractSpecificTimeFrameArguments(args: Array[String]): Either[ErrorMessage, ExtractSpecificTimeFrameDataArguments] = for {
    argsMap <- argsToMap(args).right
    env <- getEnvironmentArgument("--env", argsMap).right
    // Campaign ids are comma-separated integers, so "--campaign-ids 12,34" gives List(12, 34),
    // while "12,ab" throws instead of returning Left.
    cids <- getNonEmptyIntList("--campaign-ids", ",", argsMap).right
    exchanges <- getNonEmptyStringList("--exchanges", ",", argsMap).right
    outputPath <- getMustArgument("--output", argsMap).right
    outputHeaderPath <- getMustArgument("--output-header", argsMap).right
    overwrite <- getOptionalArgument("--overwrite", argsMap, default = false).right
    master <- getOptionalArgument("--master", argsMap, "local[*]").right
    // With no overrides this scans 30 minutes and shifts back 1 minute, both as Int.
    minutesToScan <- getOptionalArgument("--minutes", argsMap, 30).right
    minutesToShiftBack <- getOptionalArgument("--minutes-shift-back", argsMap, 1).right
    threads <- getOptionalArgument("--threads", argsMap, 4).right
  } yield ExtractSpecificTimeFrameDataArguments(env, cids, exchanges, outputPath, outputHeaderPath, overwrite, master,
    minutesToScan, minutesToShiftBack, threads)

  /**
   * Training needs --header to be an existing directory and every colon-separated entry in --data
   * to be an existing directory. --output is only turned into a Path, so it need not exist yet.
   */
  def parseTrainArguments(args: Array[String]): Either[ErrorMessage, TrainArguments] = for {
    argsMap <- argsToMap(args).right
    headerPath <- getExistingFolderArgument("--header", argsMap).right
    dataPath <- getExistingFoldersArgument("--data", argsMap).right
    outputPath <- getPathArgument("--output", argsMap).right
    // The rarity threshold is an Int defaulting to 0, and it is passed through to TrainArguments
    // unchanged.
    rarityThreshold <- getOptionalArgument("--rarity-threshold", argsMap, 0).right
    master <- getOptionalArgument("--master", argsMap, "local[*]").right
    goal <- getOptionalArgument("--goal", argsMap, "video_start").right
    computeProbabilityToCRConversion <- getOptionalArgument("--compute-cr-conversion", argsMap, false).right
    disableFeatureCombinations <- getOptionalArgument("--no-combinations", argsMap, false).right
    threads <- getOptionalArgument("--threads", argsMap, 4).right
  } yield TrainArguments(headerPath, dataPath, outputPath, rarityThreshold, goal, master,
    computeProbabilityToCRConversion, disableFeatureCombinations, threads)

  /**
   * Here --header and --data stay raw strings with no existence check. Only --model is checked on
   * disk, and it must be an existing non-directory.
   */
  def parseUpdateArguments(args: Array[String]): Either[ErrorMessage, UpdateArguments] = for {
    argsMap <- argsToMap(args).right
    headerPath <- getMustArgument("--header", argsMap).right
    dataPath <- getMustArgument("--data", argsMap).right
    modelPath <- getExistingFileArgument("--model", argsMap).right
    outputPath <- getPathArgument("--output", argsMap).right
    master <- getOptionalArgument("--master", argsMap, "local[*]").right
    goal <- getOptionalArgument("--goal", argsMap, "video_start").right
    // The Double overload is chosen because the default is 1.0, so "--interpolation-alpha 1" still
    // parses, as 1.0.
    interpolationAlpha <- getOptionalArgument("--interpolation-alpha", argsMap, 1.0).right
    minConversions <- getOptionalArgument("--min-conversions", argsMap, 5).right
    computeProbabilityToCRConversion <- getOptionalArgument("--compute-cr-conversion", argsMap, false).right
    threads <- getOptionalArgument("--threads", argsMap, 4).right
  } yield UpdateArguments(headerPath, dataPath, modelPath, outputPath, goal, master,
    interpolationAlpha, minConversions, computeProbabilityToCRConversion, threads)

  /**
   * Both checks must hold, so a path to a regular file fails just as a missing path does.
   */
  def existingFolder(p: Path) = Files.exists(p) && Files.isDirectory(p)

  def getExistingFolderArgument(argument: String, argsMap: Map[String, String]): Either[ErrorMessage, Path] =
    getPathArgument(argument, argsMap).fold(
      err => Left(err),
      path => Either.cond(existingFolder(path), path, FolderDoesNotExist(path))
    )

  def getExistingFoldersArgument(argument: String, argsMap: Map[String, String]): Either[ErrorMessage, List[Path]] =
    getPathsArgument(argument, argsMap).fold(
      err => Left(err),
      paths => Either.cond(paths.forall(existingFolder), paths, FolderDoesNotExist(paths.find(p => !existingFolder(p)).get))
    )

  /**
   * Rejects directories as well as missing paths, reporting both as FileDoesNotExist.
   */
  def getExistingFileArgument(argument: String, argsMap: Map[String, String]): Either[ErrorMessage, Path] =
    getPathArgument(argument, argsMap).fold(
      err => Left(err),
      path => Either.cond(Files.exists(path) && !Files.isDirectory(path), path, FileDoesNotExist(path))
    )

  def getPathArgument(argument: String, argsMap: Map[String, String]): Either[ErrorMessage, Path] =
    getMustArgument(argument, argsMap).fold(
      err => Left(err),
      arg => Right(Paths.get(arg))
    )

  /**
   * Java's split drops trailing empty pieces, so "a:b:" yields two paths.
   */
  def getPathsArgument(argument: String, argsMap: Map[String, String]): Either[ErrorMessage, List[Path]] =
    getMustArgument(argument, argsMap).fold(
      err => Left(err),
      arg => Right(arg.split(":").map(Paths.get(_)).toList)
    )

  /**
   * Unlike most lookups here, an unknown value gives its own BadEnvironmentValue error carrying
   * both the option name and the raw value.
   */
  def getEnvironmentArgument(argument: String, argsMap: Map[String, String]): Either[ErrorMessage, Environment] =
    if (argsMap.contains(argument))
      // Matching is case-insensitive, so "PRD" and "prd" both select PRD.
      argsMap(argument).toLowerCase match {
        case "prd" => Right(PRD)
        case "stg" => Right(STG)
        case "cn" => Right(CN)
        case s => Left(BadEnvironmentValue(argument, s))
      }
    else
      Left(MissingAttributeDefinition(argument))

  def getNonEmptyIntList(argument: String, delimiter: String, argsMap: Map[String, String]): Either[ErrorMessage, List[Int]] =
    // A value that is not an integer throws NumberFormatException rather than returning Left.
    getNonEmptyStringList(argument, delimiter, argsMap).right.map(_.map(_.toInt))

  /**
   * The delimiter is treated as a regular expression by String.split, so a delimiter with regex
   * metacharacters would need escaping.
   */
  def getNonEmptyStringList(argument: String, delimiter: String, argsMap: Map[String, String]): Either[ErrorMessage, List[String]] =
    // argsMap(argument) is a by-name argument of Either.cond, so it is only looked up when the key
    // exists and never throws here.
    Either.cond(argsMap.contains(argument), argsMap(argument).split(delimiter).toList, MissingAttributeDefinition(argument))

  /**
   * Every required option passes through here, so a missing name always gives
   * MissingAttributeDefinition with the option's name.
   */
  def getMustArgument(argument: String, argsMap: Map[String, String]): Either[ErrorMessage, String] =
    Either.cond(argsMap.contains(argument), argsMap(argument), MissingAttributeDefinition(argument))

  /**
   * A missing option never fails, so these lookups can only stop the for-comprehension by
   * throwing, never with Left.
   */
  def getOptionalArgumentWithConversion[A](argument: String, argsMap: Map[String, String], default: A)(f: String => A): Either[ErrorMessage, A] =
    if (argsMap.contains(argument))
      // The conversion runs unguarded, so a badly formed value throws instead of producing Left.
      // For Boolean, only "true" or "false" in any case is accepted.
      Right(f(argsMap(argument)))
    else
      Right(default)

  /**
   * Overloads are chosen by the static type of the default, so a default of 4 picks this Int
   * version and "--threads 8" becomes 8.
   */
  def getOptionalArgument(argument: String, argsMap: Map[String, String], default: Int): Either[ErrorMessage, Int] =
    getOptionalArgumentWithConversion(argument, argsMap, default)(s => s.toInt)

  /**
   * The String version applies the identity function, so the value is kept exactly as given.
   */
  def getOptionalArgument(argument: String, argsMap: Map[String, String], default: String): Either[ErrorMessage, String] =
    getOptionalArgumentWithConversion(argument, argsMap, default)(s => s)

  def getOptionalArgument(argument: String, argsMap: Map[String, String], default: Boolean): Either[ErrorMessage, Boolean] =
    getOptionalArgumentWithConversion(argument, argsMap, default)(s => s.toBoolean)

  def getOptionalArgument(argument: String, argsMap: Map[String, String], default: Double): Either[ErrorMessage, Double] =
    getOptionalArgumentWithConversion(argument, argsMap, default)(s => s.toDouble)

  // Arguments come as "--name value" pairs
  def argsToMap(args: Array[String]): Either[ErrorMessage, Map[String, String]] = {
    // Both branches of Either.cond are by-name, so the pairs are only built when the count is even
    // and non-zero. Every option needs an explicit value, e.g. "--overwrite true". A repeated name
    // keeps its last value.
    Either.cond(!(args.length == 0 || args.length % 2 == 1), args.sliding(2, 2).map(p => (p(0), p(1))).toMap, BadArgumentsStructure(args))
  }
}
