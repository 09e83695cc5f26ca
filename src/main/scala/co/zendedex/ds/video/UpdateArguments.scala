package co.zendedex.ds.video

import java.nio.file.Path

/**
 * Unlike TrainArguments, header and data here are plain Strings, while model and output are
 * java.nio Paths. No field, including interpolationAlpha or minimumConversions, is range-checked
 * in this class.
 */
case class UpdateArguments(
                            header: String,
                            // the path to the file that describes the contents of the input data file
                            data: String,
                            // the path to the file that contains the input data
                            model: Path,
                            // the path to the input model
                            output: Path,
                            // the path to write the trained model to
                            goal: String,
                            // the conversion we are training to find
                            sparkMaster: String,
                            // the spark master to use
                            interpolationAlpha: Double,  // update the old model by this amount based on the new data
                            minimumConversions: Int,
                            computeProbabilityToCRConversion: Boolean,
                            // if true, outputs additional models to convert from click probability to CR
                            threads: Int // the number of threads to use for training
                          )
