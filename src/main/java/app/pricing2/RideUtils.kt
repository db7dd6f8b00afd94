/*
 * Provides stateless helpers for a ride-pricing flow, almost all as @JvmStatic companion members
 * so Java callers can use them without an instance, while the abstract instance side declares
 * reflection, future and font hooks for subclasses. The pricing core is loadPolicy, which rebuilds
 * a Policy from the router config's JSON on every call using the parse* helpers; each helper
 * clamps numbers into fixed ranges and falls back to defaults on null or empty input.
 * extractDestination and findZoneSurcharge read that policy each time they run, so a config change
 * is picked up without any cache. validateGpsFix, isValidPoint and distanceKm form the location
 * checks, and isCandidate, beamsOverlap, beamBeats and the gap helpers rank focus targets by
 * direction. The rest wrap coroutine, resource, permission, key-event and package-info APIs behind
 * plain static calls.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_FUNCTION_RETURN_TYPE", "EXPOSED_PARAMETER_TYPE")

package app.pricing2

import accessibility.screen.GeoPoint
import accessibility.screen.LocationFix
import accessibility.screen.RouteDecision
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.Signature
import android.content.res.ColorStateList
import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.Window
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.TintTypedArray
import androidx.core.content.ContextCompat
import androidx.core.graphics.TypefaceCompatUtil
import androidx.core.view.KeyEventDispatcher
import androidx.customview.poolingcontainer.callPoolingContainerOnRelease
import app.pricing.AddressAliasRule
import app.pricing.CityContextStore
import app.pricing.CityRegistry
import app.pricing.CloudGateway
import app.pricing.ContainsFilter
import app.pricing.Currencies
import app.pricing.Currency
import app.pricing.DescendingFieldComparator
import app.pricing.MultiTermFilter
import app.pricing.OfflinePickupResolution
import app.pricing.Policy
import app.pricing.DistanceRangeFilter
import app.pricing.QualityThresholds
import app.pricing.RouteValidation
import app.pricing.RuleMatcher
import app.pricing.ZoneSurchargeMatch
import app.pricing.ZoneSurchargeRule
import app.webview.MethodAttempt
import app.webview.Snapshot
import app.webview.YandexWebViewRouter
import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry
import androidx.core.provider.FontsContractCompat.FontInfo
import androidx.concurrent.futures.AbstractResolvableFuture.Listener
import androidx.concurrent.futures.AbstractResolvableFuture.Waiter
import androidx.concurrent.futures.AbstractResolvableFuture
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.log.Logger
import app.address.AddressCatalog
import com.google.android.material.R
import java.lang.reflect.Constructor
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import kotlin.coroutines.CoroutineContext

/**
 * Abstract base: subclasses supply the record-reflection, future field and font-creation hooks,
 * and the only instance behaviour written here is in the two open font methods.
 */
abstract class RideUtils {

    constructor() {
        ConcurrentHashMap<Any, Any>()
    }

    /**
     * The Int parameter is never read, and this constructor has no body of its own.
     */
    constructor(ignored: Int)

    /**
     * Record reflection hooks: subclasses decide how a class is recognised as a record, and how
     * its component names, accessors and canonical constructor are found.
     */
    abstract fun getAccessor(raw: Class<*>, field: Field): Method

    abstract fun getCanonicalRecordConstructor(raw: Class<*>): Constructor<*>

    abstract fun getRecordComponentNames(raw: Class<*>): Array<String>

    abstract fun isRecord(raw: Class<*>): Boolean

    /**
     * Field-writing hooks for AbstractResolvableFuture waiters. The three cas methods below take
     * an expected and an updated value for the listener, value and waiter slots, and report the
     * outcome as a Boolean.
     */
    abstract fun putNext(waiter: Waiter, newValue: Waiter?)

    abstract fun putThread(waiter: Waiter, newValue: Thread?)

    abstract fun casListeners(future: AbstractResolvableFuture<*>, expect: Listener?, update: Listener?): Boolean

    abstract fun casValue(future: AbstractResolvableFuture<*>, expect: Any?, update: Any?): Boolean

    abstract fun casWaiters(future: AbstractResolvableFuture<*>, expect: Waiter?, update: Waiter?): Boolean

    /**
     * Font-creation hook, either from a resource font-family entry or from resolved FontInfo. Both
     * results are nullable, so callers must handle a missing typeface.
     */
    abstract fun createFromFontFamilyFilesResourceEntry(
        context: Context,
        entry: FontFamilyFilesResourceEntry,
        resources: Resources,
        style: Int
    ): Typeface?

    abstract fun createFromFontInfo(context: Context, fonts: Array<FontInfo>, style: Int): Typeface?

    open fun createFromFontInfoWithFallback(context: Context, fontInfos: List<*>, style: Int): Typeface? {
        // The default always throws, so any subclass that can receive a font-info list must
        // override this. The message ties the override to API 29 and above.
        throw IllegalStateException("createFromFontInfoWithFallback must only be called on API 29+")
    }

    /**
     * Copies the raw font resource to a temporary file and builds a Typeface from that path. Every
     * failure path returns null instead of throwing: no temp file, a failed copy, or a
     * RuntimeException while loading.
     */
    open fun createFromResourceFile(context: Context, resources: Resources, resourceId: Int, path: String?, style: Int): Typeface? {
        // With no temp file there is nowhere to copy the font to, so the method gives up before
        // touching the resource.
        val file = TypefaceCompatUtil.getTempFile(context) ?: return null
        try {
            // copyToFile reports failure by returning false rather than throwing, so this case
            // needs its own check apart from the catch below.
            if (!TypefaceCompatUtil.copyToFile(file, resources, resourceId)) {
                return null
            }
            // The file is read by path, so the copy must be complete before this call, which the
            // check above ensures.
            return Typeface.createFromFile(file.path)
        } catch (e: RuntimeException) {
            return null
        } finally {
            // Runs on every exit, including the early return after a failed copy and the catch
            // path, so the temporary copy is deleted whatever the outcome.
            file.delete()
        }
    }

