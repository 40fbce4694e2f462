/*
 * Builds a Google Play services ActivityTransition from an activity type and transition code
 * through one static helper, with no instances allowed.
 */
package nl.ralbetra.fitnova;

import com.google.android.gms.location.ActivityTransition;

public final class ActivityTransitionFactory {
    private ActivityTransitionFactory() {}

    /**
     * Each call passes both arguments straight to a new builder and returns a new
     * ActivityTransition.
     */
    public static ActivityTransition create(int activityType, int transition) {
        return new ActivityTransition.Builder()
                .setActivityType(activityType)
                .setActivityTransition(transition)
                .build();
    }
}
