/*
 * Carries, as one immutable value, the settings for a run that extracts data from a time window,
 * covering its inputs, output files, Spark setup and scan window.
 */
package co.zendedex.ds.video

import co.zendedex.ds.video.data.Environment

/**
 * As a case class it compares by field values and offers copy, so a caller can build one by
 * changing a single field at a time.
 */
case class ExtractSpecificTimeFrameDataArguments(
                                                  env: Environment,
                                                  campaignIds: List[Int],
                                                  exchanges: List[String],
                                                  outputFile: String,
                                                  outputHeaderFile: String,
                                                  overwrite: Boolean,
                                                  sparkMaster: String,
                                                  minutesToScan: Int,
                                                  minutesToShiftBack: Int,
                                                  threads: Int)
