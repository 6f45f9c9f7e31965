/*
 * Capacitor plugin named Rating with a single method, requestRate. It asks the Play in-app review
 * API for a ReviewInfo, then launches the review flow on the plugin's current activity. The call
 * resolves once that flow completes, whatever the outcome. It rejects only when the ReviewInfo
 * request itself fails.
 */
package com.gardavio.autoroutes.ulys;

import android.util.Log;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

@CapacitorPlugin(name = "Rating")
public class Rating extends Plugin {
  @PluginMethod()
  public void requestRate(PluginCall call) {
      final String TAG = "RatingPlugin";
      Log.d(TAG, "Opening market for " + this.getContext().getPackageName());

      ReviewManager manager = ReviewManagerFactory.create(this.getContext());
      Task<ReviewInfo> request = manager.requestReviewFlow();
      request.addOnCompleteListener(task -> {
          if (task.isSuccessful()) {
              // We can get the ReviewInfo object
              Log.d(TAG, "requestReviewFlow is successful");
              ReviewInfo reviewInfo = task.getResult();
              // launchReviewFlow needs the ReviewInfo from the successful request, so it runs
              // inside this listener.
              Task<Void> flow = manager.launchReviewFlow(this.getActivity(), reviewInfo);
              flow.addOnCompleteListener(resultFlow -> {
                  // The flow has finished; resolve whatever its outcome.
                  call.resolve();
              });
          } else {
              Log.d(TAG, "requestReviewFlow NOT successful");
              // The task's exception is passed along with the rejection message to the caller.
              call.reject("An error occured while trying to prompt review.", task.getException());
          }
      });
  }
}
