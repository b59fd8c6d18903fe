// Stand-in for nopermission's PermissionHelper: checks and requests runtime permissions and gets the answer itself through the activity's result registry (replacement written from its callers here).
package ru.alexbykov.nopermission;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The library needs the activity to forward its permission results to the helper and also accepts
 * fragments, while this one takes only a ComponentActivity.
 */
public class PermissionHelper {

    private final ComponentActivity activity;

    public PermissionHelper(Activity activity) {
        this.activity = (ComponentActivity) activity;
    }

    public Check check(String... permissions) {
        return new Check(permissions);
    }

    public class Check {
        private final String[] permissions;
        private Runnable onSuccess, onDenied, onNeverAskAgain;

        Check(String[] permissions) {
            this.permissions = permissions;
        }

        public Check onSuccess(Runnable r) {
            onSuccess = r;
            return this;
        }

        public Check onDenied(Runnable r) {
            onDenied = r;
            return this;
        }

        public Check onNeverAskAgain(Runnable r) {
            onNeverAskAgain = r;
            return this;
        }

        public void run() {
            List<String> missing = new ArrayList<>();
            for (String p : permissions) {
                if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(p);
                }
            }
            if (missing.isEmpty()) {
                onSuccess.run();
                return;
            }
            // One key per helper use: a new request replaces the callback of the previous one.
            activity.getActivityResultRegistry()
                    .register("nopermission", new ActivityResultContracts.RequestMultiplePermissions(), this::onResult)
                    .launch(missing.toArray(new String[0]));
        }

        private void onResult(Map<String, Boolean> result) {
            // An empty map, which RequestMultiplePermissions gives for a cancelled request, counts
            // as denied.
            boolean denied = result.isEmpty(), neverAsk = false;
            for (Map.Entry<String, Boolean> e : result.entrySet()) {
                if (!Boolean.TRUE.equals(e.getValue())) {
                    denied = true;
                    neverAsk |= !ActivityCompat.shouldShowRequestPermissionRationale(activity, e.getKey());
                }
            }
            (!denied ? onSuccess : neverAsk ? onNeverAskAgain : onDenied).run();
        }
    }
}
