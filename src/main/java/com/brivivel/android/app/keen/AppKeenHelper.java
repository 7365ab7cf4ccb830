/*
 * Analytics helper fixed to the app_usage collection and the app-wide report scope.
 */
package com.brivivel.android.app.keen;

/** Reports the app's installs and sessions. */
public class AppKeenHelper extends BaseKeenHelper {
    public static final String COLLECTION = "app_usage";

    public AppKeenHelper() {
        super(COLLECTION);
    }

    @Override
    protected String getReportScope() {
        return SCOPE_APP;
    }
}
