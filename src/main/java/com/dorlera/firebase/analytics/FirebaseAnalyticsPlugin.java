/*
 * Bridges calls from the web layer of a Capacitor app to Firebase Analytics. load fetches the
 * FirebaseAnalytics instance into a field that every plugin method then uses, so load must run
 * before any of them. Each method hands its work to the activity's UI thread and returns at once.
 * The lambda reads the call's arguments, calls Firebase, and settles the call with resolve or
 * reject. Only logEvent converts its arguments, turning a JSON text of parameters into a Bundle of
 * typed values.
 */
package com.dorlera.firebase.analytics;

import android.Manifest;
import android.os.Bundle;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Iterator;

import org.json.JSONObject;

@CapacitorPlugin(
    name = "FirebaseAnalytics",
    permissions = {
        @Permission(strings = { Manifest.permission.ACCESS_NETWORK_STATE }),
        @Permission(strings = { Manifest.permission.INTERNET }),
        @Permission(strings = { Manifest.permission.WAKE_LOCK }),
    }
)
public class FirebaseAnalyticsPlugin extends Plugin {

    // Null until load runs; each method dereferences it inside its UI-thread lambda.
    private FirebaseAnalytics firebaseAnalytics;

    public void load() {
        super.load();
        // The instance is built from the plugin's context and kept for the plugin's lifetime.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this.getContext());
    }

    @PluginMethod()
    public void setScreenName(PluginCall call) {
        // The call settles later from the UI thread, not before this method returns.
        this.getBridge().getActivity().runOnUiThread(() -> {
            String screenName = call.getString("screenName");
        String screenClassOverride = call.getString("screenClassOverride");

        if (screenName != null) {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
            // screenClassOverride is optional and is put in as null when absent, so {screenName:
            // "Home"} logs a SCREEN_VIEW event with screen name Home and no class.
            params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenClassOverride);

            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
            call.resolve();
        } else {
            call.reject("FirebaseAnalytics_setScreenName You must pass a screen name");
        }
        });
    }

    @PluginMethod()
    public void setUserProperty(PluginCall call) {
        this.getBridge().getActivity().runOnUiThread(() -> {
            String value = call.getString("value");
        String name = call.getString("name");

        // Both name and value are required; if either is missing the call is rejected and nothing
        // is set.
        if (value != null && name != null) {
            firebaseAnalytics.setUserProperty(name, value);
            call.resolve();
        } else {
            call.reject("FirebaseAnalytics_setUserProperty You must pass a User Property name and value");
        }
        });
    }

    @PluginMethod()
    public void logEvent(PluginCall call) {
        this.getBridge().getActivity().runOnUiThread(() -> {
            try {
            JSONObject parameters = null;
            String name = call.getString("name", null);
            // "parameters" is expected as JSON text, not a nested object. Missing or unparseable
            // text makes the constructor throw; the inner catch rejects the call and logs nothing.
            String eventParametersJsonStr = call.getString("parameters", null);
            try {
                parameters = new JSONObject(eventParametersJsonStr);
            } catch (Exception exception) {
                call.reject("FirebaseAnalytics_logEvent key 'parameters' does not exist");
                return;
            }
            if (name != null) {
                Bundle params = new Bundle();
                if (parameters != null) {
                    // Each key of the parsed object becomes one Bundle entry under the same name.
                    Iterator<String> iter = parameters.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        // org.json yields whole numbers as Integer or Long and decimals as Double,
                        // so {"count":3,"price":9.5} puts count as an int and price as a double.
                        Object value = parameters.get(key);
                        // Only String, Integer, Double and Long values are copied into the Bundle.
                        // Other JSON types, such as booleans or nested objects, reject the call,
                        // and the event is not logged.
                        if (value instanceof String) {
                            params.putString(key, (String) value);
                        } else if (value instanceof Integer) {
                            params.putInt(key, (Integer) value);
                        } else if (value instanceof Double) {
                            params.putDouble(key, (Double) value);
                        } else if (value instanceof Long) {
                            params.putLong(key, (Long) value);
                        } else {
                            call.reject("FirebaseAnalytics_logEvent Value for key " + key + " not one of (String, Integer, Double, Long)");
                            return;
                        }
                    }
                } else {
                    call.reject("FirebaseAnalytics_logEvent key 'parameters' does not exist");
                }

                // The Bundle now holds each copied parameter, and the event name goes to Firebase
                // unchanged.
                firebaseAnalytics.logEvent(name, params);
                call.resolve();
            } else {
                call.reject("FirebaseAnalytics_logEvent key 'name' does not exist");
            }
        } catch (Exception e) {
            // Catches anything else thrown in the lambda, such as a JSONException from get or a
            // failure inside Firebase, and rejects with its message.
            call.reject("FirebaseAnalytics_logEvent " + e.getLocalizedMessage(), e);
        }
        });
    }

    @PluginMethod()
    public void setUserId(PluginCall call) {
        this.getBridge().getActivity().runOnUiThread(() -> {
            String userId = call.getString("userId");
        // There is no null check, so a missing userId is forwarded to Firebase as null.
        firebaseAnalytics.setUserId(userId);
        call.resolve();
        });
    }

    @PluginMethod()
    public void appInstanceId(PluginCall call) {
        this.getBridge().getActivity().runOnUiThread(() -> {
            // getAppInstanceId is asynchronous; the call resolves from its success listener with
            // an object holding the appInstanceId key.
            firebaseAnalytics.getAppInstanceId().addOnSuccessListener(appInstanceId ->
                call.resolve(new JSObject().put("appInstanceId", appInstanceId)));
        });
    }

    @PluginMethod()
    public void resetAnalyticsData(PluginCall call) {
        this.getBridge().getActivity().runOnUiThread(() -> {
            // The call resolves right after the reset call returns.
            firebaseAnalytics.resetAnalyticsData();
            call.resolve();
        });
    }
}
