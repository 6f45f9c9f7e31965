/*
 * Keeps one shared auth state, client secret and user-info string, each cached in an atomic
 * reference and persisted under its own key in a private SharedPreferences store. Getters load a
 * value from the store on first use and install it with compareAndSet, so if two threads race,
 * both return the value that got installed first. Writers commit to the store synchronously under
 * one shared lock, and only then update the cache. A failed commit throws IllegalStateException
 * and leaves the cache as it was. Every replacement of the auth state also clears the stored user
 * info.
 */
package com.gardavio.autoroutes.appauth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

public class AuthStateManager {
  /**
   * The manager is held only weakly: once no caller keeps a reference, it can be collected, and
   * the next getInstance builds a fresh one that reloads everything from the store.
   */
  private static final AtomicReference<WeakReference<AuthStateManager>>
      INSTANCE_REF = new AtomicReference<>(new WeakReference<AuthStateManager>(null));

  private static final String TAG = "AuthStateManager";

  private static final String STORE_NAME = "AuthState";
  private static final String KEY_STATE = "state";
  private static final String KEY_CLIENT_SECRET = "client_secret";
  private static final String KEY_USER_INFO = "user_info";

  private final AtomicReference<AuthState> mCurrentAuthState;
  private final AtomicReference<String> mCurrentClientSecret;
  private final AtomicReference<String> mCurrentUserInfo;
  private final SharedPreferences mPrefs;
  private final ReentrantLock mPrefsLock;

  @AnyThread
  public static AuthStateManager getInstance(@NonNull Context context) {
    AuthStateManager manager = INSTANCE_REF.get().get();
    if (manager == null) {
      // Uses the application context, so the preferences store is not tied to the caller's
      // activity lifetime.
      manager = new AuthStateManager(context.getApplicationContext());
      INSTANCE_REF.set(new WeakReference<>(manager));
    }

    return manager;
  }

  private AuthStateManager(Context context) {
    mPrefs = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    mPrefsLock = new ReentrantLock();
    mCurrentAuthState = new AtomicReference<>();
    mCurrentClientSecret = new AtomicReference<>();
    mCurrentUserInfo = new AtomicReference<>();
  }

  @AnyThread
  @NonNull
  public AuthState getCurrent() {
    if (mCurrentAuthState.get() != null) {
      return mCurrentAuthState.get();
    }

    AuthState state = readState();
    // If another thread installed a state between the check and here, that state is returned
    // instead, so all callers share one AuthState object.
    if (mCurrentAuthState.compareAndSet(null, state)) {
      return state;
    } else {
      return mCurrentAuthState.get();
    }
  }

  @AnyThread
  @Nullable
  public String getClientSecret() {
    if (mCurrentClientSecret.get() != null) {
      return mCurrentClientSecret.get();
    }

    // A missing secret reads as null and leaves the cache null, so each later call reads the store
    // again until a secret is written.
    String secret = readClientSecret();
    if (mCurrentClientSecret.compareAndSet(null, secret)) {
      return secret;
    } else {
      return mCurrentClientSecret.get();
    }
  }

  @AnyThread
  @Nullable
  public String getUserInfo() {
    if (mCurrentUserInfo.get() != null) {
      return mCurrentUserInfo.get();
    }

    String userInfo = readUserInfo();
    if (mCurrentUserInfo.compareAndSet(null, userInfo)) {
      return userInfo;
    } else {
      return mCurrentUserInfo.get();
    }
  }

  @AnyThread
  @NonNull
  public AuthState replace(@NonNull AuthState state) {
    // Persists before caching: if the commit throws, the cached state and user info stay
    // unchanged.
    writeState(state);
    // Stored user info is dropped whenever the auth state is replaced.
    writeUserInfo(null);
    mCurrentAuthState.set(state);
    mCurrentUserInfo.set(null);
    return state;
  }

