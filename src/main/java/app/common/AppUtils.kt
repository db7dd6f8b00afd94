/*
 * Gathers the app's shared static helpers in three groups: coroutine plumbing built on
 * kotlinx.coroutines internals, route and city matching for pricing, and Android view, Bundle,
 * file and logging utilities. The coroutine builders form a chain: launch and async derive their
 * context through newCoroutineContext, which merges scope and extra context with foldCopies and
 * then adds Dispatchers.Default when no interceptor is present; withContext, delay, awaitClose and
 * awaitCancellation suspend through CancellableContinuationImpl or dispatched coroutines. Route
 * helpers share one parsing path: take the raw query, find the rtext parameter, URL-decode its
 * points, then either read coordinates with parseLatLng or build a normalised text key.
 * matchCities resolves both trip ends through resolveCity, builds a normalised alias table, and
 * picks an IntercityResult from which ends resolved. The only instance state is direction, which
 * only animateSlide reads.
 */
@file:Suppress(
    "INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "DEPRECATION_ERROR", "OPT_IN_USAGE_ERROR",
    "EXPOSED_FUNCTION_RETURN_TYPE", "EXPOSED_PARAMETER_TYPE"
)

package app.common

import androidx.appcompat.app.AppCompatActivity
import android.content.ComponentName
import android.content.Context
import android.content.pm.ResolveInfo
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.os.Process
import android.os.StrictMode
import android.util.Log
import android.util.Size
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.widget.LinearLayout
import kotlinx.coroutines.android.AndroidExceptionPreHandler
import androidx.lifecycle.LifecycleCoroutineScopeImpl
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.channels.ChannelCoroutine
import kotlinx.coroutines.channels.ProducerScope
import channels.ResumeOnClose
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.BlockingCoroutine
import kotlinx.coroutines.CancellableContinuationImpl
import kotlinx.coroutines.CompletedExceptionally
import coroutines.ContextFoldOperation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.DefaultDelay
import kotlinx.coroutines.DeferredCoroutine
import kotlinx.coroutines.Delay
import kotlinx.coroutines.DispatchedCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.EventLoop
import kotlinx.coroutines.Incomplete
import kotlinx.coroutines.InvokeOnCancelling
import kotlinx.coroutines.InvokeOnCompletion
import kotlinx.coroutines.Job
import kotlinx.coroutines.JobImpl
import kotlinx.coroutines.JobNode
import kotlinx.coroutines.unboxState
import kotlinx.coroutines.JobSupport
import kotlinx.coroutines.LazyDeferredCoroutine
import kotlinx.coroutines.LazyStandaloneCoroutine
import kotlinx.coroutines.MODE_CANCELLABLE
import kotlinx.coroutines.StandaloneCoroutine
import kotlinx.coroutines.ThreadLocalEventLoop
import kotlinx.coroutines.UndispatchedCoroutine
import kotlinx.coroutines.UndispatchedMarker
import kotlinx.coroutines.internal.DiagnosticCoroutineContextException
import kotlinx.coroutines.internal.DispatchedContinuation
import kotlinx.coroutines.internal.platformExceptionHandlers
import kotlinx.coroutines.internal.MainDispatcherLoader
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.internal.UndeliveredElementException
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.handleCoroutineException
import kotlinx.coroutines.intrinsics.startCoroutineCancellable
import app.history.ui.PriceSourceKind
import app.address.BloomFilter
import insets.InsetsListener
import navigation.BottomNavSelectionListener
import org.json.JSONObject
import app.orderhistory.OrderHistoryRecord
import routes.RouteCoordinates
import ru.s8.price.R
import app.pricing.CityResolver
import app.pricing.IntercityResult
import app.pricing.Priority
import app.pricing.Currencies
import app.pricing.CityRegistry
import app.pricing.CityName
import kotlinx.coroutines.intrinsics.startUndispatchedOrReturn
import androidx.core.view.ViewCompat
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.Serializable
import java.net.URI
import java.net.URLDecoder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.util.Base64
import java.util.Locale
import java.util.concurrent.locks.LockSupport
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.CoroutineStackFrame

/**
 * Holds only the slide direction read by animateSlide; every other helper lives in the companion
 * object and needs no instance.
 */
class AppUtils(@JvmField val direction: Int) {

    // 0 slides vertically, 1 slides left, anything else slides right.
    fun animateSlide(view: View, distance: Int): ViewPropertyAnimator =
        when (direction) {
            // Vertical mode moves by +distance, so a positive distance slides the view down.
            0 -> view.animate().translationY(distance.toFloat())
            // Left mode negates the distance: distance 40 yields translationX -40, while the else
            // branch would yield +40.
            1 -> view.animate().translationX((-distance).toFloat())
            else -> view.animate().translationX(distance.toFloat())
        }

