/*
 * Error values for rejected command-line input, each building a fixed description from its fields.
 */
package co.zendedex.ds.video

import java.nio.file.Path

trait ErrorMessage {
  val description: String
}

case class BadEnvironmentValue(attributeName: String, value: String) extends ErrorMessage {
  val description = s"ARGUMENTS ERROR: Environment value: $value not recognized for argument: $attributeName"
}

case class MissingAttributeDefinition(attributeName: String) extends ErrorMessage {
  val description = s"ARGUMENTS ERROR: Missing definition for $attributeName"
}

case class FolderDoesNotExist(path: Path) extends ErrorMessage {
  /**
   * Only the last path element is shown, so /a/b/clips reports clips.
   */
  val description = s"ARGUMENTS ERROR: Folder doesn't exist or not a folder ${path.getFileName}"
}

case class FileDoesNotExist(path: Path) extends ErrorMessage {
  val description = s"ARGUMENTS ERROR: File doesn't exist or not a file: ${path.getFileName}"
}

case class BadArgumentsStructure(args: Array[String]) extends ErrorMessage {
  /**
   * Each argument is wrapped in double quotes and joined by commas, so Array(a, b c) gives "a","b
   * c"; an empty array leaves nothing after the colon.
   */
  val description = s"ARGUMENTS ERROR: Unable to read command line arguments: ${args.map("\"" + _ + "\"").mkString(",")}"
}
