package serial

/** WorkManager's serial executor under the name the font loader uses. */
typealias SerialTaskExecutor = androidx.work.impl.utils.SerialExecutorImpl
