// Stand-in for Firebase Analytics, which no reachable registry serves: the type alone, as MainActivity only declares a field of it.
package com.google.firebase.analytics;

/**
 * No getInstance or logEvent, unlike Firebase's class.
 */
public final class FirebaseAnalytics {
}
