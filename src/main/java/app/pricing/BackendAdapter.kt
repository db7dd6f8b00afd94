package app.pricing

import accessibility.screen.ControllerFlagAction
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import app.stream.TaggedHolder
import app.future.CompletionListener as CompletionObserver
import app.future.FailureCallback
import app.support.ItemCallback
import app.update.UpdateOutcome
import app.update.UpdateUnavailable
import com.google.android.material.chip.ChipGroup.OnCheckedStateChangeListener as ChipsListener
import com.google.android.material.chip.ChipGroup
import java.util.concurrent.CountDownLatch
import okhttp3.Call
import okhttp3.EventListener
import ru.s8.price.history.OrderHistoryActivity

class BackendAdapter(val target: Any, val kind: Int) :
    // Shared implementation of several callback interfaces; target is cast to the type each one needs.
    ItemCallback,
    CompletionObserver,
    EventListener.Factory,
    FailureCallback,
    ChipsListener,
    Toolbar.OnMenuItemClickListener {

    /**
     * The cast throws ClassCastException when value is not an Int; the value is otherwise not
     * passed on.
     */
    override fun onBindViewHolder(value: Any?) {
        value as Int
        (target as ControllerFlagAction).invoke()
    }

    /**
     * Only the simple class name of the error is passed on; its message and stack trace are
     * dropped.
     */
    override fun invoke(error: Throwable) {
        (target as UpdateOutcome).invoke(UpdateUnavailable(error.javaClass.simpleName))
    }

    override fun create(call: Call): EventListener { return target as EventListener }

    override fun onCheckedChanged(chip: ChipGroup, intArrayList: List<Int>) {
            // Uses the first id in the list; an empty list gives null and the fallback below.
            val integer = intArrayList.firstOrNull()
            val activity = target as OrderHistoryActivity
            // Falls back to a fixed view id when no chip is selected.
            activity.selectedFactFilter = (integer
                ?: 2131296557)
            activity.updateUi()
    }

    /**
     * The error is ignored; the latch is counted down, releasing one waiter.
     */
    override fun onComplete(error: Throwable?) {
        (target as CountDownLatch).countDown()
    }

    /** The main toolbar's menu: TaggedHolder.openToolbarItem opens the chosen screen from target. */
    override fun onMenuItemClick(item: MenuItem): Boolean = TaggedHolder.openToolbarItem(this, item)
}
