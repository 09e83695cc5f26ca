/*
 * Checks the command-line parsers of the train, update and extract jobs: each returns a Left
 * carrying an ErrorMessage for missing, unreadable or badly valued arguments, and a Right with
 * parsed values and filled-in defaults otherwise. Real temporary folders from TestSpark are needed
 * because the parsers check that the folders and files they are given exist.
 */
package co.zendedex.ds.video

import co.zendedex.ds.video.TestSpark.tempDir
import co.zendedex.ds.video.data.{PRD, STG}
import org.junit.Assert._
import org.junit.Test

class ArgumentsTest {
  /**
   * A complete valid argument set; index 1 holds the --env value, so updated(1, ...) swaps in a
   * bad or lower-case environment.
   */
  private val extractArgs = Array("--env", "PRD", "--campaign-ids", "1,2", "--exchanges", "a,b",
    "--output", "out", "--output-header", "header")

  /**
   * left.get throws when the parse succeeded, so a test expecting an error fails instead of
   * comparing against a value.
   */
  private def error(result: Either[ErrorMessage, _]): String = result.left.get.description

  @Test def missingOrBadArgumentsAreErrors(): Unit = {
    val dir = tempDir()
    assertEquals("ARGUMENTS ERROR: Missing definition for --header",
      error(Arguments.parseTrainArguments(Array("--data", dir.toString, "--output", "m.zip"))))
    // A flag with no value after it makes the whole array unreadable, and the message quotes every
    // argument received, comma-joined.
    assertEquals("ARGUMENTS ERROR: Unable to read command line arguments: \"--header\",\"h\",\"--data\"",
      error(Arguments.parseUpdateArguments(Array("--header", "h", "--data"))))
    // An empty array gives the same message with nothing after the colon.
    assertEquals("ARGUMENTS ERROR: Unable to read command line arguments: ", error(Arguments.parseTrainArguments(Array())))
    assertEquals("ARGUMENTS ERROR: Environment value: xx not recognized for argument: --env",
      error(Arguments.parseExtractSpecificTimeFrameArguments(extractArgs.updated(1, "xx"))))
    // --data splits on ':' into folders, and the message names only the last path segment of the
    // bad one.
    assertEquals("ARGUMENTS ERROR: Folder doesn't exist or not a folder missing",
      error(Arguments.parseTrainArguments(Array("--header", dir.toString, "--data", s"$dir:$dir/missing", "--output", "m.zip"))))
    // A directory given as --model fails the file check, and only its file name is reported.
    assertEquals("ARGUMENTS ERROR: File doesn't exist or not a file: " + dir.getFileName,
      error(Arguments.parseUpdateArguments(Array("--header", "h", "--data", "d", "--model", dir.toString, "--output", "o"))))
  }

  @Test def valuesAndDefaults(): Unit = {
    val extract = Arguments.parseExtractSpecificTimeFrameArguments(extractArgs).right.get
    assertEquals(ExtractSpecificTimeFrameDataArguments(PRD, List(1, 2), List("a", "b"), "out", "header",
      overwrite = false, "local[*]", 30, 1, 4), extract)
    // Lower-case "stg" still parses, so environment matching ignores case.
    assertEquals(STG, Arguments.parseExtractSpecificTimeFrameArguments(extractArgs.updated(1, "stg")).right.get.env)

    val dir = tempDir()
    val train = Arguments.parseTrainArguments(Array("--header", dir.toString, "--data", s"$dir:$dir",
      "--output", "m.zip", "--no-combinations", "TRUE")).right.get
    // Both entries of "$dir:$dir" are kept, duplicates included.
    assertEquals(List(dir, dir), train.data)
    // Only --no-combinations was given ("TRUE" reads as true); the other four values are the
    // parser's defaults.
    assertEquals((0, "video_start", false, true, 4),
      (train.rarityThreshold, train.goal, train.computeProbabilityToCRConversion, train.disableFeatureCombinations, train.threads))

    val model = dir.resolve("m.zip")
    // The update parser requires --model to be an existing file, while "h" and "d" pass without
    // existing.
    java.nio.file.Files.createFile(model)
    val update = Arguments.parseUpdateArguments(Array("--header", "h", "--data", "d", "--model", model.toString,
      "--output", "o", "--interpolation-alpha", "0.3")).right.get
    assertEquals((0.3, 5, false), (update.interpolationAlpha, update.minimumConversions, update.computeProbabilityToCRConversion))
  }
}
