/*
 * Holds two UpdateState values in final fields, assigned once by the constructor.
 */
package appupdate;

public final class UpdateStatePair extends UpdateStatePairBase {
   public final UpdateState first;
   public final UpdateState second;

   public UpdateStatePair(final UpdateState first, final UpdateState second) {
      super();
      this.first = first;
      this.second = second;
   }
}
