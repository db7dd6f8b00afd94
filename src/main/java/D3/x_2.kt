package D3

/** An element type that MapperLambda kind 2 picks out of a mixed list. */
open class x_2