    /**
     * Holds no state of its own. Helpers that depend on configuration call loadPolicy each time
     * rather than keeping a copy.
     */
    companion object {

        /**
         * Builds a RouteDecision with the fixed status "unverified" and the caller's reason, time
         * and confidence. Any other RouteDecision fields keep their declared defaults.
         */
        @JvmStatic
        fun unverifiedDecision(timestampMs: Long, confidence: Double, reason: String): RouteDecision =
            RouteDecision("unverified", reason, timestampMs = timestampMs, confidence = confidence)

        /** Picks the destination address that stands before the "accept" button in the given screen lines. */
        @JvmStatic
        fun extractDestination(lines: ArrayList<String>): String? {
            // Step 1: split each screen line on newlines and on a slash with whitespace on both
            // sides, so "Main St 5 / Town" gives two parts while "5/2" stays whole.
            val parts = ArrayList<String>()
            for (line in lines) {
                parts.addAll(Regex("\\n|\\s+/\\s+").split(line))
            }
            // Step 2: trim every part and drop the empty ones, so indices below count only visible
            // text and blank fragments cannot shift the position of the accept part.
            val trimmed = ArrayList<String>(parts.size)
            for (part in parts) {
                trimmed.add(part.trim())
            }
            val nonEmpty = ArrayList<String>()
            for (part in trimmed) {
                if (part.length > 0) {
                    nonEmpty.add(part)
                }
            }
            // Only parts above the first one containing the accept label are searched, matched
            // case-insensitively anywhere in the part. If no part contains it, the method returns
            // null without checking any candidate.
            val acceptIndex = nonEmpty.indexOfFirst { it.contains("\u041f\u0440\u0438\u043d\u044f\u0442\u044c", ignoreCase = true) }
            if (acceptIndex >= 0) {
                // Scanning runs top-down, so the first part that yields a valid candidate wins
                // even if later markers would also match.
                for (i in 0 until acceptIndex) {
                    val line = nonEmpty[i]
                    // Inline form: a destination marker (including a Latin "B"), then a colon or
                    // whitespace, then the address captured in group 1. For example "B: Main St 5"
                    // yields "Main St 5", and "b Main St 5" also matches because the pattern
                    // ignores case.
                    var candidate: String? = Regex(
                        "^(?:\u041a\u0443\u0434\u0430|\u0411|B)(?:\\s*:\\s*|\\s+)(.+)$",
                        RegexOption.IGNORE_CASE
                    ).find(line)?.groupValues?.get(1)
                    // A part equal to a bare marker means the address sits on the next part, which
                    // must still be above the accept part. If it is not, this marker is skipped
                    // and scanning continues with the following part.
                    if (candidate != null || listOf("\u0411", "B", "\u041a\u0443\u0434\u0430").contains(line)) {
                        if (candidate == null) {
                            val next = i + 1
                            candidate = if (next >= acceptIndex) null else nonEmpty.getOrNull(next)
                            if (candidate == null) {
                                continue
                            }
                        }
                        // Validation cascade, where valid stays false unless every test passes:
                        // length 3..140, at least three letters, no stop word, not a bare tariff
                        // name, no fare-like pattern, and only allowed characters. For example
                        // "Ab" fails the length test, and "12 34" fails the letter count.
                        val length = candidate.length
                        var valid = false
                        if (3 <= length && length < 141) {
                            val letters = candidate.count { Character.isLetter(it) }
                            if (letters >= 3) {
                                // The candidate is lower-cased with Locale.ROOT and has one
                                // character replaced by another, the same folding applied to each
                                // stop word below and in normalizeText, so either spelling
                                // matches.
                                val lower = candidate.lowercase(Locale.ROOT).replace('\u0451', '\u0435')
                                // The built-in stop words are concatenated with the policy's
                                // addressRejectKeywords, so server config can add rejections but
                                // cannot remove any of these.
                                val stopWords = listOf(
                                    "\u043f\u0440\u0438\u043d\u044f\u0442\u044c",
                                    "\u043f\u0440\u043e\u043f\u0443\u0441\u0442\u0438\u0442\u044c",
                                    "\u043f\u0430\u0441\u0441\u0430\u0436\u0438\u0440",
                                    "\u043e\u043f\u043b\u0430\u0442\u0430",
                                    "\u043f\u0440\u0438\u043e\u0440\u0438\u0442\u0435\u0442",
                                    "\u0446\u0435\u043d\u0430", "\u043a\u043e\u044d\u0444", "\u043a\u044d\u0444",
                                    "\u043f\u043e\u0434\u0430\u0447\u0430",
                                    "\u043a\u043e\u043c\u0438\u0441\u0441\u0438\u044f",
                                    "\u0441\u043f\u0440\u043e\u0441",
                                    "\u043e\u0436\u0438\u0434\u0430\u043d\u0438\u0435",
                                    "\u0437\u0430\u043a\u0430\u0437", "\u043c\u0430\u0440\u0448\u0440\u0443\u0442",
                                    "\u0440\u0435\u0439\u0442\u0438\u043d\u0433",
                                    "\u043d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u043e",
                                    "\u0441\u043a\u0440\u044b\u0442", "\u0443\u0442\u043e\u0447\u043d\u0438\u0442",
                                    "\u043a\u0443\u0434\u0430 \u043f\u043e\u0435\u0434\u0435\u0442\u0435",
                                    "\u043a\u043e\u043d\u0435\u0447\u043d\u0430\u044f \u0442\u043e\u0447\u043a\u0430",
                                    "\u0434\u0435\u0442\u0441\u043a\u043e\u0435 \u043a\u0440\u0435\u0441\u043b\u043e",
                                    "\u0436\u0438\u0432\u043e\u0442\u043d\u043e\u0435",
                                    "\u043f\u043e\u0435\u0437\u0434\u043a", "\u0431\u043e\u043d\u0443\u0441",
                                    "\u043d\u0430\u043b\u0438\u0447\u043d\u044b\u043c\u0438",
                                    "\u043a\u0430\u0440\u0442\u043e\u0439", "\u0431\u0443\u0441\u0442\u0435\u0440",
                                    "\u043b\u044b\u0436\u0438", "\u0441\u043d\u043e\u0443\u0431\u043e\u0440\u0434",
                                    "\u0431\u0430\u0433\u0430\u0436"
                                ) + loadPolicy().addressRejectKeywords
                                // This is a substring test, so a candidate is rejected if any stop
                                // word appears anywhere inside it, including as part of a longer
                                // word in a street name.
                                val rejected = stopWords.any {
                                    lower.contains(it.lowercase(Locale.ROOT).replace('\u0451', '\u0435'))
                                }
                                if (!rejected) {
                                    // All alias labels of every tariff are flattened and compared
                                    // as whole strings. A candidate that is exactly a tariff label
                                    // is rejected, but one that merely contains a label passes
                                    // this test.
                                    val tariffNames = loadPolicy().tariffAliases.values.flatten()
                                    val isTariff = tariffNames.any { lower == it.lowercase(Locale.ROOT) }
                                    if (!isTariff) {
                                        // The first pattern flags fare-like text: a digit followed
                                        // by one of three unit words, any of four listed symbols,
                                        // or a standalone x-like letter before a digit. Any hit
                                        // means the candidate is treated as price or coefficient
                                        // text, not an address.
                                        valid = if (!Regex(
                                                "\\d\\s*(?:\u043a\u043c|\u043c\u0438\u043d|\u0447\u0430\u0441)|[+\u00d7\u20bd\u20b8]|(?:^|\\s)[x\u0445]\\s*\\d",
                                                RegexOption.IGNORE_CASE
                                            ).containsMatchIn(candidate)
                                        ) {
                                            // Whitelist of Unicode letters, combining marks,
                                            // digits, whitespace, dot, comma, apostrophes, quotes,
                                            // guillemets, parentheses, hyphen and slash. Any other
                                            // character, such as a colon or percent sign, fails
                                            // the whole candidate.
                                            Regex("^[\\p{L}\\p{M}\\p{N}\\s.,'\u2019\"\u00ab\u00bb()\\-/]+$").matches(candidate)
                                        } else {
                                            false
                                        }
                                    }
                                }
                            }
                        }
                        // Only a validated candidate ends the search. An invalid one lets the loop
                        // move on to later parts above the accept part.
                        if (valid) {
                            return candidate
                        }
                    }
                }
            }
            // Reached when no part contains the accept label, or when no part above it yields a
            // valid address.
            return null
        }

        /** Returns the matching zone surcharge with the largest amount, or null when none applies. */
        @JvmStatic
        fun findZoneSurcharge(
            pointA: String,
            pointB: String,
            detectedCity: String,
            detectedSettlement: String,
            tariff: String?,
            distanceKm: Double
        ): ZoneSurchargeMatch? {
            // Rules are read fresh from loadPolicy on every call, so an empty or unparsable policy
            // returns null here straight away.
            val rules = loadPolicy().zoneSurcharges
            if (rules.isEmpty()) {
                return null
            }
            // A null tariff becomes an empty key. Rule tariffs are lower-cased in
            // parseZoneSurcharges, so both sides are compared in lower case.
            val tariffKey = (tariff ?: "").lowercase(Locale.ROOT)
            // The sequence is lazy, so each rule goes through the filters in order and stops at
            // the first that rejects it. mapNotNull then turns a surviving rule into a
            // ZoneSurchargeMatch for this distance or drops it. maxByOrNull keeps the largest
            // amount, and the result is null when no rule survives.
            return rules.asSequence()
                .filter(RuleMatcher(tariffKey, 0))
                .filter(DistanceRangeFilter(0, distanceKm))
                .filter(RuleMatcher(tariffKey, 1))
                .filter(ContainsFilter(detectedCity, detectedSettlement, 0))
                .filter(MultiTermFilter(pointA, detectedCity, detectedSettlement, 0))
                .filter(MultiTermFilter(pointB, detectedCity, detectedSettlement, 1))
                .mapNotNull(DistanceRangeFilter<ZoneSurchargeMatch?>(1, distanceKm))
                .maxByOrNull { it.amount }
        }

        /**
         * Static wrappers over kotlinx.coroutines extension and factory functions, so Java code
         * can call them as plain methods.
         */
        @JvmStatic
        fun asCoroutineDispatcher(executor: Executor): CoroutineDispatcher = executor.asCoroutineDispatcher()

        /**
         * The raw resource id is tried through ContextCompat first. The wrapper's own
         * getColorStateList is the fallback when the attribute is absent, is not a reference (id
         * 0), or cannot be loaded that way.
         */
        @JvmStatic
        fun resolveColorStateList(context: Context, wrapper: TintTypedArray, index: Int): ColorStateList? {
            wrapper.wrappedTypeArray.let {
                if (it.hasValue(index)) {
                    val id = it.getResourceId(index, 0)
                    if (id != 0) {
                        ContextCompat.getColorStateList(context, id)?.let { return it }
                    }
                }
            }
            return wrapper.getColorStateList(index)
        }

        /**
         * Same precedence as resolveColorStateList, applied to a plain TypedArray: a referenced
         * resource via ContextCompat first, then the array's own lookup.
         */
        @JvmStatic
        fun getColorStateList(context: Context, attributes: TypedArray, index: Int): ColorStateList? {
            if (attributes.hasValue(index)) {
                val resourceId = attributes.getResourceId(index, 0)
                if (resourceId != 0) {
                    val value = ContextCompat.getColorStateList(context, resourceId)
                    if (value != null) {
                        return value
                    }
                }
            }
            return attributes.getColorStateList(index)
        }

        /**
         * Handles dimensions given as theme attribute references, which TypedArray cannot turn
         * into pixels directly. Any other value type goes straight to getDimensionPixelSize.
         */
        @JvmStatic
        fun getDimensionPixelSize(context: Context, attributes: TypedArray, index: Int, defaultValue: Int): Int {
            val value = TypedValue()
            // Type 2 is a theme attribute reference, resolved against the current theme.
            if (attributes.getValue(index, value) && value.type == 2) {
                // A one-element styled array is obtained for the referenced attribute, read at
                // index 0, and recycled before returning. defaultValue also covers a theme that
                // does not define the attribute.
                val themeAttributes = context.theme.obtainStyledAttributes(intArrayOf(value.data))
                val size = themeAttributes.getDimensionPixelSize(0, defaultValue)
                themeAttributes.recycle()
                return size
            }
            return attributes.getDimensionPixelSize(index, defaultValue)
        }

        /**
         * AppCompatResources is tried first for referenced drawables. TypedArray.getDrawable is
         * used when the attribute is missing, is not a reference, or that load returns null.
         */
        @JvmStatic
        fun getDrawable(context: Context, attributes: TypedArray, index: Int): Drawable? {
            if (attributes.hasValue(index)) {
                val resourceId = attributes.getResourceId(index, 0)
                if (resourceId != 0) {
                    val drawable = AppCompatResources.getDrawable(context, resourceId)
                    if (drawable != null) {
                        return drawable
                    }
                }
            }
            return attributes.getDrawable(index)
        }

        /**
         * On API 34 and above, the typed Bundle overload is used. Below it, the untyped getter
         * runs and takeIf discards a value that is not an instance of type, giving null.
         */
        @JvmStatic
        fun <T : Any> getParcelableCompat(bundle: Bundle, key: String?, type: Class<T>): Any? {
            return if (Build.VERSION.SDK_INT >= 34) bundle.getParcelable(key, type) else {
                val value = bundle.getParcelable<Parcelable>(key)
                value?.takeIf(type::isInstance)
            }
        }

        @JvmStatic
        fun getAttrDimensionPixelSize(context: Context, attrResId: Int): Int {
            // A zero style id means no text appearance, so 0 is returned before any attributes are
            // obtained.
            if (attrResId == 0) return 0
            val styledAttributes = context.obtainStyledAttributes(attrResId, R.styleable.TextAppearance)
            val typedValue = TypedValue()
            // Index 4 of the TextAppearance styleable is checked first and index 2 only if it is
            // absent. The first entry that has a value wins.
            val found = styledAttributes.getValue(4, typedValue) || styledAttributes.getValue(2, typedValue)
            // Recycled before either return below, so the styled array is released whether or not
            // a value was found.
            styledAttributes.recycle()
            if (!found) return 0
            // For complex unit 2, the float value is multiplied by display density and rounded;
            // for example 14 at density 2.0 gives 28. Every other unit goes through
            // complexToDimensionPixelSize.
            if (typedValue.complexUnit == 2) return Math.round(TypedValue.complexToFloat(typedValue.data) * context.resources.displayMetrics.density)
            return TypedValue.complexToDimensionPixelSize(typedValue.data, context.resources.displayMetrics)
        }

        /** Returns an empty string for a usable fix, otherwise the reason it was rejected. */
        @JvmStatic
        fun validateGpsFix(
            fix: LocationFix?,
            nowMs: Long,
            previous: LocationFix?,
            maxAgeMs: Long,
            maxAccuracyM: Double
        ): String {
            // Checks run in a fixed order and the first failure names the result: missing, invalid
            // point, future, stale, inaccurate, then jump against the previous fix.
            if (fix == null) {
                return "gps_missing"
            }
            val point = fix.point
            // An invalid point, or a timestamp of 0 or below, skips all the remaining checks and
            // ends at gps_invalid.
            if (isValidPoint(point)) {
                val time = fix.timeMs
                if (time > 0L) {
                    // Up to 5 s of clock skew ahead of nowMs is tolerated. With nowMs 10000, a fix
                    // time of 15000 passes and 15001 is gps_future.
                    if (time > 5000 + nowMs) {
                        return "gps_future"
                    }
                    // Age check with nowMs 200000, fix time 100000 and maxAgeMs 60000: the age
                    // 100000 exceeds 60000, so the result is gps_stale. An age exactly equal to
                    // maxAgeMs passes.
                    if (nowMs - time > maxAgeMs) {
                        return "gps_stale"
                    }
                    val accuracy = fix.accuracyM
                    // abs <= Double.MAX_VALUE is false for NaN and infinities, so those accuracies
                    // are rejected here, as are negative values and values above maxAccuracyM.
                    if (Math.abs(accuracy) <= Double.MAX_VALUE && !(accuracy < 0.0) && !(accuracy > maxAccuracyM)) {
                        // Jump detection runs only with a usable previous fix: a valid point, a
                        // finite accuracy in 0..maxAccuracyM and a strictly older time. If any of
                        // these fails, the current fix is accepted without the jump test.
                        if (previous != null) {
                            val previousPoint = previous.point
                            if (isValidPoint(previousPoint)) {
                                val previousAccuracy = previous.accuracyM
                                if (Math.abs(previousAccuracy) <= Double.MAX_VALUE && 0.0 <= previousAccuracy && previousAccuracy <= maxAccuracyM) {
                                    val previousTime = previous.timeMs
                                    if (time > previousTime) {
                                        // Worked example with both accuracies at 50 m and 10 s
                                        // elapsed: the allowance is 0.1 + 0.8 + 2 = 2.9 km, so a 3
                                        // km move is gps_jump and 2.5 km is not. Gaps over 120 s
                                        // skip the test entirely.
                                        val elapsed = time - previousTime
                                        // A jump is a move farther than both accuracies plus about 80 m/s of travel and 2 km slack.
                                        if (elapsed <= 120000L && distanceKm(previousPoint, point) >
                                            (previousAccuracy + accuracy) / 1000.0 + (elapsed / 1000.0 * 0.08 + 2.0)
                                        ) {
                                            return "gps_jump"
                                        }
                                    }
                                }
                            }
                        }
                        return ""
                    }
                    return "gps_inaccurate"
                }
            }
            return "gps_invalid"
        }

        /**
         * Direction codes are the View focus constants the error message names: 17 left, 33 up, 66
         * right and 130 down. Any other value throws.
         */
        @JvmStatic
        fun isCandidate(direction: Int, source: Rect, dest: Rect): Boolean {
            when (direction) {
                17 -> {
                    val right = source.right
                    val destRight = dest.right
                    // For left, dest qualifies when source reaches further right than dest, or
                    // starts at or past dest's right edge, and source's left edge is strictly
                    // right of dest's. With source 100..200, dest 0..50 passes and dest 150..250
                    // fails.
                    if ((right > destRight || source.left >= destRight) && source.left > dest.left) {
                        return true
                    }
                }
                // Up applies the same test as left on the vertical edges. Right and down below
                // mirror it toward larger coordinates.
                33 -> {
                    val bottom = source.bottom
                    val destBottom = dest.bottom
                    if ((bottom > destBottom || source.top >= destBottom) && source.top > dest.top) {
                        return true
                    }
                }
                66 -> {
                    val left = source.left
                    val destLeft = dest.left
                    if ((left < destLeft || source.right <= destLeft) && source.right < dest.right) {
                        return true
                    }
                }
                130 -> {
                    val top = source.top
                    val destTop = dest.top
                    if ((top < destTop || source.bottom <= destTop) && source.bottom < dest.bottom) {
                        return true
                    }
                }
                else -> throw IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.")
            }
            // Reached only when the chosen direction's test fails, because unknown directions have
            // already thrown.
            return false
        }

        /**
         * The comparison is inclusive, so a font scale of exactly 1.3 counts as large.
         */
        @JvmStatic
        fun isLargeFontScale(context: Context): Boolean =
            context.resources.configuration.fontScale >= 1.3f

        /**
         * Requires finite coordinates within ±90 and ±180, elapsedMs in 0..120000000000, and a
         * finite accuracy in 0..3000 m. Unlike isValidPoint, the point 0,0 passes here.
         */
        @JvmStatic
        fun isValidLocation(latitude: Double, longitude: Double, elapsedMs: Long, accuracyM: Float): Boolean =
            Math.abs(latitude) <= Double.MAX_VALUE && Math.abs(longitude) <= Double.MAX_VALUE &&
                -90.0 <= latitude && latitude <= 90.0 && -180.0 <= longitude && longitude <= 180.0 &&
                0L <= elapsedMs && elapsedMs < 120000000001L && Math.abs(accuracyM) <= Float.MAX_VALUE &&
                0.0f <= accuracyM && accuracyM <= 3000.0f

        /**
         * Sends the message to the MapLibre logger under the fixed tag used for its HTTP request
         * messages, at the given priority.
         */
        @JvmStatic
        fun logHttpRequest(priority: Int, message: String) {
            Logger.log(priority, "Mbgl-HttpRequest", message)
        }

        /**
         * Gap from source's leading edge to dest's facing edge in the given direction, clamped to
         * at least 0 so overlapping rects give 0. For left with source.left 100 and dest.right 40,
         * the gap is 60.
         */
        @JvmStatic
        fun getGapInDirection(direction: Int, source: Rect, dest: Rect): Int = when (direction) {
            17 -> source.left - dest.right
            33 -> source.top - dest.bottom
            66 -> dest.left - source.right
            130 -> dest.top - source.bottom
            else -> throw IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, " +
                "FOCUS_LEFT, FOCUS_RIGHT}.")
        }.coerceAtLeast(0)

