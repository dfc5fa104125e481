/*
 * Forwards event logging and user-property updates to a FirebaseAnalytics instance obtained once,
 * from the given Context, when the service is built.
 */
package com.zenlario.risaleinur.service;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsService {

    private FirebaseAnalytics mFirebaseAnalytics;

    public AnalyticsService(Context context) {
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public void logEvent(String eventName, Bundle params){
        mFirebaseAnalytics.logEvent(eventName, params);
    }

    /**
     * Passes the key and value on unchanged as a Firebase user property.
     */
    public void setUserProfile(String userProfileKey, String userProfileValue){
        mFirebaseAnalytics.setUserProperty(userProfileKey, userProfileValue);
    }

}
