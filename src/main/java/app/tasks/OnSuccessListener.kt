package app.tasks

/**
 * The Play services success listener that the dispatchers register.
 */
fun interface OnSuccessListener : com.google.android.gms.tasks.OnSuccessListener<Any?>