        /** True when a value is a wildcard or one of the tokens equals or contains it, after normalizing both. */
        @JvmStatic
        fun containsAnyToken(values: List<String>, vararg tokens: String): Boolean {
            // An empty value list is never a match, not even a wildcard.
            if (values.isEmpty()) return false
            // Tokens that normalize to empty are dropped. If none remain the result is false, even
            // when a value is a wildcard, because this return comes before the wildcard test.
            val normalizedTokens = tokens.map { normalizeText(it) }.filter { it.isNotEmpty() }
            if (normalizedTokens.isEmpty()) return false
            return values.any { value ->
                val normalized = normalizeText(value)
                // The test is token contains value, so the value "main" matches the token "main
                // street", but "main street" does not match "main". A value that normalizes to
                // empty is contained in every token, so it matches whenever any token survives.
                normalized == "*" || normalized == "any" || normalizedTokens.any { token ->
                    token == normalized || token.contains(normalized)
                }
            }
        }

        /**
         * Distance between centre lines on the axis across the movement: vertical centres for left
         * and right, horizontal centres for up and down. Halving is integer division, so top 0
         * with height 11 gives a centre of 5.
         */
        @JvmStatic
        fun getMinorAxisDistance(direction: Int, source: Rect, dest: Rect): Int = when (direction) {
            17, 66 -> Math.abs((source.height() / 2 + source.top) - (dest.height() / 2 + dest.top))
            33, 130 -> Math.abs((source.width() / 2 + source.left) - (dest.width() / 2 + dest.left))
            else -> throw IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.")
        }

