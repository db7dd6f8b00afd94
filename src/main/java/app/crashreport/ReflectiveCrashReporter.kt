package app.crashreport

import com.vk.push.core.data.repository.CrashReporterRepository
import com.vk.push.core.data.repository.CrashSenderRepositoryFactory
import com.vk.push.core.data.repository.IssueKey
import java.lang.reflect.Method

/**
 * Forwards non-fatal reports to a reflectively resolved method, passing the
 * error and the lower-cased issue key. Failures of that call are ignored.
 */
internal class ReflectiveCrashReporter(
  factory: CrashSenderRepositoryFactory,
  private val method: Method,
  private val target: Any?,
) : CrashReporterRepository {

  override fun nonFatalReport(error: Throwable, issueKey: IssueKey) {
    // Any exception from the call, including one thrown by the target method, is swallowed so a
    // report never reaches the caller as an error.
    runCatching {
      method.invoke(target, error, issueKey.name.lowercase())
    }
  }

}
