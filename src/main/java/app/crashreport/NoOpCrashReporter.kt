package app.crashreport

import com.vk.push.core.data.repository.CrashReporterRepository
import com.vk.push.core.data.repository.IssueKey

/**
 * Тихие репозитории: отчёты не отправляются.
 */
internal class NoOpCrashReporter(
  private val kind: Int,
) : CrashReporterRepository {

  /**
   * Takes no action for any error or issue key, including repeated reports.
   */
  override fun nonFatalReport(error: Throwable, issueKey: IssueKey) {
    // Reports are dropped for every kind.
  }
}
