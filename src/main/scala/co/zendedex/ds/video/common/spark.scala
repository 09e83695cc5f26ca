package co.zendedex.ds.video.common

import org.apache.hadoop.io.{LongWritable, Text}
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat
import org.apache.spark.SparkContext
import org.apache.spark.rdd.{NewHadoopRDD, RDD}

object spark {

  final implicit class ContextExtensions(val sc: SparkContext) extends AnyVal {

    /**
      * allows non \n line separators
      *
      * @param path            the path
      * @param delimiter       the delimiter between records (dont forget to escape it!)
      * @param maxRecordLength maximum size of a record
      */
    def textFile(path: String, delimiter: String, maxRecordLength: String = "1000000"): RDD[String] = {
      // Copies the configuration so the delimiter settings never leak into the shared SparkContext
      // one.
      val conf = new org.apache.hadoop.conf.Configuration(sc.hadoopConfiguration)
      conf.set("textinputformat.record.delimiter", delimiter);
      conf.set("mapreduce.input.linerecordreader.line.maxlength", maxRecordLength)

      val records = sc.newAPIHadoopFile(
        path,
        classOf[TextInputFormat],
        classOf[LongWritable],
        classOf[Text],
        conf)

      // Hadoop reuses one Text object per record, so convert to String before anything keeps
      // records.
      records.map(pair => pair._2.toString)
    }

    // like textFile, but pairs each record with the description of the input split it was read from
    def textFileWithFileNames(path: String, delimiter: String, maxRecordLength: String = "1000000"): RDD[(String, String)] = {
      val conf = new org.apache.hadoop.conf.Configuration(sc.hadoopConfiguration)
      conf.set("textinputformat.record.delimiter", delimiter);
      conf.set("mapreduce.input.linerecordreader.line.maxlength", maxRecordLength)

      val records = sc.newAPIHadoopFile(
        path,
        classOf[TextInputFormat],
        classOf[LongWritable],
        classOf[Text],
        conf)

      // The cast holds because newAPIHadoopFile builds a NewHadoopRDD, the only type offering
      // mapPartitionsWithInputSplit.
      records.asInstanceOf[NewHadoopRDD[LongWritable,Text]]
        .mapPartitionsWithInputSplit { (split, iter) =>
          // The split description is more than a bare file name, so callers must extract the path
          // themselves.
          iter.map(pair => (split.toString, pair._2.toString))
      }
    }
  }
}