        /**
         * Lower-cases with Locale.ROOT and applies the same one-character folding as
         * extractDestination. Each run of characters outside digits, a-z and one lower-case letter
         * range becomes a space, then spaces are trimmed and collapsed. "Main-St., 5" becomes
         * "main st 5".
         */
        @JvmStatic
        fun normalizeText(value: String): String {
            return value.lowercase(Locale.ROOT).replace('\u0451', '\u0435').replace("[^0-9a-z\u0430-\u044f]+".toRegex(), " ").trim().replace("\\s+".toRegex(), " ")
        }

        @JvmStatic
        fun parseAddressAliases(array: JSONArray?): List<AddressAliasRule> {
            if (array == null) {
                return emptyList()
            }
            val result = ArrayList<AddressAliasRule>()
            for (i in 0 until array.length()) {
                // Entries that are not JSON objects are skipped silently, and the index i still
                // advances, so default ids keep their array positions.
                val obj = array.optJSONObject(i) ?: continue
                val city = obj.optString("city", "").trim()
                val to = obj.optString("to", "").trim()
                val from = parseStringList(obj.optJSONArray("from"), emptyList())
                // An alias needs a non-blank city, a non-blank target, and at least one non-blank
                // source string. Otherwise the entry is dropped without a log.
                if (!city.isBlank() && !to.isBlank() && from.isNotEmpty()) {
                    // Both a missing id and a blank one get the index-based id, so defaulted ids
                    // stay distinct within one array.
                    val id = obj.optString("id", "address_alias_$i").ifBlank { "address_alias_$i" }
                    val match = obj.optString("match", "street_prefix").lowercase(Locale.ROOT)
                    // Priority is clamped to -10000..10000, so 50000 becomes 10000. Aliases
                    // default to enabled, unlike zone surcharge rules.
                    val priority = obj.optInt("priority", 0).coerceIn(-10000, 10000)
                    val enabled = obj.optBoolean("enabled", true)
                    result.add(AddressAliasRule(id, city, from, to, match, priority, enabled))
                }
            }
            // The final order comes from DescendingFieldComparator. The field it sorts on is
            // defined in that class, not here.
            return result.sortedWith(DescendingFieldComparator())
        }

        /**
         * A null object gives the no-argument CloudGateway. Otherwise each missing key takes the
         * default shown, and present numbers are clamped.
         */
        @JvmStatic
        fun parseCloudGateway(obj: JSONObject?): CloudGateway {
            if (obj == null) {
                return CloudGateway()
            }
            val rawMode = obj.optString("mode", "shadow").lowercase(Locale.ROOT)
            // optString returns an empty string when the key is present with "", so a blank mode
            // is caught here and falls back to shadow, the same as a missing key.
            val mode = if (rawMode.isBlank()) "shadow" else rawMode
            val enabled = obj.optBoolean("enabled", false)
            val url = obj.optString("url", "").trim()
            // The timeout is clamped to 300..15000 ms, so 100 becomes 300 and 60000 becomes 15000.
            val timeoutMs = obj.optLong("timeout_ms", 1200L).coerceIn(300L, 15000L)
            // Both confidence thresholds are clamped to 0..1, so 1.5 becomes 1.0 and -0.2 becomes
            // 0.0.
            val minConfidenceForVariant = obj.optDouble("min_confidence_for_variant", 0.72).coerceIn(0.0, 1.0)
            val useCoordinateVariants = obj.optBoolean("use_coordinate_variants", false)
            val minConfidenceForCoordinates = obj.optDouble("min_confidence_for_coordinates", 0.82).coerceIn(0.0, 1.0)
            val directFunctionUrl = obj.optString("direct_function_url", "").trim()
            val directFunctionToken = obj.optString("direct_function_token", "").trim()
            return CloudGateway(
                enabled, mode, url, timeoutMs, minConfidenceForVariant, useCoordinateVariants,
                minConfidenceForCoordinates, directFunctionUrl, directFunctionToken
            )
        }

        /**
         * A null object gives the no-argument OfflinePickupResolution. Otherwise each key takes
         * the default shown when missing and is clamped to its own range when present.
         */
        @JvmStatic
        fun parseOfflinePickupResolution(obj: JSONObject?): OfflinePickupResolution {
            if (obj == null) {
                return OfflinePickupResolution()
            }
            // For example, max_candidates 1 becomes 2 and 50 becomes 12, and total_timeout_ms 100
            // becomes 500. Arguments are positional, so their order must match the constructor's
            // parameter order.
            return OfflinePickupResolution(
                obj.optBoolean("enabled", false),
                obj.optDouble("min_pickup_km", 0.0).coerceIn(0.0, 20.0),
                obj.optDouble("max_pickup_km", 120.0).coerceIn(1.0, 500.0),
                obj.optLong("max_gps_age_sec", 120L).coerceIn(5L, 900L),
                obj.optDouble("max_gps_accuracy_m", 200.0).coerceIn(10.0, 2000.0),
                obj.optInt("max_candidates", 4).coerceIn(2, 12),
                obj.optDouble("pickup_radius_multiplier", 1.5).coerceIn(1.0, 5.0),
                obj.optDouble("pickup_radius_accuracy_multiplier", 1.0).coerceIn(0.0, 5.0),
                obj.optDouble("pickup_radius_min_km", 0.3).coerceIn(0.05, 10.0),
                obj.optLong("road_route_timeout_ms", 2000L).coerceIn(250L, 10000L),
                obj.optLong("total_timeout_ms", 5000L).coerceIn(500L, 20000L),
                obj.optDouble("base_tolerance_km", 1.2).coerceIn(0.1, 30.0),
                obj.optDouble("pickup_tolerance_ratio", 0.25).coerceIn(0.01, 2.0),
                obj.optDouble("min_winner_gap_km", 0.8).coerceIn(0.05, 30.0),
                obj.optDouble("winner_gap_ratio", 0.15).coerceIn(0.01, 2.0),
                obj.optDouble("house_endpoint_radius_km", 0.75).coerceIn(0.05, 20.0),
                obj.optDouble("street_endpoint_radius_km", 1.5).coerceIn(0.1, 30.0)
            )
        }

        /**
         * With the defaults, capacity 0 and SUSPEND, this is a rendezvous channel: each send waits
         * for a matching receive.
         */
        @JvmStatic
        fun <E> createChannel(capacity: Int = 0, onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND): Channel<E> =
            Channel(capacity, onBufferOverflow)

        /**
         * A null object gives the no-argument QualityThresholds. The km values are clamped to
         * 1..10000 and the hour values to 1..100000, each one on its own.
         */
        @JvmStatic
        fun parseQualityThresholds(obj: JSONObject?): QualityThresholds {
            if (obj == null) {
                return QualityThresholds()
            }
            return QualityThresholds(
                obj.optDouble("green_km", 35.0).coerceIn(1.0, 10000.0),
                obj.optDouble("red_km", 25.0).coerceIn(1.0, 10000.0),
                obj.optDouble("green_hour", 900.0).coerceIn(1.0, 100000.0),
                obj.optDouble("red_hour", 650.0).coerceIn(1.0, 100000.0)
            )
        }

        /**
         * CoroutineScope() adds a Job when the context has none, so scopes made here can always be
         * passed to cancelScope.
         */
        @JvmStatic
        fun createScope(context: CoroutineContext): CoroutineScope = CoroutineScope(context)

        /**
         * Same default-then-clamp pattern as the other parsers. For example,
         * pickup_gps_max_age_sec 300 becomes 120 and pickup_radius_multiplier 0.5 becomes 1.0.
         */
        @JvmStatic
        fun parseRouteValidation(obj: JSONObject?): RouteValidation {
            if (obj == null) {
                return RouteValidation()
            }
            return RouteValidation(
                obj.optDouble("local_max_distance_km", 120.0).coerceIn(1.0, 2000.0),
                obj.optDouble("local_max_duration_min", 240.0).coerceIn(1.0, 3000.0),
                obj.optDouble("intercity_min_distance_km", 10.0).coerceIn(0.0, 500.0),
                obj.optDouble("intercity_max_distance_km", 500.0).coerceIn(1.0, 3000.0),
                obj.optDouble("geo_pickup_min_km", 0.1).coerceIn(0.0, 20.0),
                obj.optDouble("geo_pickup_max_km", 2.0).coerceIn(0.0, 100.0),
                obj.optDouble("geo_allowed_base_km", 3.0).coerceIn(0.0, 100.0),
                obj.optDouble("geo_pickup_multiplier", 4.0).coerceIn(0.0, 100.0),
                obj.optDouble("geo_accuracy_multiplier", 2.0).coerceIn(0.0, 100.0),
                obj.optDouble("pickup_radius_multiplier", 2.0).coerceIn(1.0, 5.0),
                obj.optDouble("pickup_minimum_radius_km", 0.3).coerceIn(0.05, 2.0),
                obj.optLong("pickup_gps_max_age_sec", 30L).coerceIn(5L, 120L),
                obj.optDouble("pickup_gps_max_accuracy_m", 100.0).coerceIn(10.0, 200.0)
            )
        }

        @JvmStatic
        fun asExecutor(dispatcher: CoroutineDispatcher): Executor = dispatcher.asExecutor()

        /** Trimmed non-blank strings of the array, or the default when there are none. */
        @JvmStatic
        fun parseStringList(array: JSONArray?, defaultValue: List<String>): List<String> {
            // A null array goes straight to the default.
            if (array != null) {
                val result = ArrayList<String>()
                for (i in 0 until array.length()) {
                    // Missing slots fall back to an empty string, which is then dropped as blank.
                    // Non-string entries are converted to text by optString.
                    val value = array.optString(i, "").trim()
                    if (!value.isBlank()) {
                        result.add(value)
                    }
                }
                // An array whose entries are all blank is treated like a missing one and yields
                // the default. Sending [] therefore cannot clear a list.
                if (result.isNotEmpty()) {
                    return result
                }
            }
            return defaultValue
        }

