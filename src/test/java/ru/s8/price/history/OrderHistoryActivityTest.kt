/*
 * Tests OrderHistoryActivity over a Room database seeded through the DAO. open upserts the
 * records, builds the activity and waits until it has loaded them all. Tests then drive chips, row
 * clicks, dialogs and menu items, waiting on activity.records or the adapter count because loads
 * finish asynchronously. They check both the screen and the stored rows. The invalidation service
 * is bound before each test and the database singleton is reset after it.
 */
package ru.s8.price.history

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.orderhistory.OrderHistoryRecord
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.ChipGroup
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.s8.price.R
import ru.s8.price.database.OrderDatabase

/**
 * The history screen over the Room database: list, filters, detail pane, manual fact, delete,
 * clear and export.
 */
@RunWith(RobolectricTestRunner::class)
class OrderHistoryActivityTest {
    /**
     * This is a getter, so it follows the fresh instance after each reset.
     */
    private val dao get() = OrderDatabase.getInstance(RuntimeEnvironment.getApplication()).orderDao()

    @Before
    fun bindInvalidationService() = testsupport.bindRoomInvalidationService()

    @After
    fun closeDatabase() {
        testsupport.resetOrderDatabase()
    }

    private fun waitUntil(condition: () -> Boolean) = testsupport.waitUntil(1000, condition)

    private fun open(vararg records: OrderHistoryRecord): OrderHistoryActivity {
        // The records are written before the activity exists, so its first load already sees them.
        runBlocking { records.forEach { dao.upsert(it) } }
        val activity = Robolectric.buildActivity(OrderHistoryActivity::class.java).setup().get()
        // Every call passes distinct fingerprints, so each upsert adds one row and the loaded
        // count equals the number passed.
        waitUntil { activity.records.size == records.size }
        return activity
    }

    /**
     * The predicted price is always 500; the points are "А-<fp>" and "Б-<fp>", which the CSV check
     * below matches.
     */
    private fun record(fp: String, fact: Int? = null, city: String = "Казань") = OrderHistoryRecord(
        orderFingerprint = fp, routeKey = "r-$fp", pointA = "А-$fp", pointB = "Б-$fp", city = city,
        predictedPrice = 500, actualPrice = fact, priceSource = "formula",
    )

    /**
     * This counts the rows the adapter shows after filtering, which can be fewer than
     * activity.records.
     */
    private fun OrderHistoryActivity.listed() = findViewById<RecyclerView>(R.id.orderHistoryRecycler).adapter!!.itemCount

