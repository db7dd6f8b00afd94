package appupdate;

import app.common.AppUtils;
import app.future.ResultFuture;
import app.pricing.BackendAdapter;
import tasks.UpdateOutcome;
import tasks.UpdateRequest;
import util.ColorPair;

public abstract class AppUpdateLauncher {
   /**
    * Returns a future completed by whichever of the two listeners fires first; both share one
    * completer.
    */
   public static final ResultFuture create(final UpdateRequest request) {
      ColorPair pair = ResultFuture.Companion.createWithCompleter();
      ResultFuture forResult = (ResultFuture)pair.first;
      ResultFuture.Completer completer = (ResultFuture.Completer)pair.second;
      UpdateActionFactory resultListener = new UpdateActionFactory(completer);
      CalcConstants errorListener = new CalcConstants(completer);
      final UpdateOutcome updateOutcome = AppUtils.observeResult(request, resultListener, errorListener);
      // The completion listener is attached after observation starts, so it can hold the outcome
      // returned by observeResult.
      forResult.addCompletionListener(new BackendAdapter(updateOutcome, 1), null);
      return forResult;
   }
}