  @AnyThread
  public void clearClientSecret() {
    writeClientSecret(null);
    mCurrentClientSecret.set(null);
  }

  @AnyThread
  @NonNull
  public AuthState updateAfterAuthorization(@Nullable AuthorizationResponse response,
      @Nullable AuthorizationException ex) {
    AuthState current = getCurrent();
    // update mutates the cached object in place, so earlier holders of getCurrent see the change
    // even before replace persists it.
    current.update(response, ex);
    return replace(current);
  }

  @AnyThread
  @NonNull
  public AuthState updateAfterTokenResponse(@Nullable TokenResponse response,
      @Nullable AuthorizationException ex,
      @Nullable String clientSecret) {

    AuthState current = getCurrent();
    current.update(response, ex);
    // A null clientSecret removes the stored key rather than storing null.
    writeClientSecret(clientSecret);
    mCurrentClientSecret.set(clientSecret);
    writeUserInfo(null);
    mCurrentUserInfo.set(null);
    // replace clears the user info again and persists the already-mutated state.
    return replace(current);
  }

  @AnyThread
  @NonNull
  private AuthState readState() {
    mPrefsLock.lock();
    try {
      String currentState = mPrefs.getString(KEY_STATE, null);
      if (currentState == null) {
        // With nothing stored, a new empty AuthState is returned; getCurrent then caches it
        // without writing it back.
        return new AuthState();
      }

      try {
        return AuthState.jsonDeserialize(currentState);
      } catch (JSONException ex) {
        // Unparseable JSON yields an empty state, but the bad string stays stored until the next
        // writeState.
        Log.w(TAG, "Failed to deserialize stored auth state - discarding");
        return new AuthState();
      }
    } finally {
      mPrefsLock.unlock();
    }
  }

  @AnyThread
  private void writeState(@Nullable AuthState state) {
    mPrefsLock.lock();
    try {
      SharedPreferences.Editor editor = mPrefs.edit();
      if (state == null) {
        editor.remove(KEY_STATE);
      } else {
        editor.putString(KEY_STATE, state.jsonSerializeString());
      }

      // commit writes synchronously and returns false on failure, so callers never continue with
      // an unsaved value.
      if (!editor.commit()) {
        throw new IllegalStateException("Failed to write state to shared prefs");
      }
    } finally {
      mPrefsLock.unlock();
    }
  }

  @AnyThread
  @Nullable
  private String readClientSecret() {
    mPrefsLock.lock();
    try {
      return mPrefs.getString(KEY_CLIENT_SECRET, null);
    } finally {
      mPrefsLock.unlock();
    }
  }

  @AnyThread
  private void writeClientSecret(@Nullable String secret) {
    mPrefsLock.lock();
    try {
      SharedPreferences.Editor editor = mPrefs.edit();
      if (secret == null) {
        editor.remove(KEY_CLIENT_SECRET);
      } else {
        editor.putString(KEY_CLIENT_SECRET, secret);
      }

      if (!editor.commit()) {
        throw new IllegalStateException("Failed to write client secret to shared prefs");
      }
    } finally {
      mPrefsLock.unlock();
    }
  }

  @AnyThread
  @Nullable
  private String readUserInfo() {
    mPrefsLock.lock();
    try {
      return mPrefs.getString(KEY_USER_INFO, null);
    } finally {
      mPrefsLock.unlock();
    }
  }

  @AnyThread
  public void writeUserInfo(@Nullable String userInfo) {
    mPrefsLock.lock();
    try {
      SharedPreferences.Editor editor = mPrefs.edit();
      if (userInfo == null) {
        editor.remove(KEY_USER_INFO);
      } else {
        editor.putString(KEY_USER_INFO, userInfo);
      }

      if (!editor.commit()) {
        throw new IllegalStateException("Failed to write client secret to shared prefs");
      }
      mCurrentUserInfo.set(userInfo);
    } finally {
      mPrefsLock.unlock();
    }
  }
}
