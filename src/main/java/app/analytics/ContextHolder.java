/*
 * Keeps only the application context of the given context, for long-lived use.
 */
package app.analytics;

import android.content.Context;

import androidx.annotation.NonNull;

public class ContextHolder {

    public final Context context;

    public ContextHolder(@NonNull Context context) {
        this.context = context.getApplicationContext();
    }
}
