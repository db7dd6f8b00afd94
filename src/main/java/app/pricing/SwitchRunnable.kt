@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

/*
 * Dispatches many unrelated small jobs through one Runnable type. The constructor stores an
 * integer selector and two untyped slots, and run() casts those slots to whatever types that
 * selector's branch expects, so each kind must be paired with matching target and payload objects
 * or the cast throws ClassCastException. Branches cover a size-capped diagnostics log, referral UI
 * updates, offline address pack installs and overlay refreshes, with library steps besides.
 */
package app.pricing

import android.app.job.JobParameters
import android.content.Context
import android.graphics.Typeface
import android.os.SystemClock
import android.util.Log
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.strictmode.Violation
import androidx.room.MultiInstanceInvalidationClient
import androidx.room.TransactionExecutor
import androidx.work.ListenableWorker
import androidx.work.impl.StartStopToken
import androidx.work.impl.constraints.ConstraintListener
import androidx.work.impl.model.WorkGenerationalId
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.workers.ConstraintTrackingWorker
import app.activity.ActivityStep
import app.activity.ActivityStepObserver
import app.activity.LifecycleActivity
import app.address.AddressPacks
import app.address.PackSpec
import app.constraints.ConstraintTracker
import app.constraints.controllers.currentState
import app.fragment.FragmentStateApplier
import app.fragment.FragmentStateChanges
import app.pricing2.RideUtils
import app.view.ViewTagKeys
import app.webview.ApplyReferralResult
import app.webview.ReferralInfo
import app.work.ProcessorListeners
import app.work.RunningWork
import app.work.SerialQueue
import app.work.TimeLimiter
import app.work.WorkForegroundStep
import app.work.WorkLauncher
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.common.util.concurrent.ListenableFuture
import org.maplibre.android.snapshotter.MapSnapshotter
import ru.s8.price.MainActivity
import ru.landador.service.OrderOverlay
import ru.landador.service.YandexProAccessibilityService
import java.io.File

