/*
 * Exposes Firebase Crashlytics to the web layer of a Capacitor app. load tags reports with an Is
 * Debug custom key of false and logs that setup finished. The four methods that take arguments
 * check them on the calling thread and reject at once when one is missing. Otherwise they post a
 * Runnable to the activity's UI thread that makes the Crashlytics call and resolves. Each wraps
 * this in a try whose catch turns an exception into a rejection carrying its message; it covers
 * reading arguments and posting, not the Runnable's later run. crash instead throws straight away.
 */
package com.dorlera.firebase.crashlytics;

import android.Manifest;
import android.util.Log;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

@CapacitorPlugin(
    name = "FirebaseCrashlyticsPlugin",
    permissions = {
        @Permission(strings = { Manifest.permission.ACCESS_NETWORK_STATE }),
        @Permission(strings = { Manifest.permission.INTERNET }),
        @Permission(strings = { Manifest.permission.WAKE_LOCK }),
    }
)
public class FirebaseCrashlyticsPlugin extends Plugin {

    public void load() {
        super.load();
        Boolean debugMode = false;

        // Tag reports as coming from a non-debug build
        FirebaseCrashlytics
            .getInstance()
            .setCustomKey("Is Debug", debugMode);

        // A verbose log under the tag "Plugin crashlytics" marks the end of setup.
        Log.v("Plugin crashlytics", "Firebase crashlytics initialized");
    }

    @PluginMethod()
    public void addCustomLogMessage(final PluginCall call) {
        try {
            // getString yields null when message is absent or not a string, which selects the
            // rejection below.
            final String message = call.getString("message");
            if (message != null) {
                this.getBridge().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Capture the log and resolve the call promise when success
                        FirebaseCrashlytics.getInstance().log(message);
                        call.resolve();
                    }
                });
            } else {
                call.reject("value 'message' does not exist");
            }
        } catch (Exception exception) {
            call.reject(exception.getLocalizedMessage(), exception);
        }
    }
    @PluginMethod()
    public void setUserIdentifier(PluginCall call) {
        try {
            // Declared final so the anonymous Runnable can capture it.
            final String userId = call.getString("userId");
            if (userId != null) {
                this.getBridge().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Set the user id and resolve the call promise on success
                        FirebaseCrashlytics.getInstance().setUserId(userId);
                        call.resolve();

                    }
                });
            } else {
                call.reject("key 'userId' does not exist");
            }
        } catch (Exception exception) {
            call.reject(exception.getLocalizedMessage(), exception);
        }
    }

    @PluginMethod()
    public void addCustomKey(final PluginCall call) {
        try {
            final String customKey = call.getString("customKey");

            // The value is read as a raw Object so the Runnable can pick the Crashlytics overload
            // by runtime type. get throws a JSONException when value is absent, which the outer
            // catch turns into a rejection with that exception's message.
            final Object value = call.getData().get("value");

            if (customKey == null || value == null) {
                call.reject("key 'customKey' or 'value' does not exist");
            } else {
                this.getBridge().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

                        // Define action to be executed according to value type
                        if (value instanceof String) {
                            crashlytics.setCustomKey(customKey, (String) value);
                            call.resolve();
                        } else if (value instanceof Boolean) {
                            // For example, {customKey: "beta", value: true} lands here and sets
                            // beta to true.
                            crashlytics.setCustomKey(customKey, (Boolean) value);
                            call.resolve();
                        } else if (value instanceof Integer) {
                            crashlytics.setCustomKey(customKey, (Integer) value);
                            call.resolve();
                        } else if (value instanceof Double) {
                            crashlytics.setCustomKey(customKey, (Double) value);
                            call.resolve();
                        } else if (value instanceof Float) {
                            crashlytics.setCustomKey(customKey, (Float) value);
                            call.resolve();
                        } else if (value instanceof Long) {
                            crashlytics.setCustomKey(customKey, (Long) value);
                            call.resolve();
                        } else {
                            // A JSON null arrives as JSONObject.NULL rather than Java null, so it
                            // passes the presence check and is rejected here.
                            call.reject("Value for key " + customKey + " not one of (String, Boolean, Integer, Double, Float, Long)");
                        }
                    }
                });
            }
        } catch (Exception exception) {
            call.reject(exception.getLocalizedMessage(), exception);
        }
    }

    @PluginMethod()
    public void logError(final PluginCall call) {
        try {
            final String value = call.getString("value");
            if (value != null) {
                this.getBridge().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Record the error and resolve the call promise when success
                        FirebaseCrashlytics
                            .getInstance()
                            .recordException(new Throwable(value));
                        call.resolve();
                    }
                });
            } else {
                call.reject("key 'value' does not exist");
            }
        } catch (Exception exception) {
            call.reject(exception.getLocalizedMessage(), exception);
        }
    }

    @PluginMethod()
    public void crash(PluginCall call) {
        // Throws on the thread that dispatched the call and never resolves or rejects it; the
        // message labels it a crash test.
        throw new RuntimeException("Crashlytics capacitor plugin : Crash test");
    }

}
