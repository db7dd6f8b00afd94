package pager

import java.io.Flushable

/** A host whose callback flushes its owner. */
interface PagerHost {
    interface Callback {
        val owner: Flushable
    }
}