        /**
         * Decides whether rect1 beats rect2 because it lies in source's beam for the direction and
         * rect2 does not.
         */
        @JvmStatic
        fun beamBeats(direction: Int, source: Rect, rect1: Rect, rect2: Rect): Boolean {
            val rect1InSourceBeam = beamsOverlap(direction, source, rect1)
            // If rect2 is also in the beam, or rect1 is not, beam position cannot decide and the
            // result is false.
            if (!beamsOverlap(direction, source, rect2) && rect1InSourceBeam) {
                when (direction) {
                    // rect1 wins outright when rect2 is not wholly past source's leading edge. For
                    // left, source.left 100 with rect2.right 120 returns true.
                    17 -> if (source.left < rect2.right) return true
                    33 -> if (source.top < rect2.bottom) return true
                    66 -> if (source.right > rect2.left) return true
                    130 -> if (source.bottom > rect2.top) return true
                    else -> throw IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.")
                }
                // For up and down only, rect1's gap is compared with the distance to rect2's far
                // edge. Left and right skip this and return true.
                if (direction != 17 && direction != 66) {
                    val majorDistance = getGapInDirection(direction, source, rect1)
                    val farEdgeDistance = when (direction) {
                        17 -> source.left - rect2.left
                        33 -> source.top - rect2.top
                        66 -> rect2.right - source.right
                        130 -> rect2.bottom - source.bottom
                        else -> throw IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.")
                    }
                    // rect1 loses when its gap is at least the far-edge distance, floored at 1. A
                    // gap of 10 against a far edge 30 away keeps rect1 winning, and a gap of 40
                    // does not.
                    if (majorDistance >= Math.max(1, farEdgeDistance)) {
                        return false
                    }
                }
                return true
            }
            return false
        }

