package co.zendedex.ds.video

import java.nio.file.{Files, Path}

import co.zendedex.ds.video.common.AppContext
import org.apache.spark.sql.SparkSession

import scala.collection.JavaConverters._

/**
 * The one Spark session of the test JVM, and temporary files for the tests.
 */
object TestSpark {
  lazy val session: SparkSession = SparkSession.builder().master("local[2]").appName("tests").getOrCreate()
  implicit lazy val ac: AppContext = AppContext(session, 2)

  def tempDir(): Path = Files.createTempDirectory("video-test")

  def writeFile(path: Path, lines: Seq[String]): Path = {
    Files.createDirectories(path.getParent)
    Files.write(path, lines.asJava)
  }
}
