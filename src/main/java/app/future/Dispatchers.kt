package app.future

import android.os.Handler
import java.util.concurrent.Executor

/** The background thread a blocking wait hears completion on. */
internal val backgroundExecutor: Executor by lazy { ExecutorSupplier.BACKGROUND_EXECUTOR() as Executor }

/** The main-thread handler listeners without an executor are told on. */
internal val mainHandler: Handler by lazy { ExecutorSupplier.MAIN_HANDLER() as Handler }
