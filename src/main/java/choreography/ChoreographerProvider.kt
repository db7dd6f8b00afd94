package choreography

import android.view.Choreographer

/**
 * Gives the calling thread's Choreographer.
 */
class ChoreographerProvider {
    val choreographer: Any get() = Choreographer.getInstance()
}
