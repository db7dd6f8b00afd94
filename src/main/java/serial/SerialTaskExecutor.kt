package serial

/** WorkManager's serial executor, which runs the font loader's tasks one at a time. */
typealias SerialTaskExecutor = androidx.work.impl.utils.SerialExecutorImpl
