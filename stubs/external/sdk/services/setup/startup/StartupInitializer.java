// Plain stand-in for an outside start-up SDK that isn't served: initialising it does nothing here.
package external.sdk.services.setup.startup;

import android.app.Application;

public class StartupInitializer {
    public static void initialize(Application application) {
    }
}