    companion object {

        /**
         * Indexes the resolved services by package name, so when several entries share a package
         * only the last one in the list survives. It then tries two package keys in order and
         * builds a ComponentName from the first hit's package and class name, or returns null when
         * neither key is present or the list is empty.
         */
        @JvmStatic
        fun findServiceComponent(services: List<ResolveInfo>): ComponentName? {
            val servicesByPackage = services.associate { it.serviceInfo.packageName to it }
            val info = servicesByPackage[""] ?: servicesByPackage[""]
            if (info != null) {
                val serviceInfo = info.serviceInfo
                return ComponentName(serviceInfo.packageName, serviceInfo.name)
            }
            return null
        }

        /**
         * Runs a boolean fold over each side to decide whether a plain + is enough. When both
         * folds give false, the result is simply originalContext + appendContext. Otherwise the
         * original context is rebuilt with fold mode 1, the appended one with mode 2 only if its
         * own check was true, and the two results are added. The right-hand side wins on any key
         * both contain.
         */
        @JvmStatic
        fun foldCopies(
            originalContext: CoroutineContext,
            appendContext: CoroutineContext,
            isNewCoroutine: Boolean
        ): CoroutineContext {
            val hasElementsLeft = originalContext.fold<Any?>(false, ContextFoldOperation(0)) as Boolean
            val hasElementsRight = appendContext.fold<Any?>(false, ContextFoldOperation(0)) as Boolean
            if (!hasElementsLeft && !hasElementsRight) {
                return originalContext + appendContext
            }
            var leftoverContext = appendContext
            val folded = originalContext.fold<Any?>(EmptyCoroutineContext, ContextFoldOperation(1)) as CoroutineContext
            if (hasElementsRight) {
                leftoverContext = leftoverContext.fold<Any?>(EmptyCoroutineContext, ContextFoldOperation(2)) as CoroutineContext
            }
            return folded + leftoverContext
        }

        /**
         * Returns a filter only when every check passes; missing keys default to 0 or an empty
         * string, so they fail the checks and give null.
         */
        @JvmStatic
        fun parseBloomFilter(json: JSONObject?): BloomFilter? {
            if (json != null) {
                val bits = json.optInt("bits", 0)
                val hashes = json.optInt("hashes", 0)
                val data = json.optString("data", "")
                // Requires a positive bit count, between 1 and 16 hash functions, and non-blank
                // data.
                if (bits > 0 && hashes in 1..16 && !data.isBlank()) {
                    try {
                        // Malformed Base64 throws IllegalArgumentException, which is swallowed so
                        // the method falls through to null.
                        val bytes = Base64.getDecoder().decode(data)
                        // The decoded bytes must hold at least bits bits: bits 1000 needs 125
                        // bytes (125 * 8 = 1000), so 124 bytes returns null.
                        if (bytes.size * 8 >= bits) {
                            return BloomFilter(bits, hashes, bytes)
                        }
                    } catch (_: IllegalArgumentException) {
                    }
                }
            }
            return null
        }

        /**
         * Returns a new list of (distance, factor) points, sorted by ascending first value, with
         * the factor rising from 0.38 at 30 to 0.9 at 500; reading values between points is up to
         * the caller.
         */
        @JvmStatic
        fun distanceCurve(): List<Pair<Double, Double>> = listOf(
            30.0 to 0.38,
            55.0 to 0.39,
            80.0 to 0.5,
            120.0 to 0.62,
            160.0 to 0.72,
            220.0 to 0.8,
            350.0 to 0.86,
            500.0 to 0.9
        )

        /**
         * Uses the context's dispatcher as the Delay when it implements that interface, so timers
         * run on that dispatcher; otherwise DefaultDelay schedules them.
         */
        @JvmStatic
        fun delayOf(context: CoroutineContext): Delay =
            context[ContinuationInterceptor] as? Delay ?: DefaultDelay

        /**
         * Uses the identity hash rather than hashCode, so an overridden hashCode in obj cannot
         * change the printed tag.
         */
        @JvmStatic
        fun hexAddress(obj: Any): String = Integer.toHexString(System.identityHashCode(obj))

        /**
         * Lazily creates one scope per lifecycle and caches it in the lifecycle's internal
         * reference, so repeated calls return the same scope.
         */
        @JvmStatic
        fun lifecycleScope(owner: LifecycleOwner): LifecycleCoroutineScopeImpl {
            val lifecycle = owner.lifecycle
            while (true) {
                val scopeRef = lifecycle.internalScopeRef
                val existing = scopeRef.get() as LifecycleCoroutineScopeImpl?
                if (existing != null) {
                    return existing
                }
                // SupervisorJob keeps one failing child from cancelling its siblings, and the
                // immediate main dispatcher runs work at once when already on the main thread.
                val newScope = LifecycleCoroutineScopeImpl(
                    lifecycle,
                    SupervisorJob() + MainDispatcherLoader.dispatcher.immediate
                )
                // compareAndSet settles races: if another thread stores its scope first, the inner
                // loop stops once the reference is non-null and the outer loop returns that
                // winner, dropping this unregistered candidate.
                do {
                    if (scopeRef.compareAndSet(null, newScope)) {
                        // Registration happens only after winning the swap, so at most one scope
                        // per lifecycle observes it.
                        newScope.register()
                        return newScope
                    }
                } while (scopeRef.get() == null)
            }
        }

        /**
         * Tries up to 100 names in the cache directory and returns the first file this call
         * creates, or null if there is no cache directory or every attempt fails.
         */
        @JvmStatic
        fun createTempFile(context: Context): File? {
            val cacheDir = context.cacheDir ?: return null
            // Putting the process and thread ids in the prefix keeps concurrent callers apart: pid
            // 1234 on thread 5 tries .font1234-5-0 through .font1234-5-99.
            val prefix = ".font" + Process.myPid() + "-" + Process.myTid() + "-"
            for (i in 0 until 100) {
                val file = File(cacheDir, prefix + i)
                try {
                    // createNewFile returns false when the name already exists, so a taken name
                    // moves on to the next index instead of reusing a file.
                    if (file.createNewFile()) {
                        return file
                    }
                } catch (_: IOException) {
                }
            }
            return null
        }

        /**
         * Gives each platform handler the exception first, then always hands it to the current
         * thread's uncaught-exception handler.
         */
        @JvmStatic
        fun handleUncaughtCoroutineException(exception: Throwable, context: CoroutineContext) {
            for (handler in platformExceptionHandlers) {
                try {
                    (handler as AndroidExceptionPreHandler).handleException(context, exception)
                } catch (t: Throwable) {
                    // A handler that rethrows the same exception is reported as is; any other
                    // failure is wrapped, with the original attached as suppressed so neither is
                    // lost. The loop then goes on to the next handler.
                    val reported = if (exception === t) {
                        exception
                    } else {
                        RuntimeException("Exception while trying to handle coroutine exception", t).also {
                            it.addSuppressed(exception)
                        }
                    }
                    val thread = Thread.currentThread()
                    thread.uncaughtExceptionHandler.uncaughtException(thread, reported)
                }
            }
            try {
                // Attaching the context as a suppressed exception puts the coroutine's context
                // into the crash report. Any failure while attaching is ignored so the final
                // delivery still happens.
                exception.addSuppressed(DiagnosticCoroutineContextException(context))
            } catch (_: Throwable) {
            }
            val thread = Thread.currentThread()
            thread.uncaughtExceptionHandler.uncaughtException(thread, exception)
        }

        // Haversine distance in kilometres.
        @JvmStatic
        fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            // Haversine: a = sin²(dLat/2) + cos(lat1)·cos(lat2)·sin²(dLon/2), and the distance is
            // 2·R·atan2(√a, √(1−a)) with R = 6371. For one degree of latitude along a meridian, a
            // ≈ 7.615e-5, √a ≈ 0.0087265, so the distance is about 0.0087266 × 12742 ≈ 111.2 km.
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val lat1Rad = Math.toRadians(lat1)
            val lat2Rad = Math.toRadians(lat2)
            val two = 2.0
            val halfLat = dLat / two
            val latTerm = Math.sin(halfLat) * Math.sin(halfLat)
            val cosProduct = Math.cos(lat2Rad) * Math.cos(lat1Rad)
            val halfLon = dLon / two
            val a = Math.sin(halfLon) * (Math.sin(halfLon) * cosProduct) + latTerm
            return Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * (two * 6371.0)
        }

