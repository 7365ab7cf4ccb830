// Stand-in for the Keen Android SDK's client builder, which no registry serves here: it is the
// Java client's builder (keen-client-api-java), taking the Android context the app hands it.
package io.keen.client.android;

import android.content.Context;

import io.keen.client.java.JavaKeenClientBuilder;

public class AndroidKeenClientBuilder extends JavaKeenClientBuilder {
    /**
     * The context is ignored here; the Keen Android SDK's builder uses it for its Android-specific
     * setup.
     */
    public AndroidKeenClientBuilder(Context context) {
    }
}
