/*
 * Holds a string-keyed parameter map, keeping the reference passed in.
 */
package appupdate;

import java.util.Map;

public final class ParameterMap {
   public final Map params;

   public ParameterMap(final Map<String, ? extends Object> params) {
      this.params = params;
   }
}
