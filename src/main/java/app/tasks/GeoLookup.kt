package app.tasks

import com.google.android.gms.tasks.OnFailureListener

/**
 * The Play services failure listener, `onFailure(exception)`, that the dispatchers register.
 */
fun interface GeoLookup : OnFailureListener
