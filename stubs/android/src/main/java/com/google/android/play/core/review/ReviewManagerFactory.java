package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for the Play in-app review (an app-store service that can't run here). It answers as the
 * store does when it has no review to show: the request gives a flow token, and launching the flow
 * completes at once without showing anything.
 */
public final class ReviewManagerFactory {
    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                return Tasks.forResult(new ReviewInfo());
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                return Tasks.forResult(null);
            }
        };
    }
}
