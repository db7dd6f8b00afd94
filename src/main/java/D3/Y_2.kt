package D3

/** An element type that MapperLambda kind 3 picks out of a mixed list. */
open class Y_2
