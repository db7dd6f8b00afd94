package app.tasks

import com.google.android.gms.tasks.OnFailureListener

/**
 * The Play services failure listener, `onFailure(exception)`, under the name the dispatchers use.
 */
fun interface GeoLookup : OnFailureListener
