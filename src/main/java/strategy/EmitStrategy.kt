package strategy

/** How a stream's emitter treats items its subscriber has not yet taken. */
interface EmitStrategy
