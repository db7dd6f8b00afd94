package appupdate

/** One field of an update, the kind [UpdateFieldPair] holds two of. */
interface UpdateField

/** The base of [UpdateFieldPair]. */
abstract class UpdateFieldPairBase

/** One state of an update, the kind [UpdateStatePair] holds two of. */
interface UpdateState

/** The base of [UpdateStatePair]. */
abstract class UpdateStatePairBase
