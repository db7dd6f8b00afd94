/*
 * Holds two UpdateField values in final fields, assigned once by the constructor.
 */
package appupdate;

public final class UpdateFieldPair extends UpdateFieldPairBase {
   public final UpdateField first;
   public final UpdateField second;

   public UpdateFieldPair(final UpdateField first, final UpdateField second) {
      super();
      this.first = first;
      this.second = second;
   }
}
