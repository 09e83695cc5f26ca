package co.zendedex.ds.video

import java.nio.file.Path

/**
 * Immutable value; change a field with copy. data keeps the list order and any duplicate paths,
 * and an empty list is accepted here. rarityThreshold and threads have no range check in this
 * class.
 */
case class TrainArguments(
                           header: Path,
                           // the path to the file that describes the contents of the train data files
                           data: List[Path],
                           // the paths to the files that contain the train data
                           output: Path,
                           // the path to write the trained model to
                           rarityThreshold: Int,
                           // the number of times a feature value must appear to be included in the model
                           goal: String,
                           // the conversion we are training to find
                           sparkMaster: String,
                           // the spark master to use
                           computeProbabilityToCRConversion: Boolean,
                           // if true, outputs additional models to convert from click probability to CR
                           disableFeatureCombinations: Boolean,
                           // if true, train a model without feature combinations
                           threads: Int // the number of threads to use for training
                         )
