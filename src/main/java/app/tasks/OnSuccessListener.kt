package app.tasks

/**
 * The Play services success listener under the name the dispatchers use.
 */
fun interface OnSuccessListener : com.google.android.gms.tasks.OnSuccessListener<Any?>