// Runs one of several small tasks, chosen by [kind], on [target] and [payload].
class SwitchRunnable(
    val kind: Int,
    val target: Any?,
    val payload: Any?
) : Runnable {
    /**
     * Builds a task with kind 24, which no branch names, so run() reaches the else branch; the
     * arguments are placed with the violation as target and the fragment name as payload.
     */
    constructor(fragmentName: String, violation: Violation) : this(24, violation, fragmentName)

    /**
     * Exactly one branch runs per call, and nothing checks target or payload against kind before
     * the casts inside that branch.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val file = target as File
                val line = payload as String

                try {
                    file.appendText(line + "\n", Charsets.UTF_8)
                    // Keep only the last 30000 lines once the file grows past 8 MiB
                    if (file.length() > 8388608L) {
                        val tail = file.readLines(Charsets.UTF_8).takeLast(30000)
                        // The rewrite ends with a newline whenever any line survives, matching
                        // appendText's format so the next append starts on a fresh line; an empty
                        // tail leaves an empty file rather than a lone newline.
                        file.writeText(
                            tail.joinToString(
                                "\n",
                                postfix = if (tail.isEmpty()) "" else "\n"
                            ),
                            Charsets.UTF_8
                        )
                    }
                } catch (e: Exception) {
                    // Any I/O failure is only logged, so a diagnostics write never propagates out
                    // of run().
                    Log.w("DiagLog", "persistent diagnostics write failed: " + e.message)
                }
            }
            1 -> {
                val mainActivity = target as MainActivity
                // The apply button is re-enabled before the result is inspected, so it comes back
                // on for success and every failure reason alike.
                mainActivity.btnReferralApply.isEnabled = true

                val applyReferralResult = payload as ApplyReferralResult
                // Only status "ok" counts as success: a promo reports the granted days, e.g. days
                // 7 gives "+7 дн.", while a friend's code reports a bonus due after the first
                // payment.
                if (applyReferralResult.status == "ok") {
                    if (applyReferralResult.type == "promo") {
                        mainActivity.showReferralResult("Промокод активирован: +" + applyReferralResult.days + " дн.", false)
                    } else {
                        mainActivity.showReferralResult("Код принят! Бонус начислится после вашей первой оплаты.", false)
                    }
                } else {
                    val reason = applyReferralResult.reason
                    // Known reason codes map to specific messages and any other value falls to the
                    // generic one; failures pass true as the second argument, successes false.
                    val message = when (reason) {
                        "not_new" -> "Код друга можно ввести только до первой оплаты"
                        "already_applied" -> "Код уже применён"
                        "self" -> "Нельзя ввести свой код"
                        "invalid_code" -> "Код не найден"
                        "promo_used" -> "Промокод уже использован"
                        "blocked" -> "Аккаунт заблокирован"
                        "promo_unavailable" -> "Промокод недоступен"
                        "promo_disabled" -> "Промокод отключен"
                        else -> "Не удалось применить код"
                    }
                    mainActivity.showReferralResult(message, true)
                }
            }
            2 -> {
                val referralInfo = payload as ReferralInfo
                val code = referralInfo.code
                val mainActivity = target as MainActivity
                // The code and share URL are stored on the activity as well as shown; a blank code
                // displays as an em dash instead of an empty field.
                mainActivity.referralCode = code
                mainActivity.storeUrl = referralInfo.shareUrl
                mainActivity.tvReferralCode.text = if (code.isBlank()) "—" else code

                val invitedCount = referralInfo.invitedCount
                // The stats line appears only when someone was invited, e.g. 3 invited and 21 days
                // gives "Приглашено: 3 · начислено 21 дн."; zero or less hides it with GONE so it
                // takes no space.
                if (invitedCount > 0) {
                    mainActivity.tvReferralStats.text = "Приглашено: " + invitedCount + " · начислено " + referralInfo.daysEarned + " дн."
                    mainActivity.tvReferralStats.visibility = View.VISIBLE
                } else {
                    mainActivity.tvReferralStats.visibility = View.GONE
                }
                // The enter-code layout is made visible only when showFullUi is false; otherwise
                // its visibility is left as it was.
                if (!mainActivity.showFullUi) {
                    mainActivity.layoutEnterCode.visibility = View.VISIBLE
                }
            }
            3 -> {
                val keys = target as ViewTagKeys
                val views = payload as Array<View>
                // A tag key of -1 turns that step off: when timeKey is set, each view gets
                // System.nanoTime() under that key, and when clearKey is set, the tag under that
                // key is cleared on every view.
                if (keys.timeKey != -1) {
                    for (view in views) {
                        view.setTag(keys.timeKey, System.nanoTime())
                    }
                }
                if (keys.clearKey != -1) {
                    for (view in views) {
                        view.setTag(keys.clearKey, null)
                    }
                }
            }
            4 -> {
                val context = target as Context
                val packSpec = payload as PackSpec
                val packId = packSpec.packId
                val failedPacks = AddressPacks.failedPacks
                val pendingDownloads = AddressPacks.pendingDownloads
                try {
                    // The pack id leaves failedPacks only after downloadArtifact returns normally;
                    // any exception puts it there and is logged instead of propagating.
                    AddressPacks.downloadArtifact(context, packSpec)
                    failedPacks.remove(packId)
                } catch (e: Exception) {
                    failedPacks.add(packId)
                    Log.w("OfflineAddressPacks", "address_pack_install_failed id=" + packId + ": " + e.message)
                } finally {
                    // Removing in finally clears the pending mark on both success and failure, so
                    // a failed pack never stays marked as pending.
                    pendingDownloads.remove(packId)
                }
            }
            5 -> {
                val owner = target as ProcessorListeners
                val id = payload as WorkGenerationalId
                // The monitor of owner.lock is held for the whole loop, so code synchronized on the
                // same object cannot run between listener calls; each listener receives id with
                // false.
                synchronized(owner.lock) {
                    for (listener in owner.listeners) {
                        listener.onExecuted(id, false)
                    }
                }
            }
            6 -> {
                val owner = target as RunningWork
                val future = payload as SettableFuture<*>
                // The future is cancelled only when owner.resultFuture is cancelled; otherwise this
                // task leaves it untouched.
                if (owner.resultFuture.isCancelled) {
                    future.cancel(true)
                }
            }
            7 -> {
                // Forwards the token with the fixed argument 3 to owner.launcher, which must be a
                // WorkLauncher.
                val owner = target as TimeLimiter
                val token = payload as StartStopToken
                (owner.launcher as WorkLauncher).stopWork(token, 3)
            }
            8 -> {
                val listeners = target as List<ConstraintListener<Any?>>
                val tracker = payload as ConstraintTracker<Any?>
                for (listener in listeners) {
                    listener.onConstraintChanged(tracker.currentState)
                }
            }
            9 -> (target as ResourcesCompat.FontCallback).onFontRetrieved(payload as Typeface)
            10 -> {
                val overlay = target as OrderOverlay
                val key = payload as String?
                if (overlay.isShowing && overlay.orderShown) {
                    // The last order is re-rendered only while an order is on screen, with its
                    // currency symbol re-resolved from the current context and currencyCity and the
                    // previous distance and duration reused.
                    val order = overlay.lastQuote
                    if (order != null) {
                        overlay.render(
                            order.copy(currencySymbol = RideUtils.resolveCurrency(overlay.context, overlay.currencyCity).symbol),
                            overlay.lastDistanceKm,
                            overlay.lastDurationMin
                        )
                    }
                }
                // The tariff text is rebuilt only for the display_currency key; a null result
                // blanks tariffView.
                if (overlay.isShowing && key == "display_currency") {
                    val tariffText = overlay.formatTariff(overlay.tariff, overlay.currencyCity)
                    overlay.tariffView?.text = tariffText ?: ""
                    val statusView = overlay.statusView
                    if (statusView != null) {
                        val text = statusView.text
                        // The status line is rewritten only when it already starts with the tariff
                        // prefix and a new tariff text exists, so other status messages are not
                        // replaced; updateLayout runs only after such a rewrite.
                        if (text != null && text.startsWith("К тарифу:") && tariffText != null) {
                            overlay.setStatus("К тарифу: " + tariffText)
                            overlay.updateLayout()
                        }
                    }
                }
            }
            11 -> {
                val service = target as YandexProAccessibilityService
                val overlay = service.overlay
                // Without an overlay the action is dropped, not queued; after it runs, the
                // service's current state is reapplied only while stateSyncEnabled is true.
                if (overlay != null) {
                    (payload as (OrderOverlay) -> Unit).invoke(overlay)
                    if (YandexProAccessibilityService.stateSyncEnabled) {
                        overlay.applyState(service.currentState())
                    }
                }
            }
            12 -> {
                val owner = target as WorkForegroundStep
                val future = payload as SettableFuture<Any?>
                // Exactly one outcome happens: if owner.future is not cancelled the future receives
                // owner.source.get() through set, otherwise it is cancelled.
                if (!owner.future.isCancelled) {
                    future.set(owner.source.get())
                } else {
                    future.cancel(true)
                }
            }
            13 -> {
                val worker = target as ConstraintTrackingWorker
                val innerFuture = payload as ListenableFuture<ListenableWorker.Result>
                // Holding worker.lock, the branch chooses by worker.areConstraintsUnmet: when true
                // worker.future gets Result.retry(), otherwise it follows innerFuture.
                synchronized(worker.lock) {
                    if (worker.areConstraintsUnmet) {
                        worker.future.set(androidx.work.ListenableWorker.Result.retry())
                    } else {
                        worker.future.setFuture(innerFuture)
                    }
                }
            }
            17 -> {
                val tables = payload as Array<String>
                (target as MultiInstanceInvalidationClient).invalidationTracker.notifyObserversByTableNames(*tables)
            }
            18 -> try { (target as Runnable).run() } finally { (payload as TransactionExecutor).scheduleNext() }
            19 -> {
                val activity = target as LifecycleActivity
                activity.lifecycle.addObserver(ActivityStepObserver(1, payload as ActivityStep, activity))
            }
            // Passing false as wantsReschedule tells JobScheduler the job is done and should not
            // be retried.
            20 -> (target as JobInfoSchedulerService).jobFinished(payload as JobParameters, false)
            21 -> {
                target as MapSnapshotter
            }
            22 -> {
                val task = payload as Runnable
                val executor = target as SerialQueue
                try {
                    // executor.scheduleNext() runs in finally, so it is called even when task throws,
                    // and that exception still leaves run().
                    task.run()
                } finally {
                    executor.scheduleNext()
                }
            }
            23 -> (target as FragmentStateApplier).apply(payload as FragmentStateChanges.Change)
            else -> {
                // Any kind without its own branch, including the 24 set by the fragment-name
                // constructor, lands here: the violation is logged with the fragment name and then
                // thrown out of run().
                val violation = target as Violation
                Log.e("FragmentStrictMode", "Policy violation with PENALTY_DEATH in " + (payload as String), violation)
                throw violation
            }
        }
    }
}