    @Test
    fun factChipsFilterTheListAndStatsCountFacts() {
        // a and c have facts and b has none, so the stats read 3 orders, 2 with a fact.
        val activity = open(record("a", fact = 450), record("b"), record("c", fact = 520, city = "Москва"))
        waitUntil { activity.listed() == 3 }
        assertEquals("Заказов: 3 · с фактом: 2", activity.findViewById<TextView>(R.id.filterStatsView).text)
        // Without a fact, only b remains.
        activity.findViewById<ChipGroup>(R.id.factFilterGroup).check(R.id.fact_without)
        waitUntil { activity.listed() == 1 }
        activity.findViewById<ChipGroup>(R.id.factFilterGroup).check(R.id.fact_with)
        // With a fact, a and c remain.
        waitUntil { activity.listed() == 2 }
        // The empty view's click drops every filter.
        activity.selectedCity = "Уфа"
        activity.updateUi()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.historyEmptyView).visibility)
        activity.findViewById<View>(R.id.historyEmptyView).performClick()
        // All three rows return, so the click also cleared the fact chip that had left two.
        waitUntil { activity.listed() == 3 }
    }

    @Test
    fun cardOpensDetailAndBackClosesIt() {
        val activity = open(record("a", fact = 450))
        val recycler = activity.findViewById<RecyclerView>(R.id.orderHistoryRecycler)
        // The recycler is measured and laid out at 1000×1000 so the adapter binds a child at index
        // 0 that can be clicked.
        recycler.measure(1000, 1000)
        recycler.layout(0, 0, 1000, 1000)
        recycler.getChildAt(0).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.historyDetailPane).visibility)
        // While the detail pane is open, the app bar title switches to the order title.
        assertEquals(activity.getString(R.string.history_order_title), activity.topAppBar.title)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.historyDetailPane).visibility)
        // Back both hides the pane and clears the selected order.
        assertNull(activity.selectedOrderId)
    }

    /**
     * Picks the detail pane's MaterialButton whose text equals the given string; first() throws if
     * no button matches.
     */
    private fun detailButton(activity: OrderHistoryActivity, text: Int): MaterialButton {
        val content = activity.findViewById<LinearLayout>(R.id.historyDetailContent)
        return (0 until content.childCount).map { content.getChildAt(it) }
            .filterIsInstance<MaterialButton>().first { it.text == activity.getString(text) }
    }

    @Test
    fun manualFactIsSavedAndDeleteRemovesTheOrder() {
        val activity = open(record("a"), record("b"))
        // The order is selected directly and rendered with updateUi, without clicking a card.
        activity.selectedOrderId = "a"
        activity.updateUi()
        detailButton(activity, R.string.history_fact_button).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog's input is found by walking its decor view; 610 is entered as the fact.
        findEdit(dialog.window!!.decorView)!!.setText("610")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The wait ends once the reloaded list shows 610 for a.
        waitUntil { activity.records.firstOrNull { it.orderFingerprint == "a" }?.actualPrice == 610 }
        val saved = runBlocking { dao.getByFingerprint("a")!! }
        // A fact typed in the dialog is stored with the source "manual".
        assertEquals("manual", saved.factPriceSource)
        assertTrue(!dialog.isShowing)

        detailButton(activity, R.string.history_order_delete).performClick()
        // Deleting a leaves one record, and the screen returns to the list pane.
        waitUntil { activity.records.size == 1 }
        assertNull(runBlocking { dao.getByFingerprint("a") })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.historyListPane).visibility)
    }

    /**
     * Depth-first search returning the first EditText found, or null.
     */
    private fun findEdit(view: View): EditText? = when (view) {
        is EditText -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEdit(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun clearMenuItemEmptiesHistoryOnlyAfterConfirmation() {
        val activity = open(record("a"), record("b"))
        // The title check confirms that menu item 0 is the clear action.
        val clear = activity.topAppBar.menu.getItem(0)
        assertEquals(activity.getString(R.string.history_menu_clear), clear.title)
        activity.topAppBar.menu.performIdentifierAction(clear.itemId, 0)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Idling runs any work the cancel queued, so the count below sees its result: both rows
        // are still there.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, runBlocking { dao.recent(10) }.size)
        activity.topAppBar.menu.performIdentifierAction(clear.itemId, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After the positive button, the list empties and the empty view shows its text.
        waitUntil { activity.records.isEmpty() }
        assertEquals(activity.getString(R.string.history_empty), activity.findViewById<TextView>(R.id.historyEmptyView).text)
    }

    @Test
    fun exportSharesEveryOrderAsCsv() {
        val activity = open(record("a", fact = 480), record("b"))
        // Reset just before the export builds its share URI from this run's files directory.
        testsupport.resetFileProviderRoots()
        (activity.topAppBar.menu.getItem(2) as androidx.appcompat.view.menu.MenuItemImpl).invoke()
        // The export starts a chooser; the send intent inside it carries the file URI.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("ru.s8.price.fileprovider", uri.authority)
        // The file sits under exports/ in the external files directory, named by the URI's last
        // segment.
        val rows = java.io.File(activity.getExternalFilesDir(null), "exports/" + uri.lastPathSegment).readLines()
        // Three lines: a header and one row for each of the two orders.
        assertEquals(3, rows.size)
        // a's row holds its two points, an empty field, the prediction of 500 and the fact of 480,
        // each quoted.
        assertTrue(rows.any { it.contains("\"А-a\",\"Б-a\",\"\",\"500\",\"480\"") })
    }
}
