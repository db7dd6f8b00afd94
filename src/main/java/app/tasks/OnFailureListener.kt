package app.tasks

/**
 * The Play services failure listener, `onFailure(exception)`, that the dispatchers register.
 */
fun interface OnFailureListener : com.google.android.gms.tasks.OnFailureListener
