package choreography

import android.view.Choreographer

/**
 * Gives the calling thread's Choreographer.
 */
class ChoreographerProvider {
    val choreographer: Choreographer get() = Choreographer.getInstance()
}