        /**
         * Maps a single-bit inset type flag to its bit position: 1 gives 0 and 512 gives 9. Zero,
         * combined flags such as 3, and values above 512 throw.
         */
        @JvmStatic
        fun insetTypeIndex(type: Int): Int =
            when (type) {
                1 -> 0
                2 -> 1
                4 -> 2
                8 -> 3
                16 -> 4
                32 -> 5
                64 -> 6
                128 -> 7
                256 -> 8
                512 -> 9
                else -> throw IllegalArgumentException("type needs to be >= FIRST and <= LAST, type=$type")
            }

        @JvmStatic
        fun setupBottomNavigation(selectedItemId: Int, activity: AppCompatActivity) {
            // Wraps the content in a vertical layout with the bottom bar when the screen has none.
            val navigationView: BottomNavigationView =
                activity.findViewById<BottomNavigationView>(R.id.bottom_navigation) ?: run {
                    // The whole body of the content frame is moved: its first child is detached
                    // and later re-added inside the new wrapper. If there is no child, the method
                    // returns without setting up anything.
                    val content = activity.findViewById<ViewGroup>(android.R.id.content)
                    val child = content.getChildAt(0) ?: return
                    content.removeView(child)
                    child.fitsSystemWindows = false
                    val layout = LinearLayout(activity)
                    layout.orientation = LinearLayout.VERTICAL
                    // Height 0 with weight 1 makes the old content take all the height left after
                    // the inflated bar is measured, so the bar stays at the bottom.
                    layout.addView(child, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f))
                    // Inflating with attachToRoot true appends the bar after the content child,
                    // which is why it is then looked up inside layout.
                    activity.layoutInflater.inflate(R.layout.bottom_navigation, layout, true)
                    content.addView(
                        layout,
                        ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    )
                    layout.findViewById<BottomNavigationView>(R.id.bottom_navigation)
                }
            // The selection is set before the new listener is attached, so this programmatic
            // selection is not sent to that listener.
            navigationView.selectedItemId = selectedItemId
            navigationView.setOnItemSelectedListener(BottomNavSelectionListener(selectedItemId, activity))
            // The root is read again because, when the wrapper was built, the content frame's
            // first child is now the LinearLayout rather than the original view.
            val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
            root.fitsSystemWindows = false
            ViewCompat.setOnApplyWindowInsetsListener(root, InsetsListener(5))
            // Requesting insets makes the new listener run now instead of waiting for the next
            // insets change.
            root.requestApplyInsets()
        }

        @JvmStatic
        fun invokeOnCompletion(job: Job, invokeImmediately: Boolean, handler: JobNode): DisposableHandle {
            // JobSupport jobs take the node directly; with invokeImmediately true, a job that has
            // already finished runs the handler at once.
            if (job is JobSupport) {
                return job.invokeOnCompletionInternal(invokeImmediately, handler)
            }
            val onCancelling = handler.onCancelling
            val callback = { cause: Throwable? -> handler.invoke(cause) }
            val jobSupport = job as JobSupport
            return jobSupport.invokeOnCompletionInternal(
                invokeImmediately,
                if (onCancelling) InvokeOnCancelling(callback) else InvokeOnCompletion(callback)
            )
        }

        /**
         * A blank expected key means there is nothing to compare, so the method returns true.
         * Otherwise the actual URL must yield a non-blank key equal to the expected one; a missing
         * rtext in the actual URL gives false.
         */
        @JvmStatic
        fun sameRouteText(expectedUrl: String, actualUrl: String?): Boolean {
            val expected = routeTextKey(expectedUrl)
            if (!expected.isBlank()) {
                val actual = routeTextKey(actualUrl)
                if (actual.isBlank() || actual != expected) {
                    return false
                }
            }
            return true
        }

        // Bit 1 of defaults selects the empty context, bit 2 the default start mode.
        @JvmStatic
        fun launch(
            scope: CoroutineScope,
            context: ContinuationInterceptor,
            start: CoroutineStart?,
            block: suspend CoroutineScope.() -> Unit,
            defaults: Int
        ): StandaloneCoroutine {
            // Passing defaults 3 ignores both arguments and launches in EmptyCoroutineContext with
            // DEFAULT start; defaults 0 uses context and start as given.
            val launchContext: CoroutineContext = if ((defaults and 1) != 0) EmptyCoroutineContext else context
            var launchStart = start
            if ((defaults and 2) != 0) {
                launchStart = CoroutineStart.DEFAULT
            }
            val newContext = newCoroutineContext(scope, launchContext)
            // A null start is only allowed when bit 2 is set; otherwise the !! throws
            // NullPointerException. LAZY creates a coroutine that keeps the block until someone
            // starts it.
            val coroutine: StandaloneCoroutine = if (launchStart!! == CoroutineStart.LAZY) {
                LazyStandaloneCoroutine(newContext, block)
            } else {
                StandaloneCoroutine(newContext, true)
            }
            // With LAZY start this call does not run the block; with the other modes the block
            // begins as the start mode dictates.
            coroutine.start(launchStart, coroutine, block)
            return coroutine
        }

        /**
         * Returns a read-only memory map of the whole content behind uri, or null when the
         * resolver gives no descriptor or any IOException occurs.
         */
        @JvmStatic
        fun mapUri(context: Context, uri: Uri): MappedByteBuffer? {
            return try {
                context.contentResolver.openFileDescriptor(uri, "", null).use { descriptor ->
                    if (descriptor == null) {
                        return null
                    }
                    // Both the descriptor and the stream are closed by use, but a MappedByteBuffer
                    // stays valid after its channel is closed, so the returned map can still be
                    // read.
                    FileInputStream(descriptor.fileDescriptor).use { stream ->
                        val channel = stream.channel
                        val size = channel.size()
                        channel.map(FileChannel.MapMode.READ_ONLY, 0L, size)
                    }
                }
            } catch (_: IOException) {
                null
            }
        }

        @JvmStatic
        fun newCoroutineContext(scope: CoroutineScope, context: CoroutineContext): CoroutineContext {
            val combined = foldCopies(scope.coroutineContext, context, true)
            val defaultDispatcher = Dispatchers.Default
            return if (combined !== defaultDispatcher && combined[ContinuationInterceptor] == null) {
                combined + defaultDispatcher
            } else {
                combined
            }
        }

        @JvmStatic
        fun normalizeName(name: String): String =
            "" + name.lowercase(Locale.ROOT).replace('\u0451', '\u0435') + ""

        @JvmStatic
        fun normalizeKey(name: String): String {
            val lower = name.trim().lowercase(Locale.ROOT).replace('\u0451', '\u0435')
            return Regex("").replace(lower, " ").trim()
        }

        /**
         * Accepts exactly two comma-separated numbers: "55.75, 37.62" gives (55.75, 37.62), while
         * "55.7,37.6,1" and "55.7" give null.
         */
        @JvmStatic
        fun parseLatLng(text: String): Pair<Double, Double>? {
            val parts = text.trim().split(',').map { it.trim() }
            if (parts.size == 2) {
                val latitude = parts[0].toDoubleOrNull()
                if (latitude != null) {
                    val longitude = parts[1].toDoubleOrNull()
                    if (longitude != null) {
                        // Besides the usual range checks, an exact 0.0 in either part is rejected,
                        // so "0, 37.6" returns null.
                        if (latitude in -90.0..90.0 && longitude in -180.0..180.0 &&
                            latitude != 0.0 && longitude != 0.0
                        ) {
                            return latitude to longitude
                        }
                    }
                }
            }
            return null
        }

        @JvmStatic
        fun canonicalCity(name: String, aliases: LinkedHashMap<String, String>): String =
            aliases[normalizeKey(name)] ?: name

        /**
         * Reads only the first and last points of the rtext route parameter and ignores any points
         * in between. It returns null for a blank URL, fewer than two points, or an endpoint that
         * parseLatLng rejects.
         */
        @JvmStatic
        fun parseRouteCoordinates(url: String?): RouteCoordinates? {
            if (url != null && !url.isBlank()) {
                val rawQuery = try {
                    // A string that java.net.URI cannot parse throws, so the fallback takes
                    // everything after the first '?' instead; a parsable URL without a query gives
                    // null here.
                    URI(url).rawQuery
                } catch (_: Exception) {
                    url.substringAfter('?', "")
                }
                val routeParam = (rawQuery ?: "").split(*charArrayOf())
                    .firstOrNull { it.substringBefore('=') == "rtext" }
                val routeValue = routeParam?.substringAfter('=', "")
                val points = (routeValue ?: "").split(*charArrayOf()).map {
                    try {
                        // Each point is percent-decoded as UTF-8; a malformed escape keeps the raw
                        // text rather than failing the whole route.
                        URLDecoder.decode(it, "UTF-8")
                    } catch (_: Exception) {
                        it
                    }
                }
                if (points.size < 2) {
                    return null
                }
                val from = parseLatLng(points.first()) ?: return null
                val to = parseLatLng(points.last()) ?: return null
                return RouteCoordinates(from.first, from.second, to.first, to.second)
            }
            return null
        }

        // Builds a comparable key from the route text parameter of a URL.
        @JvmStatic
        fun routeTextKey(url: String?): String {
            if (url != null && !url.isBlank()) {
                var rawQuery = try {
                    URI(url).rawQuery
                } catch (_: Exception) {
                    url.substringAfter('?', "")
                }
                if (rawQuery == null) {
                    rawQuery = ""
                }
                if (!rawQuery.isBlank()) {
                    val routeParam = rawQuery.split(*charArrayOf())
                        .firstOrNull { it.substringBefore('=') == "rtext" }
                    val routeValue = routeParam?.substringAfter('=', "") ?: ""
                    if (routeValue.isBlank()) {
                        return ""
                    }
                    val points = routeValue.split(*charArrayOf()).map {
                        try {
                            URLDecoder.decode(it, "UTF-8")
                        } catch (_: Exception) {
                            it
                        }
                    }
                    // Each decoded point goes through a pattern replacement with a space, is
                    // trimmed and lowercased, and blank points are dropped before the rest are
                    // joined with "~". Case differences between two URLs therefore do not change
                    // the key.
                    val normalized = points.map { Regex("").replace(it, " ").trim().lowercase(Locale.ROOT) }
                    return normalized.filter { !it.isBlank() }.joinToString("~")
                }
            }
            return ""
        }

        @JvmStatic
        fun runBlocking(context: CoroutineContext, block: suspend CoroutineScope.() -> Any?): Any? {
            val currentThread = Thread.currentThread()
            val interceptor = context[ContinuationInterceptor]
            val eventLoop: EventLoop?
            var newContext: CoroutineContext
            // Without an interceptor, the thread's own event loop is obtained and added as the
            // dispatcher, so the coroutine's tasks run inside this blocking loop. With an
            // interceptor, the loop is only looked up if one already exists.
            if (interceptor == null) {
                val created = ThreadLocalEventLoop.eventLoop
                eventLoop = created
                newContext = foldCopies(EmptyCoroutineContext, context + created, true)
            } else {
                eventLoop = ThreadLocalEventLoop.currentOrNull()
                newContext = foldCopies(EmptyCoroutineContext, context, true)
            }
            val defaultDispatcher = Dispatchers.Default
            if (newContext !== defaultDispatcher && newContext[ContinuationInterceptor] == null) {
                newContext += defaultDispatcher
            }
            val coroutine = BlockingCoroutine<Any?>(newContext, currentThread, eventLoop)
            coroutine.start(CoroutineStart.DEFAULT, coroutine, block)
            val loop = coroutine.eventLoop
            // The use count is raised for the duration of the wait and lowered in finally, so the
            // loop is counted as in use only while this call blocks.
            loop?.incrementUseCount(false)
            try {
                while (true) {
                    // An interrupt cancels the coroutine with the same InterruptedException that
                    // is then thrown, so the caller and the coroutine see one cause.
                    if (Thread.interrupted()) {
                        val interrupted = InterruptedException()
                        coroutine.cancelCoroutine(interrupted)
                        throw interrupted
                    }
                    // processNextEvent runs one queued task and returns how long to park until the
                    // next one. With no loop, the thread parks until unparked.
                    val parkNanos = loop?.processNextEvent() ?: Long.MAX_VALUE
                    // Completion is checked after processing, so a result produced by the task
                    // just run ends the loop without parking.
                    if (coroutine.state !is Incomplete) {
                        break
                    }
                    LockSupport.parkNanos(coroutine, parkNanos)
                }
            } finally {
                loop?.decrementUseCount(false)
            }
            // A CompletedExceptionally state means the block failed, and its cause is thrown; any
            // other state is the block's return value.
            val state = coroutine.state.unboxState()
            val failure = state as? CompletedExceptionally
            if (failure != null) {
                throw failure.cause
            }
            return state
        }

        @JvmStatic
        fun sameCityName(first: String, second: String): Boolean {
            if (!first.isBlank() && !second.isBlank()) {
                val left = first.trim().lowercase(Locale.ROOT).replace('\u0451', '\u0435')
                val right = second.trim().lowercase(Locale.ROOT)
                return left == right.replace('\u0451', '\u0435')
            }
            return false
        }

        @JvmStatic
        fun newJob(): JobImpl = JobImpl(null)

        @JvmStatic
        fun estimateSource(record: OrderHistoryRecord): PriceSourceKind =
            when (record.priceSource) {
                "formula" -> PriceSourceKind.FORMULA
                "screen_yandex_adjusted" -> PriceSourceKind.SCREEN
                else -> PriceSourceKind.UNKNOWN
            }

        @JvmStatic
        fun async(scope: CoroutineScope, block: suspend CoroutineScope.() -> Any?): DeferredCoroutine<Any?> {
            val start = CoroutineStart.DEFAULT
            val newContext = newCoroutineContext(scope, EmptyCoroutineContext)
            val coroutine: DeferredCoroutine<Any?> = if (start == CoroutineStart.LAZY) {
                LazyDeferredCoroutine(newContext, block)
            } else {
                DeferredCoroutine(newContext, true)
            }
            coroutine.start(start, coroutine, block)
            return coroutine
        }

        @JvmStatic
        suspend fun awaitCancellation(): Nothing =
            suspendCoroutineUninterceptedOrReturn { uCont ->
                val cancellable = CancellableContinuationImpl<Nothing>(uCont.intercepted(), MODE_CANCELLABLE)
                cancellable.initCancellability()
                cancellable.getResult()
            }

        @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
        @JvmStatic
        fun throwOnFailure(value: Any?) {
            if (value is Result.Failure) {
                throw value.exception
            }
        }

        @JvmStatic
        suspend fun awaitClose(scope: ProducerScope<*>, block: () -> Unit) {
            if (coroutineContext[Job] !== scope) {
                throw IllegalStateException("awaitClose() can only be invoked from the producer context")
            }
            try {
                suspendCoroutineUninterceptedOrReturn<Unit> { uCont ->
                    val cancellable = CancellableContinuationImpl<Unit>(uCont.intercepted(), MODE_CANCELLABLE)
                    cancellable.initCancellability()
                    (scope as ChannelCoroutine<*>).invokeOnClose(ResumeOnClose(cancellable, 0))
                    cancellable.getResult()
                }
            } finally {
                // block runs in finally, so cleanup happens whether the channel closed or the
                // waiting coroutine was cancelled.
                block()
            }
        }

        @JvmStatic
        fun toDebugString(continuation: Continuation<*>): String {
            if (continuation is DispatchedContinuation<*>) {
                return continuation.toString()
            }
            return runCatching { "$continuation@" + hexAddress(continuation) }
                .getOrElse { continuation.javaClass.name + "@" + hexAddress(continuation) }
        }

        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        fun bundleOf(vararg pairs: Pair<String, Any?>): Bundle {
            // The Bundle is presized to the number of pairs; a repeated key keeps the last value.
            val bundle = Bundle(pairs.size)
            for ((key, value) in pairs) {
                // Branch order matters: Bundle and CharSequence come before Parcelable, so a
                // nested Bundle goes through putBundle and a String through putCharSequence.
                // Arrays are examined before the general Serializable branch.
                when (value) {
                    // A null value is stored as a null String under the key.
                    null -> bundle.putString(key, null)
                    is Boolean -> bundle.putBoolean(key, value)
                    is Byte -> bundle.putByte(key, value)
                    is Char -> bundle.putChar(key, value)
                    is Double -> bundle.putDouble(key, value)
                    is Float -> bundle.putFloat(key, value)
                    is Int -> bundle.putInt(key, value)
                    is Long -> bundle.putLong(key, value)
                    is Short -> bundle.putShort(key, value)
                    is Bundle -> bundle.putBundle(key, value)
                    is CharSequence -> bundle.putCharSequence(key, value)
                    is Parcelable -> bundle.putParcelable(key, value)
                    is BooleanArray -> bundle.putBooleanArray(key, value)
                    is ByteArray -> bundle.putByteArray(key, value)
                    is CharArray -> bundle.putCharArray(key, value)
                    is DoubleArray -> bundle.putDoubleArray(key, value)
                    is FloatArray -> bundle.putFloatArray(key, value)
                    is IntArray -> bundle.putIntArray(key, value)
                    is LongArray -> bundle.putLongArray(key, value)
                    is ShortArray -> bundle.putShortArray(key, value)
                    is Array<*> -> {
                        // For arrays, the element type chooses the put method: Parcelable, then
                        // String, then CharSequence, and otherwise a Serializable element type
                        // stores the whole array as one Serializable. For example, arrayOf(1, 2)
                        // has Integer elements and takes the Serializable path, while an
                        // Array<Any> throws.
                        val componentType = value.javaClass.componentType!!
                        if (Parcelable::class.java.isAssignableFrom(componentType)) {
                            bundle.putParcelableArray(key, value as Array<Parcelable>)
                        } else if (String::class.java.isAssignableFrom(componentType)) {
                            bundle.putStringArray(key, value as Array<String>)
                        } else if (CharSequence::class.java.isAssignableFrom(componentType)) {
                            bundle.putCharSequenceArray(key, value as Array<CharSequence>)
                        } else {
                            if (!Serializable::class.java.isAssignableFrom(componentType)) {
                                val canonicalName = componentType.canonicalName
                                throw IllegalArgumentException(
                                    "Illegal value array type $canonicalName for key \"$key\""
                                )
                            }
                            bundle.putSerializable(key, value as Serializable)
                        }
                    }
                    is Serializable -> bundle.putSerializable(key, value)
                    is IBinder -> bundle.putBinder(key, value)
                    is Size -> bundle.putSize(key, value)
                    is SizeF -> bundle.putSizeF(key, value)
                    else -> {
                        // Unsupported types throw with the class's canonical name and the key, so
                        // nothing is silently dropped.
                        val canonicalName = value.javaClass.canonicalName
                        throw IllegalArgumentException("Illegal value type $canonicalName for key \"$key\"")
                    }
                }
            }
            return bundle
        }

        @JvmStatic
        fun updateUndispatchedCompletion(
            continuation: Continuation<*>,
            context: CoroutineContext,
            oldValue: Any?
        ): UndispatchedCoroutine<*>? {
            var undispatched: UndispatchedCoroutine<*>? = null
            if (continuation is CoroutineStackFrame && context[UndispatchedMarker] != null) {
                var frame: CoroutineStackFrame = continuation
                // Walks up the caller frames and stops at a DispatchedCoroutine or the end of the
                // chain. The first UndispatchedCoroutine found above the starting frame gets the
                // saved thread context, so it can restore oldValue later.
                while (frame !is DispatchedCoroutine<*>) {
                    frame = frame.callerFrame ?: break
                    if (frame is UndispatchedCoroutine<*>) {
                        undispatched = frame
                        break
                    }
                }
                undispatched?.saveThreadContext(context, oldValue)
                return undispatched
            }
            return undispatched
        }

        @JvmStatic
        fun callUndeliveredElement(onUndeliveredElement: (Any?) -> Unit, element: Any?, context: CoroutineContext) {
            val exception = callUndeliveredElementCatchingException(onUndeliveredElement, element, null)
            if (exception != null) {
                handleCoroutineException(context, exception as Throwable)
            }
        }

        @JvmStatic
        suspend fun withContext(context: CoroutineContext, block: suspend CoroutineScope.() -> Any?): Any? =
            suspendCoroutineUninterceptedOrReturn { uCont ->
                val oldContext = uCont.context
                // When the added context fails the fold check, a plain + is enough; otherwise
                // foldCopies merges the two contexts.
                val newContext = if (!(context.fold<Any?>(false, ContextFoldOperation(0)) as Boolean)) {
                    oldContext + context
                } else {
                    foldCopies(oldContext, context, false)
                }
                // A cancelled caller fails here with its cancellation exception before the block
                // starts.
                ensureActive(newContext)
                // An identical context object, for example after
                // withContext(EmptyCoroutineContext), runs the block right away in the current
                // frame without any context switch.
                if (newContext === oldContext) {
                    val coroutine = ScopeCoroutine(newContext, uCont)
                    return@suspendCoroutineUninterceptedOrReturn coroutine.startUndispatchedOrReturn(
                        coroutine, block
                    )
                }
                // Same dispatcher but other elements: the block also starts right away, but
                // thread-context elements are switched for the start and restored in finally, even
                // if the block throws.
                if (newContext[ContinuationInterceptor] == oldContext[ContinuationInterceptor]) {
                    val coroutine = UndispatchedCoroutine(newContext, uCont)
                    val savedContext = coroutine.context
                    val oldValue = updateThreadContext(savedContext, null)
                    try {
                        return@suspendCoroutineUninterceptedOrReturn coroutine.startUndispatchedOrReturn(
                            coroutine, block
                        )
                    } finally {
                        restoreThreadContext(savedContext, oldValue)
                    }
                }
                // A different dispatcher means the block is dispatched to it, and getResult
                // returns either the result or the suspended marker until the block finishes.
                val coroutine = DispatchedCoroutine(newContext, uCont)
                block.startCoroutineCancellable(coroutine, coroutine)
                coroutine.getResult()
            }

        @JvmStatic
        fun callUndeliveredElementCatchingException(
            onUndeliveredElement: (Any?) -> Unit,
            element: Any?,
            undeliveredElementException: UndeliveredElementException?
        ): UndeliveredElementException? {
            // Returns the incoming exception unchanged when the handler succeeds, so across many
            // elements the failures accumulate in one exception.
            try {
                onUndeliveredElement(element)
                return undeliveredElementException
            } catch (e: Throwable) {
                // A new failure is added as suppressed to the existing exception unless it is
                // already that exception's cause. Only the first failure creates a new
                // UndeliveredElementException that names the element.
                if (undeliveredElementException != null && undeliveredElementException.cause !== e) {
                    undeliveredElementException.addSuppressed(e)
                    return undeliveredElementException
                }
                return UndeliveredElementException("Exception in undelivered element handler for $element", e)
            }
        }

        @JvmStatic
        fun checkArgument(message: String, condition: Boolean) {
            if (!condition) {
                throw IllegalArgumentException(message)
            }
        }

        @JvmStatic
        fun checkNonNegative(value: Int) {
            if (value < 0) {
                throw IllegalArgumentException()
            }
        }

        @JvmStatic
        fun checkNotNullValue(value: Any?, message: String) {
            if (value == null) {
                throw NullPointerException(message)
            }
        }

        @JvmStatic
        fun clampFloat(value: Float, min: Float, max: Float): Float {
            if (value < min) {
                return min
            }
            if (value > max) {
                return max
            }
            return value
        }

        @JvmStatic
        fun clampInt(value: Int, min: Int, max: Int): Int {
            if (value < min) {
                return min
            }
            if (value > max) {
                return max
            }
            return value
        }

        @JvmStatic
        fun namesMatch(expected: String?, actual: String): Boolean {
            if (expected != null && !expected.isBlank()) {
                val left = normalizeName(expected)
                val right = normalizeName(actual)
                if (left != right && !left.contains(right) && !right.contains(left)) {
                    return false
                }
            }
            return true
        }

        @JvmStatic
        fun copyResourceToFile(file: File, resources: Resources, id: Int): Boolean {
            var stream: InputStream? = null
            try {
                stream = resources.openRawResource(id)
                return copyToFile(file, stream)
            } finally {
                if (stream != null) {
                    try {
                        stream.close()
                    } catch (_: IOException) {
                    }
                }
            }
        }

        @JvmStatic
        fun copyToFile(file: File, stream: InputStream): Boolean {
            // Disk writes are allowed under StrictMode only for this copy, and the previous thread
            // policy is restored in finally.
            val policy = StrictMode.allowThreadDiskWrites()
            var output: FileOutputStream? = null
            try {
                // Passing false for append truncates any existing content, so the file ends up
                // holding exactly the stream's bytes.
                output = FileOutputStream(file, false)
                val buffer = ByteArray(1024)
                while (true) {
                    val read = stream.read(buffer)
                    if (read == -1) {
                        break
                    }
                    output.write(buffer, 0, read)
                }
                // The input stream is read to its end but not closed here; the caller owns it.
                return true
            } catch (e: IOException) {
                Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.message)
                return false
            } finally {
                if (output != null) {
                    try {
                        output.close()
                    } catch (_: IOException) {
                    }
                }
                StrictMode.setThreadPolicy(policy)
            }
        }

        @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
        @JvmStatic
        fun createFailure(exception: Throwable): Any = Result.Failure(exception)

        @JvmStatic
        fun currencySymbol(record: OrderHistoryRecord): String {
            // Reads currency_code from the record's pricing trace; malformed or missing JSON makes
            // runCatching yield null.
            val code = runCatching { JSONObject(record.pricingTraceJson).optString("currency_code") }.getOrNull()
            if (code != null) {
                val currency = Currencies.fromCode(code)
                if (currency != null) {
                    return currency.symbol
                }
            }
            // When no currency matches the code, the symbol falls back to the record's city.
            return CityRegistry.getCurrencySymbol(record.city)
        }

        @JvmStatic
        fun logDebug(arg: Any?, tag: String, format: String) {
            // Checks isLoggable first so String.format only runs when debug logging is enabled for
            // the "TRuntime." tag.
            if (Log.isLoggable("TRuntime.$tag", Log.DEBUG)) {
                Log.d("TRuntime.$tag", String.format(format, arg))
            }
        }

        @JvmStatic
        suspend fun delay(timeMillis: Long) {
            // A zero or negative time returns at once without suspending.
            if (timeMillis <= 0L) {
                return
            }
            suspendCoroutineUninterceptedOrReturn<Unit> { uCont ->
                val cancellable = CancellableContinuationImpl<Unit>(uCont.intercepted(), MODE_CANCELLABLE)
                cancellable.initCancellability()
                // Long.MAX_VALUE is never scheduled, so the call then suspends until the coroutine
                // is cancelled.
                if (timeMillis < Long.MAX_VALUE) {
                    delayOf(cancellable.context).scheduleResumeAfterDelay(timeMillis, cancellable)
                }
                cancellable.getResult()
            }
        }

        // Percentage by which the price differs from the base price.
        @JvmStatic
        fun priceDeviationPercent(record: OrderHistoryRecord): Double? {
            // Example: actualPrice 500 and predictedPrice 550 give a difference of 50 and a result
            // of 10.0; a predicted price below the actual one gives a negative percentage. A null
            // actual price, or either price at or below zero, gives null.
            val basePrice = record.actualPrice
            val difference: Long? = if (basePrice != null) {
                val price = record.predictedPrice
                if (basePrice > 0 && price > 0) price.toLong() - basePrice else null
            } else {
                null
            }
            if (difference != null) {
                return difference * 100.0 / basePrice!!
            }
            return null
        }

        // Alias config lines look like "Name=alias1|alias2", separated by ';' or newlines.
        @JvmStatic
        fun matchCities(
            latitude: Double,
            longitude: Double,
            fromName: String?,
            toName: String?,
            detectedCityName: String,
            aliasConfig: String?
        ): IntercityResult {
            // Both ends are resolved with the same coordinates and detected city; only the name
            // differs.
            var sameRegion = false
            val from = resolveCity(fromName, latitude, longitude, detectedCityName)
            val to = resolveCity(toName, latitude, longitude, detectedCityName)
            val aliases = LinkedHashMap<String, String>()
            if (aliasConfig != null && !aliasConfig.isBlank()) {
                // Entries without '=' are skipped, and so are entries with an empty canonical
                // name. A key that appears again takes the later entry's canonical name.
                val entries = aliasConfig.split(";", "\n").map { it.trim() }.filter { it.contains("=") }
                for (entry in entries) {
                    val canonical = entry.substringBefore("=").trim()
                    val alternatives = entry.substringAfter("=").split("|").map { it.trim() }
                        .filter { it.isNotEmpty() }
                    if (canonical.isEmpty()) {
                        continue
                    }
                    // The canonical name is also mapped to itself. With "Moscow=Moskva|MSK", the
                    // normalised keys of all three names map to "Moscow".
                    aliases[normalizeKey(canonical)] = canonical
                    for (alternative in alternatives) {
                        aliases[normalizeKey(alternative)] = canonical
                    }
                }
            }
            if (from != null && to != null) {
                val fromCanonical = canonicalCity(from.name, aliases)
                val toCanonical = canonicalCity(to.name, aliases)
                // Different canonical names mean an intercity trip. Equal ones, for example two
                // aliases of one city, give a non-intercity result with sameRegion true and HIGH
                // confidence.
                if (fromCanonical != toCanonical) {
                    val toRegion = to.region
                    val fromRegion = from.region
                    // An empty region never counts as a match, even when both regions are empty.
                    if (fromRegion == toRegion && fromRegion.length > 0) {
                        sameRegion = true
                    }
                    // Names shorter than four characters lower the confidence: a 3-letter start
                    // city with a 5-letter destination gives MEDIUM.
                    val confidence = if (from.name.length >= 4 && to.name.length >= 4) {
                        Priority.HIGH
                    } else {
                        Priority.MEDIUM
                    }
                    return IntercityResult(true, from.name, to.name, fromCanonical, toCanonical, sameRegion, confidence)
                }
                return IntercityResult(false, from.name, to.name, fromCanonical, toCanonical, true, Priority.HIGH)
            }
            if (from != null && to == null) {
                val fromCanonical = canonicalCity(from.name, aliases)
                // Only the start resolved: the trip is treated as local with LOW confidence and no
                // destination.
                return IntercityResult(false, from.name, null, fromCanonical, null, false, Priority.LOW)
            }
            if (from == null && to != null) {
                val toCanonical = canonicalCity(to.name, aliases)
                // Only the destination resolved: the detected city stands in for the start when it
                // is non-empty.
                if (detectedCityName.length > 0) {
                    val detectedCanonical = canonicalCity(detectedCityName, aliases)
                    // If the detected city and the destination share a canonical name, the trip is
                    // local with MEDIUM confidence.
                    if (detectedCanonical == toCanonical) {
                        return IntercityResult(
                            false, detectedCityName, to.name, detectedCanonical, toCanonical, true, Priority.MEDIUM
                        )
                    }
                    // The region of the detected city comes from an exact-name lookup in the city
                    // list, and an empty string is used when the city is absent. So an unlisted
                    // detected city never matches a region.
                    val detectedRegion = CityResolver.cities.firstOrNull { it.name == detectedCityName }?.region ?: ""
                    val toRegion = to.region
                    val regionsMatch = detectedRegion == toRegion && toRegion.length > 0
                    return IntercityResult(
                        true, detectedCityName, to.name, detectedCanonical, toCanonical, regionsMatch, Priority.MEDIUM
                    )
                }
                return IntercityResult(false, null, to.name, null, toCanonical, false, Priority.LOW)
            }
            return IntercityResult(false, null, null, null, null, false, Priority.LOW)
        }

        @JvmStatic
        fun getTariffName(context: Context, tariffClass: String, fallback: String?): String? {
            // The class is lowercased with Locale.ROOT before matching, so any letter case selects
            // the same string. An unknown class yields 0, and the method then returns fallback,
            // which may be null.
            val titleRes = when (tariffClass.lowercase(Locale.ROOT)) {
                "ultimate" -> R.string.tariff_ultimate
                "express" -> R.string.tariff_express
                "econom" -> R.string.tariff_econom
                "business" -> R.string.tariff_business
                "comfortplus" -> R.string.tariff_comfortplus
                "electric" -> R.string.tariff_electric
                "vip" -> R.string.tariff_vip
                "cargo" -> R.string.tariff_cargo
                "child" -> R.string.tariff_child
                "intercity" -> R.string.tariff_intercity
                "maybach" -> R.string.tariff_maybach
                "child_tariff" -> R.string.tariff_child
                "minivan" -> R.string.tariff_minivan
                "standart" -> R.string.tariff_electric
                else -> 0
            }
            if (titleRes != 0) {
                return context.getString(titleRes)
            }
            return fallback
        }

        @JvmStatic
        fun logError(tag: String, message: String, exception: Exception?) {
            val fullTag = "TRuntime.$tag"
            // Logs only when the "TRuntime."-prefixed tag is enabled at ERROR level; exception may
            // be null.
            if (Log.isLoggable(fullTag, Log.ERROR)) {
                Log.e(fullTag, message, exception)
            }
        }

        @JvmStatic
        fun ensureActive(context: CoroutineContext) {
            val job = context[Job]
            if (job != null && !job.isActive) {
                throw (job as JobSupport).getCancellationException()
            }
        }

        @JvmStatic
        fun resolveCity(name: String?, latitude: Double, longitude: Double, detectedCityName: String): CityName? {
            val resolvedName = CityResolver.resolveCityName(name.orEmpty(), latitude, longitude, detectedCityName) ?: return null
            return CityResolver.cities.firstOrNull { it.name == resolvedName }
        }
    }
}
