package activityflow

/**
 * Work queued until the next frame.
 */
class TaskQueue {
    /** One queued [task]; cleared once it has run. */
    class PendingTask(@JvmField var task: Runnable?)
}
