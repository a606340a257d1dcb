package com.google.android.play.core.review;

/**
 * Stand-in for the Play in-app review's flow token (an app-store service that can't run here).
 */
public final class ReviewInfo {
    ReviewInfo() {
    }
}