        /**
         * Entries are kept in JSON key order using a LinkedHashMap. Blank keys, and keys whose
         * value is not an array holding a non-blank string, are skipped.
         */
        @JvmStatic
        fun parseStringListMap(obj: JSONObject?, defaultValue: Map<String, List<String>>): Map<String, List<String>> {
            if (obj != null) {
                val result = LinkedHashMap<String, List<String>>()
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val values = parseStringList(obj.optJSONArray(key), emptyList())
                    if (!key.isBlank() && values.isNotEmpty()) {
                        result[key] = values
                    }
                }
                // If nothing usable remains, the default map is returned whole. Server entries are
                // never merged into the defaults.
                if (result.isNotEmpty()) {
                    return result
                }
            }
            return defaultValue
        }

        /**
         * The overlap test is inclusive, so rects that only touch at an edge count. Vertical spans
         * are compared for left and right, and horizontal spans for up and down.
         */
        @JvmStatic
        fun beamsOverlap(direction: Int, rect1: Rect, rect2: Rect): Boolean = when (direction) {
            17, 66 -> rect2.bottom >= rect1.top && rect2.top <= rect1.bottom
            33, 130 -> rect2.right >= rect1.left && rect2.left <= rect1.right
            else -> throw IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.")
        }

        @JvmStatic
        fun parseZoneSurcharges(array: JSONArray?): List<ZoneSurchargeRule> {
            if (array == null) {
                return emptyList()
            }
            val result = ArrayList<ZoneSurchargeRule>()
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                // fixed_amount takes precedence, amount is the fallback key, and 0 applies when
                // both are absent. The result is clamped to 0..100000.
                val fixedAmount = obj.optDouble("fixed_amount", obj.optDouble("amount", 0.0)).coerceIn(0.0, 100000.0)
                val perKm = obj.optDouble("per_km", 0.0).coerceIn(0.0, 10000.0)
                // A rule is kept only when its fixed amount or its per-km rate is above 0. A rule
                // with both at 0 is dropped.
                if (!(fixedAmount <= 0.0) || !(perKm <= 0.0)) {
                    val maxDistanceKm = obj.optDouble("max_distance_km", 3000.0).coerceIn(0.1, 3000.0)
                    // The minimum is clamped against the already clamped maximum, so min never
                    // exceeds max: min 50 with max 20 becomes 20.
                    val minDistanceKm = obj.optDouble("min_distance_km", 0.0).coerceIn(0.0, maxDistanceKm)
                    val id = obj.optString("id", "zone_$i").ifBlank { "zone_$i" }
                    val cities = parseStringList(obj.optJSONArray("cities"), emptyList())
                    val from = parseStringList(obj.optJSONArray("from"), emptyList())
                    val to = parseStringList(obj.optJSONArray("to"), emptyList())
                    // Tariffs are lower-cased to line up with the lower-cased key that
                    // findZoneSurcharge builds.
                    val tariffs = parseStringList(obj.optJSONArray("tariffs"), emptyList()).map { it.lowercase(Locale.ROOT) }
                    // Surcharge rules default to disabled and shadow mode, so a rule must turn
                    // them on explicitly.
                    val enabled = obj.optBoolean("enabled", false)
                    val mode = obj.optString("mode", "shadow").lowercase(Locale.ROOT)
                    val note = obj.optString("note", "")
                    result.add(
                        ZoneSurchargeRule(
                            id, cities, from, to, tariffs, minDistanceKm, maxDistanceKm,
                            fixedAmount, perKm, enabled, mode, note
                        )
                    )
                }
            }
            return result
        }

        /**
         * Only calls callPoolingContainerOnRelease on the given view.
         */
        @JvmStatic
        fun clearAllTags(view: View) {
            view.callPoolingContainerOnRelease()
        }

        @JvmStatic
        fun cancelScope(scope: CoroutineScope) {
            // A scope with no Job in its context cannot be cancelled, so this throws instead of
            // silently doing nothing.
            val job = scope.coroutineContext[Job]
                ?: throw IllegalStateException("Scope cannot be cancelled because it does not have a job: $scope")
            job.cancel(null)
        }

        /**
         * Joins the message with every attempt's name and detail, then lower-cases the text so the
         * fixed markers match in any case.
         */
        @JvmStatic
        fun hasTransientWebViewError(errorMessage: String, methods: List<MethodAttempt>): Boolean {
            val builder = StringBuilder()
            builder.append(errorMessage)
            for (attempt in methods) {
                builder.append(' ')
                builder.append(attempt.name)
                builder.append(' ')
                builder.append(attempt.detail)
            }
            // Any marker anywhere counts, including "timeout" inside a longer word. "Main frame
            // error" in any attempt detail also makes the result true.
            val text = builder.toString().lowercase(Locale.ROOT)
            return text.contains("stale page") || text.contains("webview_not_ready") ||
                text.contains("webview_load_failed") || text.contains("renderer gone") ||
                text.contains("renderer_gone") || text.contains("main frame error") ||
                text.contains("timeout")
        }

        /** Display currency: explicit setting first, then the country's currency, then the city's, then the first known one. */
        @JvmStatic
        fun resolveCurrency(context: Context, city: String): Currency {
            // The stored city context supplies the detected city, settlement and country flags
            // used below.
            val cityContext = CityContextStore.load(context)
            val cityIsBlank = city.isBlank()
            val fallback = ""
            val detectedCity = cityContext.city
            // Lookup name order: the explicit city, then the detected city, then the city saved
            // under selected_city in preferences, then an empty string.
            val lookupName = if (cityIsBlank) {
                if (detectedCity.isBlank()) {
                    context.getSharedPreferences("yareader_prefs", Context.MODE_PRIVATE).getString("selected_city", "") ?: ""
                } else {
                    detectedCity
                }
            } else {
                city
            }
            val entry = CityRegistry.findByName(lookupName)
            // The detected country applies only when the requested city is blank or names the
            // detected settlement or city.
            val matchesDetected = city.isBlank() || AddressCatalog.sameName(city, cityContext.settlement) ||
                AddressCatalog.sameName(city, detectedCity)
            // It also needs the country to be known and not stale. Otherwise the country starts
            // blank and the registry entry fills it in below.
            var countryCode = if (cityContext.countryKnown && !cityContext.countryStale && matchesDetected) {
                cityContext.countryCode
            } else {
                ""
            }
            val preferences = context.getSharedPreferences("yareader_prefs", Context.MODE_PRIVATE)
            val selected = Currencies.fromCode(preferences.getString("display_currency", "AUTO"))
            val displayCode = selected?.code ?: "AUTO"
            if (countryCode.isBlank()) {
                countryCode = entry?.countryCode ?: fallback
            }
            val cityCurrency = entry?.currencyCode
            // The stored display setting is checked first. A missing key becomes "AUTO", and
            // whenever the stored code maps to a currency, that currency is returned regardless of
            // country or city.
            val configured = Currencies.fromCode(displayCode)
            if (configured != null) {
                return configured
            }
            // The country code is trimmed and upper-cased before the byCountry lookup, so " kz "
            // and "KZ" find the same entry.
            val countryKey = countryCode.trim().uppercase(Locale.ROOT)
            val byCountry = Currencies.fromCode(Currencies.byCountry[countryKey])
            if (byCountry != null) {
                return byCountry
            }
            // The city's currency is the last configured choice. The final fallback,
            // Currencies.all.first(), throws if that list is empty.
            return Currencies.fromCode(cityCurrency) ?: Currencies.all.first()
        }

        /**
         * Zero and negative levels throw IllegalArgumentException. Any value of 1 or more passes.
         */
        @JvmStatic
        fun checkParallelism(parallelism: Int) {
            if (parallelism < 1) {
                throw IllegalArgumentException("Expected positive parallelism level, but got $parallelism")
            }
        }

        /** Returns 0 when granted, -1 when the permission is denied and -2 when its app op is denied. */
        @JvmStatic
        fun checkSelfPermission(context: Context, permission: String): Int {
            // Checks against this process's own pid and uid.
            val pid = android.os.Process.myPid()
            val uid = android.os.Process.myUid()
            var packageName = context.packageName
            // The ordinary permission check comes first, and a result of -1 returns -1 straight
            // away.
            if (context.checkPermission(permission, pid, uid) != -1) {
                val op = AppOpsManager.permissionToOp(permission)
                // Permissions with no associated app op stop here with 0.
                if (op != null) {
                    // A null package name is replaced by the first package sharing this uid. If
                    // the uid has no packages, the result is denied.
                    if (packageName == null) {
                        val packages = context.packageManager.getPackagesForUid(uid)
                        if (packages == null || packages.size <= 0) {
                            return -1
                        }
                        packageName = packages[0]
                    }
                    val mode: Int
                    if (android.os.Process.myUid() == uid && context.packageName == packageName) {
                        // From API 29, the op must report mode 0 both for the calling uid with the
                        // package and for this uid with the op package name. A missing
                        // AppOpsManager counts as mode 1.
                        if (Build.VERSION.SDK_INT >= 29) {
                            val appOps = context.getSystemService(AppOpsManager::class.java)
                            val callingUid = Binder.getCallingUid()
                            var result = if (appOps == null) 1 else appOps.checkOpNoThrow(op, callingUid, packageName)
                            if (result == 0) {
                                val opPackageName = context.opPackageName
                                result = if (appOps != null) appOps.checkOpNoThrow(op, uid, opPackageName) else 1
                            }
                            mode = result
                        } else {
                            // Below API 29, or when the identity check above fails,
                            // noteProxyOpNoThrow supplies the mode.
                            mode = context.getSystemService(AppOpsManager::class.java).noteProxyOpNoThrow(op, packageName)
                        }
                    } else {
                        mode = context.getSystemService(AppOpsManager::class.java).noteProxyOpNoThrow(op, packageName)
                    }
                    // Any app-op mode other than 0 is reported as -2.
                    if (mode != 0) {
                        return -2
                    }
                }
                return 0
            }
            return -1
        }

        /** A fresh retry is worth it only when no attempt succeeded and an earlier fresh retry failed on a stale or empty page. */
        @JvmStatic
        fun shouldRetryFresh(errorMessage: String, enabled: Boolean, methods: List<MethodAttempt>): Boolean {
            // A disabled flag always gives false.
            if (enabled) {
                // Any succeeded attempt ends the decision with false.
                if (methods.any { it.succeeded }) {
                    return false
                }
                // An empty attempt list skips the checks and falls through to false.
                if (methods.isNotEmpty()) {
                    // The list must contain a failed attempt named fresh-retry. Without one the
                    // result is false.
                    if (!methods.any { it.name == "fresh-retry" && !it.succeeded }) {
                        return false
                    }
                    val builder = StringBuilder(errorMessage)
                    for (attempt in methods) {
                        builder.append(' ')
                        builder.append(attempt.name)
                        builder.append(' ')
                        builder.append(attempt.detail)
                    }
                    val text = builder.toString().lowercase(Locale.ROOT)
                    // The combined lower-cased text must contain "stale page" or the second fixed
                    // marker for a retry to be allowed.
                    return text.contains("stale page") || text.contains("\u043d\u0435\u0442 url")
                }
            }
            return false
        }

        /** Checks a colon-separated service list for the component in its full or short form. */
        @JvmStatic
        fun isServiceEnabled(enabledServices: String, packageName: String, className: String): Boolean {
            // The full form joins package and class with a slash.
            val fullName = packageName + "/" + className
            // The short form keeps the leading dot. For package com.example and class
            // com.example.Svc, the full form is "com.example/com.example.Svc" and the short form
            // is "com.example/.Svc".
            val shortName = if (className.startsWith(packageName + ".")) {
                packageName + "/" + className.removePrefix(packageName)
            } else {
                fullName
            }
            // Entries are trimmed before comparison, so "a/b: com.example/.Svc" still matches. An
            // empty list string yields false.
            return enabledServices.split(':').any { it.trim() == fullName || it.trim() == shortName }
        }

        /**
         * Same check as hasTransientWebViewError, under a second name.
         */
        @JvmStatic
        fun isTransientError(errorMessage: String, methods: List<MethodAttempt>): Boolean =
            hasTransientWebViewError(errorMessage, methods)

        /**
         * coroutineScope waits for every child started in block and rethrows the first failure.
         */
        @JvmStatic
        suspend fun <R> runInScope(block: suspend CoroutineScope.() -> R): R = coroutineScope(block)

        @JvmStatic
        fun readAppSnapshot(context: Context): Snapshot {
            val packageName = context.packageName
            // The fingerprint falls back to an empty string when any exception occurs while
            // reading signing data.
            val signatureSha256: String = try {
                // On API 28 and above, signingInfo is used: the current APK signers when there are
                // several, otherwise the signing certificate history. A null signingInfo gives an
                // empty array.
                val signatures: Array<Signature>? = if (Build.VERSION.SDK_INT >= 28) {
                    val signingInfo = context.packageManager
                        .getPackageInfo(context.packageName, 134217728).signingInfo
                    if (signingInfo == null) {
                        arrayOf()
                    } else if (signingInfo.hasMultipleSigners()) {
                        signingInfo.apkContentsSigners ?: arrayOf()
                    } else {
                        signingInfo.signingCertificateHistory ?: arrayOf()
                    }
                } else {
                    // Older versions read the legacy signatures array, which may be null and is
                    // handled below.
                    context.packageManager.getPackageInfo(context.packageName, 64).signatures
                }
                // Only the first signature is hashed.
                val signature = (signatures ?: arrayOf()).firstOrNull()
                var digest: String? = null
                if (signature != null) {
                    val bytes = signature.toByteArray()
                    if (bytes != null) {
                        val hash = MessageDigest.getInstance("SHA-256").digest(bytes)
                        // Each digest byte becomes two lower-case hex digits, so a SHA-256
                        // fingerprint is 64 characters.
                        digest = hash.joinToString("") { "%02x".format(it) }
                    }
                }
                digest ?: ""
            } catch (e: Exception) {
                ""
            }
            val installer: String = try {
                // API 30 and above uses getInstallSourceInfo, older versions
                // getInstallerPackageName. A null name or any exception gives an empty installer.
                if (Build.VERSION.SDK_INT >= 30) {
                    context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName ?: ""
                } else {
                    context.packageManager.getInstallerPackageName(context.packageName) ?: ""
                }
            } catch (e: Exception) {
                ""
            }
            // The fourth argument is a fixed literal. The last is true when the package name
            // differs from a fixed one, or the fingerprint differs, ignoring case, from a fixed
            // SHA-256 value, so an empty fingerprint always makes it true.
            return Snapshot(
                packageName, signatureSha256, installer, "rustore",
                packageName != "ru.s8.price" ||
                    !signatureSha256.equals("e6f8819623eee8ee63df99b25a8929b629e89516dc9965bd06ac95cc6cd6ccb5", ignoreCase = true)
            )
        }

        @JvmStatic
        fun getLongSystemProperty(propertyName: String, defaultValue: Long, minValue: Long, maxValue: Long): Long {
            // A SecurityException while reading is treated as an absent property.
            val propertyValue = try {
                System.getProperty(propertyName)
            } catch (e: SecurityException) {
                null
            }

            // An absent property returns defaultValue as given, without the range check applied
            // below.
            if (propertyValue == null) {
                return defaultValue
            }

            // A value that is present but not numeric throws instead of falling back to the
            // default.
            val parsed = propertyValue.toLongOrNull()
                ?: throw IllegalStateException("System property '$propertyName' has unrecognized value '$propertyValue'")

            // The range is inclusive: with 1..10, both 1 and 10 pass and 11 throws.
            if (minValue > parsed || parsed > maxValue) {
                throw IllegalStateException(
                    "System property '$propertyName' should be in range $minValue..$maxValue, but is '$parsed'"
                )
            }

            return parsed
        }

        @JvmStatic
        fun getIntSystemProperty(defaultValue: Int, flags: Int, propertyName: String): Int {
            // Bit 8 of flags raises the maximum from 2097150 to Int.MAX_VALUE. Either way the
            // maximum fits in an Int, so toInt below is lossless, and the minimum is always 1.
            val maxPropertyValue = if ((flags and 8) != 0) Int.MAX_VALUE.toLong() else 2097150L
            return getLongSystemProperty(propertyName, defaultValue.toLong(), 1L, maxPropertyValue).toInt()
        }

        @JvmStatic
        fun isValidPoint(point: GeoPoint): Boolean {
            val latitude = point.latitude
            // abs <= Double.MAX_VALUE rejects NaN and infinities before the range checks.
            if (Math.abs(latitude) <= Double.MAX_VALUE) {
                val longitude = point.longitude
                // The exact point 0,0 is rejected too, so a zero-initialised point never passes.
                if (Math.abs(longitude) <= Double.MAX_VALUE && -90.0 <= latitude && latitude <= 90.0 &&
                    -180.0 <= longitude && longitude <= 180.0 && (latitude != 0.0 || longitude != 0.0)
                ) {
                    return true
                }
            }
            return false
        }

        /** Builds the pricing policy from the server config, falling back to defaults when it is missing or invalid. */
        @JvmStatic
        fun loadPolicy(): Policy {
            // The config is read on every call, so there is no cache and each caller pays for a
            // full JSON parse.
            val config = YandexWebViewRouter.config
            val json = config?.pricingPolicyJson ?: ""
            // A missing config or blank JSON gives the default Policy without logging anything.
            if (json.isBlank()) {
                return Policy()
            }
            var policy: Policy? = null
            // An exception anywhere discards the whole document, not just the bad section, and the
            // default Policy is used instead.
            try {
                val root = JSONObject(json)
                val addressMarkers = root.optJSONObject("address_markers")
                val intercity = root.optJSONObject("intercity")
                val version = root.optString("version", "server")
                // Every list and map below falls back to its built-in default when its key is
                // missing or holds no usable entries.
                val tariffAliases = parseStringListMap(root.optJSONObject("tariff_aliases"), defaultTariffAliases())
                val moneyTokens = parseStringList(root.optJSONArray("modifier_money_tokens"), defaultMoneyTokens())
                val originMarkers = parseStringList(
                    addressMarkers?.optJSONArray("origin"),
                    listOf("\u041e\u0442\u043a\u0443\u0434\u0430")
                )
                val destinationMarkers = parseStringList(
                    addressMarkers?.optJSONArray("destination"),
                    listOf("\u041a\u0443\u0434\u0430")
                )
                val rejectKeywords = parseStringList(
                    root.optJSONArray("address_reject_keywords"),
                    listOf(
                        "\u20bd", "\u0440\u0443\u0431", "\u0437\u0430\u043a\u0430\u0437",
                        "\u043f\u0440\u0438\u043d\u044f\u0442\u044c", "\u043c\u0430\u0440\u0448\u0440\u0443\u0442",
                        "\u043a\u043e\u043c\u0444\u043e\u0440\u0442", "\u044d\u043a\u043e\u043d\u043e\u043c",
                        "\u043f\u043e\u0434\u0430\u0447\u0430"
                    )
                )
                val addressKeywords = parseStringList(root.optJSONArray("address_keywords"), defaultAddressKeywords())
                val extraKeywords = parseStringListMap(root.optJSONObject("extra_keywords"), defaultExtraKeywords())
                val qualityThresholds = parseQualityThresholds(root.optJSONObject("quality_thresholds"))
                val routeValidation = parseRouteValidation(root.optJSONObject("route_validation"))
                val offlinePickup = parseOfflinePickupResolution(root.optJSONObject("offline_pickup_resolution"))
                val cloudGateway = parseCloudGateway(root.optJSONObject("cloud_gateway"))
                // Intercity settings stay as raw strings. A missing intercity object or key gives
                // empty strings.
                val kCurve = intercity?.optString("k_curve", "") ?: ""
                val distanceFactor = intercity?.optString("distance_factor", "") ?: ""
                val localSettlementGroups = intercity?.optString("local_settlement_groups", "") ?: ""
                // Unlike the keyword lists, surcharges and aliases have no built-in defaults; a
                // missing array gives an empty list.
                val zoneSurcharges = parseZoneSurcharges(root.optJSONArray("zone_surcharges"))
                val addressAliases = parseAddressAliases(root.optJSONArray("address_aliases"))
                policy = Policy(
                    version, tariffAliases, moneyTokens, originMarkers, destinationMarkers, rejectKeywords,
                    addressKeywords, extraKeywords, qualityThresholds, routeValidation, offlinePickup,
                    cloudGateway, kCurve, distanceFactor, localSettlementGroups, zoneSurcharges, addressAliases
                )
            } catch (e: Exception) {
                // Only the exception message is logged, so the log shows which part failed to
                // parse but not the JSON itself.
                Log.w("PricingPolicy", "pricing_policy_invalid: " + e.message)
            }
            return policy ?: Policy()
        }

        /**
         * withTimeout throws TimeoutCancellationException when the time runs out. The OrNull
         * variant below returns null instead.
         */
        @JvmStatic
        suspend fun <T> runWithTimeout(timeMillis: Long, block: suspend CoroutineScope.() -> T): T =
            withTimeout(timeMillis, block)

        /**
         * Fallback for address_keywords. Abbreviations appear both with and without a trailing
         * dot, and entries are stored as written, not normalized.
         */
        @JvmStatic
        fun defaultAddressKeywords(): List<String> = listOf(
            "\u0443\u043b\u0438\u0446\u0430", "\u0443\u043b.", "\u0443\u043b\u0438\u0446",
            "\u0443\u043b\u0438\u0446.", "\u043f\u0440\u043e\u0441\u043f\u0435\u043a\u0442",
            "\u043f\u0440\u043e\u0441\u043f.", "\u043f\u0440-\u0442", "\u043f\u0440-\u0442.", "\u043f\u0440.",
            "\u043f\u0435\u0440\u0435\u0443\u043b\u043e\u043a", "\u043f\u0435\u0440.",
            "\u043f\u0435\u0440\u0443\u043b", "\u043f\u0435\u0440\u0443\u043b.", "\u043f-\u043a",
            "\u0431\u0443\u043b\u044c\u0432\u0430\u0440", "\u0431-\u0440", "\u0431-\u0440.",
            "\u0431\u0443\u043b\u044c\u0432", "\u0431\u0443\u043b\u044c\u0432.",
            "\u043f\u043b\u043e\u0449\u0430\u0434\u044c", "\u043f\u043b.",
            "\u043d\u0430\u0431\u0435\u0440\u0435\u0436\u043d\u0430\u044f", "\u043d\u0430\u0431.",
            "\u0448\u043e\u0441\u0441\u0435", "\u0430\u043b\u043b\u0435\u044f",
            "\u0432\u043e\u043a\u0437\u0430\u043b", "\u0440\u0430\u0439\u043e\u043d", "\u0441\u0435\u043b\u043e",
            "\u0434\u0435\u0440\u0435\u0432\u043d\u044f",
            "\u0442\u0435\u0440\u0440\u0438\u0442\u043e\u0440\u0438\u044f",
            "\u043c\u0438\u043a\u0440\u043e\u0440\u0430\u0439\u043e\u043d", "\u043c\u043a\u0440.",
            "\u0433\u043e\u0440\u043e\u0434", "\u0441\u043d\u0442", "\u0434\u043d\u043f", "\u0434\u043e\u043c",
            "\u0434.", "\u043a\u043e\u0440\u043f\u0443\u0441", "\u043a\u043e\u0440\u043f.", "\u043a.",
            "\u0441\u0442\u0440\u043e\u0435\u043d\u0438\u0435", "\u0441\u0442\u0440.", "\u043b\u0438\u0442.",
            "\u043f\u0440\u043e\u0435\u0437\u0434", "\u043f\u0440-\u0434", "\u043f\u0440-\u0434.",
            "\u043f\u0440\u0437\u0434", "\u043f\u0440\u0437\u0434.", "\u0442\u0443\u043f\u0438\u043a",
            "\u043b\u0438\u043d\u0438\u044f", "\u043c\u043e\u0441\u0442",
            "\u043f\u043e\u0441\u0435\u043b\u043e\u043a", "\u043f\u043e\u0441\u0451\u043b\u043e\u043a",
            "\u043f\u043e\u0441.", "\u0441\u0442\u0430\u043d\u0438\u0446\u0430", "\u0445\u0443\u0442\u043e\u0440",
            "\u0442\u0441\u043d", "\u0442\u0441\u0436", "\u0434\u0441\u043a", "\u043b\u043f\u0445", "\u0436\u043a",
            "\u043c-\u043d", "\u043c-\u043d.", "\u043f\u0440\u043e\u043c\u0437\u043e\u043d\u0430",
            "\u0437\u0430\u0432\u043e\u0434", "\u0430\u044d\u0440\u043e\u043f\u043e\u0440\u0442",
            "\u043f\u043e\u0440\u0442", "\u0441\u0442\u0430\u043d\u0446\u0438\u044f",
            "\u0442\u0435\u0440\u043c\u0438\u043d\u0430\u043b", "\u044d\u043a\u0441\u043f\u043e",
            "\u0442\u043e\u0447\u043a\u0430 \u043f\u043e\u0441\u0430\u0434\u043a\u0438"
        )

        /**
         * Returns null on timeout, so a block whose own result is null cannot be told apart from a
         * timeout.
         */
        @JvmStatic
        suspend fun <T> runWithTimeoutOrNull(timeMillis: Long, block: suspend CoroutineScope.() -> T): T? =
            withTimeoutOrNull(timeMillis, block)

        /**
         * Keyed by option id. Used as a whole map when extra_keywords is absent or yields no
         * usable key.
         */
        @JvmStatic
        fun defaultExtraKeywords(): Map<String, List<String>> = mapOf(
            "child_seat" to listOf(
                "\u0434\u0435\u0442\u0441\u043a\u043e\u0435 \u043a\u0440\u0435\u0441\u043b\u043e",
                "\u0434\u0435\u0442 \u043a\u0440\u0435\u0441\u043b\u043e", "\u043a\u0440\u0435\u0441\u043b\u043e 1-3",
                "\u043a\u0440\u0435\u0441\u043b\u043e 4-7", "\u043a\u0440\u0435\u0441\u043b\u043e \u0434\u043e",
                "\u043a\u0440\u0435\u0441\u043b\u043e \u0434\u043e 3-7 \u043b\u0435\u0442"
            ),
            "booster" to listOf("\u0431\u0443\u0441\u0442\u0435\u0440"),
            "pet" to listOf(
                "\u0436\u0438\u0432\u043e\u0442\u043d\u043e\u0435",
                "\u0436\u0438\u0432\u043e\u0442\u043d\u044b\u043c",
                "\u0436\u0438\u0432\u043e\u0442\u043d\u044b\u043c\u0438",
                "\u043f\u0435\u0440\u0435\u0432\u043e\u0437\u043a\u0430 \u0436\u0438\u0432\u043e\u0442\u043d\u043e\u0433\u043e",
                "\u043f\u0435\u0440\u0435\u0432\u043e\u0437\u043a\u0430 \u0436\u0438\u0432\u043e\u0442\u043d\u044b\u0445",
                "\u0441 \u0436\u0438\u0432\u043e\u0442\u043d\u044b\u043c",
                "\u0441 \u0436\u0438\u0432\u043e\u0442\u043d\u044b\u043c\u0438",
                "\u0441 \u0434\u043e\u043c\u0430\u0448\u043d\u0438\u043c \u0436\u0438\u0432\u043e\u0442\u043d\u044b\u043c",
                "\u0434\u043e\u043c\u0430\u0448\u043d\u0438\u043c \u0436\u0438\u0432\u043e\u0442\u043d\u044b\u043c",
                "\u043f\u0438\u0442\u043e\u043c\u0435\u0446", "\u043f\u0438\u0442\u043e\u043c\u0446\u0435\u043c",
                "\u043f\u0438\u0442\u043e\u043c\u0446\u0430\u043c\u0438"
            ),
            "skis" to listOf(
                "\u043b\u044b\u0436\u0438",
                "\u043b\u044b\u0436\u043d\u043e\u0435 \u043e\u0431\u043e\u0440\u0443\u0434\u043e\u0432\u0430\u043d\u0438\u0435"
            ),
            "snowboard" to listOf(
                "\u0441\u043d\u043e\u0443\u0431\u043e\u0440\u0434",
                "\u0441\u043d\u043e\u0443\u0431\u043e\u0440\u0434\u043d\u043e\u0435 \u043e\u0431\u043e\u0440\u0443\u0434\u043e\u0432\u0430\u043d\u0438\u0435"
            ),
            "bicycle" to listOf(
                "\u0432\u0435\u043b\u043e\u0441\u0438\u043f\u0435\u0434",
                "\u043f\u0435\u0440\u0435\u0432\u043e\u0437\u043a\u0430 \u0432\u0435\u043b\u043e\u0441\u0438\u043f\u0435\u0434\u0430"
            ),
            "cradle" to listOf(
                "\u043b\u044e\u043b\u044c\u043a\u0430",
                "\u0434\u0435\u0442\u0441\u043a\u0430\u044f \u043b\u044e\u043b\u044c\u043a\u0430", "baby_cradle"
            ),
            "stroller" to listOf(
                "\u043a\u043e\u043b\u044f\u0441\u043a\u0430",
                "\u0434\u0435\u0442\u0441\u043a\u0430\u044f \u043a\u043e\u043b\u044f\u0441\u043a\u0430"
            ),
            "luggage" to listOf(
                "\u0431\u0430\u0433\u0430\u0436",
                "\u0434\u043e\u043f \u0431\u0430\u0433\u0430\u0436",
                "\u043b\u0438\u0448\u043d\u0438\u0439 \u0431\u0430\u0433\u0430\u0436"
            ),
            "extra_passenger" to listOf(
                "\u0434\u043e\u043f \u043f\u0430\u0441\u0441\u0430\u0436\u0438\u0440",
                "\u0434\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0439 \u043f\u0430\u0441\u0441\u0430\u0436\u0438\u0440",
                "\u043b\u0438\u0448\u043d\u0438\u0439 \u043f\u0430\u0441\u0441\u0430\u0436\u0438\u0440"
            )
        )

        /**
         * Fallback for modifier_money_tokens. It mixes symbols, abbreviations and ISO codes,
         * including some single-letter tokens.
         */
        @JvmStatic
        fun defaultMoneyTokens(): List<String> = listOf(
            "\u20bd", "\u0440\u0443\u0431", "\u0440\u0443\u0431.", "\u0440", "RUB", "\u20b8",
            "\u0442\u0433", "\u0442\u0433.", "\u0442\u0435\u043d\u0433\u0435", "KZT", "Br", "BYN",
            "\u0431\u0435\u043b \u0440\u0443\u0431", "\u0431\u0435\u043b. \u0440\u0443\u0431.", "\u0441",
            "\u0441\u043e\u043c", "KGS", "so'm", "\u0441\u0443\u043c", "UZS", "\u20be", "\u043b\u0430\u0440\u0438",
            "GEL", "\u058f", "\u0434\u0440\u0430\u043c", "AMD"
        )

        /**
         * Each internal key maps to display labels in several spellings and cases.
         * extractDestination flattens all the values and rejects a candidate equal to any label
         * after lower-casing.
         */
        @JvmStatic
        fun defaultTariffAliases(): LinkedHashMap<String, List<String>> = linkedMapOf(
            "econom" to listOf(
                "\u042d\u043a\u043e\u043d\u043e\u043c", "Econom",
                "\u044d\u043a\u043e\u043d\u043e\u043c", "econom"
            ),
            "comfortplus" to listOf(
                "\u041a\u043e\u043c\u0444\u043e\u0440\u0442+", "Comfort+",
                "\u043a\u043e\u043c\u0444\u043e\u0440\u0442+", "comfort+"
            ),
            "business" to listOf(
                "\u041a\u043e\u043c\u0444\u043e\u0440\u0442", "Comfort",
                "\u043a\u043e\u043c\u0444\u043e\u0440\u0442", "comfort"
            ),
            "vip" to listOf(
                "Business", "\u0411\u0438\u0437\u043d\u0435\u0441",
                "\u0431\u0438\u0437\u043d\u0435\u0441", "business"
            ),
            "ultimate" to listOf(
                "\u041f\u0440\u0435\u043c\u044c\u0435\u0440", "Premier",
                "\u043f\u0440\u0435\u043c\u044c\u0435\u0440", "premier"
            ),
            "maybach" to listOf("\u00c9lite", "Elite", "\u042d\u043b\u0438\u0442", "\u044d\u043b\u0438\u0442"),
            "standart" to listOf(
                "\u042d\u043b\u0435\u043a\u0442\u0440\u043e", "Electro",
                "\u044d\u043b\u0435\u043a\u0442\u0440\u043e", "electro", "standart", "standard", "electric"
            ),
            "express" to listOf(
                "\u042d\u043a\u0441\u043f\u0440\u0435\u0441\u0441", "Express",
                "\u044d\u043a\u0441\u043f\u0440\u0435\u0441\u0441", "express"
            ),
            "child_tariff" to listOf(
                "\u0414\u0435\u0442\u0441\u043a\u0438\u0439", "Child",
                "\u0434\u0435\u0442\u0441\u043a\u0438\u0439", "child"
            ),
            "cargo" to listOf(
                "\u0413\u0440\u0443\u0437\u043e\u0432\u043e\u0439", "Cargo",
                "\u0433\u0440\u0443\u0437\u043e\u0432\u043e\u0439", "cargo"
            ),
            "minivan" to listOf(
                "\u041c\u0438\u043d\u0438\u0432\u044d\u043d", "Minivan",
                "\u043c\u0438\u043d\u0438\u0432\u044d\u043d", "minivan"
            ),
            "intercity" to listOf(
                "\u041c\u0435\u0436\u0433\u043e\u0440\u043e\u0434", "Intercity",
                "\u043c\u0435\u0436\u0433\u043e\u0440\u043e\u0434", "intercity"
            )
        )

        /**
         * Delegates to KeyEventDispatcher.dispatchBeforeHierarchy with the view and event
         * unchanged.
         */
        @JvmStatic
        fun dispatchUnhandledKeyEventBeforeHierarchy(view: View, event: KeyEvent): Boolean =
            KeyEventDispatcher.dispatchBeforeHierarchy(view, event)

        @JvmStatic
        fun dispatchKeyEvent(
            component: KeyEventDispatcher.Component?,
            root: View?,
            callback: Window.Callback?,
            event: KeyEvent
        ): Boolean {
            // A null component means no dispatch happens and false is returned. A null root or
            // callback is passed on unchanged.
            if (component == null) {
                return false
            }
            return KeyEventDispatcher.dispatchKeyEvent(component, root, callback, event)
        }

        /** Great-circle distance in kilometres (haversine, Earth diameter 12742 km). */
        @JvmStatic
        fun distanceKm(a: GeoPoint, b: GeoPoint): Double {
            // Example: two points one degree of latitude apart on the same meridian come out at
            // about 111.2 km.
            val latitudeB = b.latitude
            val latitudeA = a.latitude
            val deltaLatitude = Math.toRadians(latitudeB - latitudeA)
            val deltaLongitude = Math.toRadians(b.longitude - a.longitude)
            val two = 2.0
            val latitudeTerm = Math.pow(Math.sin(deltaLatitude / two), two)
            val cosA = Math.cos(Math.toRadians(latitudeA))
            val cosProduct = Math.cos(Math.toRadians(latitudeB)) * cosA
            // h is clamped to 0..1 so that rounding error cannot give a negative value to either
            // square root below.
            val h = (Math.pow(Math.sin(deltaLongitude / two), two) * cosProduct + latitudeTerm).coerceIn(0.0, 1.0)
            // atan2 of sqrt(h) and sqrt(1 - h) gives half the central angle. Multiplying by the
            // 12742 km diameter turns it into arc length on a 6371 km radius.
            return Math.atan2(Math.sqrt(h), Math.sqrt(1 - h)) * 12742.0
        }
    }
}
