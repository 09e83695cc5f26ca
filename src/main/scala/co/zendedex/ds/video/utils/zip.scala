/*
 * Wraps java.util.zip archives as functions from an open handle to a Throwable-or-value
 * disjunction, so that entry reads and writes become composable steps. writeZipFile and
 * readZipFile open the handle, run a caller-built step on it, close it, and turn non-fatal
 * exceptions into Left values. The entry helpers each build one such step, and the implicit Monad
 * chains them over the same handle.
 */
package co.zendedex.ds.video.utils

import java.io.{PrintWriter, BufferedReader, FileOutputStream, InputStreamReader}
import java.nio.file.{Files, Paths, Path}
import java.util.zip.{ZipOutputStream, ZipEntry, ZipFile}

import scala.language.implicitConversions
import scalaz.Monad
import scalaz.{\/-, \/}

object zip {
  /**
   * Lets callers pass plain string paths wherever a Path is expected.
   */
  implicit def fileStringToPath(str: String): Path = Paths.get(str)
  type ZipIOResult[A] = \/[Throwable, A]
  type ZipWriteIO[A] = ZipIO[ZipOutputStream, A]
  type ZipIO[I, A] = I => ZipIOResult[A]

  def writeZipFile(file: Path, autoMakeDirs: Boolean = true)(g: => ZipWriteIO[Unit]): ZipIOResult[Unit] = {
    // getParent is null for a bare file name, so no directories are created in that case.
    if (autoMakeDirs && file.getParent != null) Files.createDirectories(file.getParent)
    \/.fromTryCatchNonFatal(new ZipOutputStream(new FileOutputStream(file.toFile))).flatMap { zos =>
      // Closing writes the archive's central directory; the entries from g form a readable zip
      // only after this runs. The stream is closed whatever g returns; a failed write removes
      // its partial archive.
      val result = g(zos)
      val closed = \/.fromTryCatchNonFatal(zos.close())
      // A failure while deleting is caught and discarded, so the caller still sees g's error.
      if (result.isLeft) \/.fromTryCatchNonFatal(Files.deleteIfExists(file))
      // If g succeeded, a failure to close becomes the result.
      result.flatMap(_ => closed)
    }
  }

  type ZipReadIO[A] = ZipIO[ZipFile, A]

  def readZipFile[A](file: Path)(g: => ZipReadIO[A]): ZipIOResult[A] =
    \/.fromTryCatchNonFatal(new ZipFile(file.toFile)).flatMap { zf =>
      val result = g(zf)
      val closed = \/.fromTryCatchNonFatal(zf.close())
      // The step's value is returned only if closing also succeeded, and an error from g takes
      // precedence over a close error.
      result.flatMap(r => closed.map(_ => r))
    }

  private def writeRaw(entryName: String, f: PrintWriter => Unit): ZipWriteIO[Unit] = zos => {
    \/.fromTryCatchNonFatal{ zos.putNextEntry(new ZipEntry(entryName)); val zWriter = new PrintWriter(zos); f(zWriter); zWriter.flush() }
  }

  /**
   * Writes h and then each of t, one per line, so at least one line is always written.
   */
  def write(entryName: String)(h: String, t: String*): ZipWriteIO[Unit] = writeRaw(entryName, { pr => pr.println(h);t.foreach(pr.println) })
  def writeLines(entryName: String)(f: => TraversableOnce[String]): ZipWriteIO[Unit] = writeRaw(entryName, pr => f.foreach(pr.println))

  def readLines[A](entryName: String)(f: TraversableOnce[String] => A): ZipReadIO[A] = zf => {
    \/.fromTryCatchNonFatal {
      val entry = zf.getEntry(entryName)
      val br = new BufferedReader(new InputStreamReader(zf.getInputStream(entry)))
      f(Stream.continually(br.readLine()).takeWhile(_ != null))
    }
  }
  /**
   * Both an exception thrown by f and a Left that f returns end up as the step's Left.
   */
  def readLinesE[A](entryName: String)(f: TraversableOnce[String] => \/[Throwable, A]): ZipReadIO[A] = zf => {
    \/.fromTryCatchNonFatal {
      val entry = zf.getEntry(entryName)
      new BufferedReader(new InputStreamReader(zf.getInputStream(entry)))
    }.flatMap(br => \/.fromTryCatchNonFatal(f(Stream.continually(br.readLine()).takeWhile(_ != null))).flatMap(r => r)
  )
  }
  /**
   * mkString joins the lines with no separator, so the lines "a" and "b" read back as "ab".
   */
  def read(entryName: String): ZipReadIO[String] = readLines(entryName)(_.mkString)
  def containsEntry(entryName: String): ZipReadIO[Boolean] = zf => \/.fromTryCatchNonFatal(zf.getEntry(entryName) != null)

  // Reader-like monad over the zip handle, so zip operations can be sequenced in a for comprehension
  implicit def mkZipIOMonad[I] = new Monad[({ type J[X] = ZipIO[I, X]})#J] {
    override def point[A](a: => A): (I) => ZipIOResult[A] = _ => \/-(a)
    // A Left from fa stops the chain, and f(a) is never applied to the handle.
    override def bind[A, B](fa: (I) => ZipIOResult[A])(f: (A) => (I) => ZipIOResult[B]): (I) => ZipIOResult[B] = {
      i => fa(i).flatMap( a => f(a)(i) )
    }
  }
}
