package accessibility.screen

import app.orderhistory.NodeInfoWithBounds

/** Предикат: глубина узла лежит в полуинтервале [from, to). */
class DepthInRange(val from: Int, val to: Int) : (NodeInfoWithBounds) -> Boolean {
  /**
   * to is exclusive, so from=2, to=5 accepts depths 2, 3 and 4, and from >= to accepts none.
   */
  override fun invoke(n: NodeInfoWithBounds): Boolean = n.depth in from until to
}
