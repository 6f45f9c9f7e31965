/*
 * Replaces ReviewManagerFactory.create wherever it is registered as a shadow, as AppRunner's
 * @Config does, so every call gets a new FakeReviewManager for the caller's context.
 */
package com.gardavio.autoroutes.ulys;

import android.content.Context;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Hands the app Play Core's own FakeReviewManager, which plays the Play Store's part of the review flow. */
@Implements(ReviewManagerFactory.class)
public class ShadowReviewManagerFactory {
    @Implementation
    public static ReviewManager create(Context context) {
        return new FakeReviewManager(context);
    }
}
