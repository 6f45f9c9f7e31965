/*
 * Picks one browser package the first time getInstance runs, then matches only descriptors with
 * exactly that package. The candidates are the activities that handle a VIEW of a web URL. The
 * choice prefers Chrome, then the default handler, then the first candidate found. The choice is
 * never recomputed for the life of the instance. If no candidate exists, the constructor throws
 * NoAvailableBrowserException and no instance is stored, so a later call tries again.
 */
package com.gardavio.autoroutes.appauth;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.openid.appauth.browser.BrowserDescriptor;
import net.openid.appauth.browser.BrowserMatcher;

/**
 * Matches a single browser package: Chrome when installed, otherwise the
 * device default browser or the first available one.
 */
public final class CapacitorBrowserMatcher implements BrowserMatcher {

  /**
   * Preferred Custom Tab browser package.
   */
  private static final String CUSTOM_TAB_PACKAGE_NAME = "com.android.chrome";

  private String packageToUse;
  private static CapacitorBrowserMatcher instance;

  /**
   * Synchronized on the class, so concurrent first calls build only one instance; the
   * PackageManager passed to later calls is ignored.
   */
  public static synchronized CapacitorBrowserMatcher getInstance(PackageManager pm) throws NoAvailableBrowserException {
    if (instance == null) {
      instance = new CapacitorBrowserMatcher(pm);
    }
    return instance;
  }

  private CapacitorBrowserMatcher(PackageManager pm) throws NoAvailableBrowserException {
    List<String> availableBrowsers = getAvailableBrowsers(pm);
    // Throwing here leaves instance null.
    if (availableBrowsers.size() == 0) {
      throw new NoAvailableBrowserException("CapacitorBrowserMatcher found no available browser to launch authentication intent.");
    }

    if (availableBrowsers.contains(CUSTOM_TAB_PACKAGE_NAME)) {
      packageToUse = CUSTOM_TAB_PACKAGE_NAME;
    } else {
      // Default to device default browser or the first available
      String defaultBrowser = getDefaultBrowser(pm);

      if (defaultBrowser != null) {
        packageToUse = defaultBrowser;
      } else {
        packageToUse = availableBrowsers.get(0);
      }
    }
  }

  @Nullable
  private String getDefaultBrowser(PackageManager pm) {
    Intent activityIntent = new Intent(Intent.ACTION_VIEW);
    activityIntent.setData(Uri.parse("https://www.google.com"));

    // Returns the first resolved activity with a non-null package name, or null if there is none.
    int flags = PackageManager.MATCH_DEFAULT_ONLY;
    List<ResolveInfo> resolvedActivityList = pm.queryIntentActivities(activityIntent, flags);

    for (ResolveInfo info : resolvedActivityList) {

      if (info == null || info.activityInfo == null || info.activityInfo.packageName == null) {
        continue;
      }

      return info.activityInfo.packageName;
    }

    return null;
  }

  @NonNull
  private List<String> getAvailableBrowsers(PackageManager pm) {
    List<String> packageNames = new ArrayList<>();

    Intent activityIntent = new Intent(Intent.ACTION_VIEW);
    activityIntent.setData(Uri.parse("http://www.google.com"));

    // On API 23 and later, MATCH_ALL lists every handler, not just those marked as defaults.
    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ? PackageManager.MATCH_ALL
            : PackageManager.MATCH_DEFAULT_ONLY;

    List<ResolveInfo> resolvedActivityList = pm.queryIntentActivities(activityIntent, flags);
    for (ResolveInfo info : resolvedActivityList) {
      if (info == null || info.activityInfo == null || info.activityInfo.packageName == null) {
        continue;
      }

      String packageName = info.activityInfo.packageName;
      packageNames.add(packageName);
    }

    return packageNames;
  }

  @Override
  public boolean matches(@NonNull BrowserDescriptor descriptor) {
    // This is an exact string comparison: if the chosen package is not among the browsers AppAuth
    // offers, nothing matches.
    return descriptor.packageName.equals(packageToUse);
  }
}
