package emitter

/** The producing side of a stream, made by a subject for one [strategy.EmitStrategy]. */
abstract class Emitter {
    /** Starts emitting to [holder]. */
    abstract fun attach(holder: Attachment)
}
