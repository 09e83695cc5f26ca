package co.zendedex.ds.video.etl

import java.util.concurrent.{Executors, ThreadFactory}
import com.amazonaws.services.s3.{AmazonS3, AmazonS3Client}
import com.amazonaws.services.s3.model.{S3ObjectSummary, ListObjectsRequest, ObjectListing}
import scala.collection.JavaConverters._
import scala.concurrent.duration.Duration
import scala.concurrent.{Await, Future, ExecutionContext}

/**
 * An iterator over S3 objects under a path (prefix).
 * Manages the listObjects calls as needed over the iteration.
 * Initiates the next listObjects call async before returning the currently available keys.
 * @param logsBucket S3 bucket name
 * @param folder prefix path
 */
class S3LogsIterator(val logsBucket: String, val folder: String) extends Iterator[S3ObjectSummary] {

  /**
   * Append a trailing slash so a folder like "logs/a" does not also match keys under "logs/ab/".
   */
  val objectPrefix: String = if (folder.endsWith("/")) folder else s"$folder/"
  val s3Client: AmazonS3 = new AmazonS3Client()
  // The system property s3.endpoint, when set, points the client at another S3 endpoint.
  sys.props.get("s3.endpoint").foreach(s3Client.setEndpoint)
  val request = new ListObjectsRequest().withBucketName(logsBucket).withPrefix(objectPrefix)
  /**
   * The first page is fetched synchronously, so construction blocks on S3.
   */
  var currentPage: ObjectListing = s3Client.listObjects(request)
  var currentPageIterator: Iterator[S3ObjectSummary] = currentPage.getObjectSummaries.asScala.iterator
  var futurePage: Future[ObjectListing] = asyncFetchNextPage()

  var executor: java.util.concurrent.ExecutorService = _
  var ec: ExecutionContext = _

  // fetch the next result set, async
  private def asyncFetchNextPage(): Future[ObjectListing] = {

    // A null result means no further page, and hasNext and next rely on that.
    if (currentPage.isTruncated) {
      if (executor == null) {
        // A daemon thread, so an iterator left unfinished or failed does not keep the process alive.
        executor = Executors.newFixedThreadPool(1, new ThreadFactory {
          override def newThread(r: Runnable): Thread = { val t = new Thread(r); t.setDaemon(true); t }
        })
        ec = ExecutionContext.fromExecutor(executor)
      }
      // Mutating the shared request is safe because the next fetch starts only after the previous
      // one has been awaited.
      Future {
        request.setMarker(currentPage.getNextMarker)
        s3Client.listObjects(request)
      }(ec)
    } else {
      if (executor != null) executor.shutdownNow()
      null
    }
  }

  override def hasNext: Boolean = currentPageIterator.hasNext || futurePage != null

  override def next(): S3ObjectSummary = {
    if (!currentPageIterator.hasNext) {
      if (futurePage == null) throw new NoSuchElementException
      // Blocks until the prefetched page arrives, and rethrows if that fetch failed.
      currentPage = Await.result(futurePage, Duration.Inf)
      currentPageIterator = currentPage.getObjectSummaries.asScala.iterator
      futurePage = asyncFetchNextPage()
    }
    currentPageIterator.next()
  }

  override def finalize() {
    super.finalize()
    if (executor != null) executor.shutdownNow()
  }

}
