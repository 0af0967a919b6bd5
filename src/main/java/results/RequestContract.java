/*
 * The contract of a permission request: the answer comes as an Intent that carries the permissions
 * asked for and their grant results, and parseResult reads it back as a map of permission to
 * granted.
 */
package results;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import common.CollectionsUtil;

import java.util.LinkedHashMap;
import java.util.Map;

public final class RequestContract extends CollectionsUtil {
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_GRANT_RESULTS = "grant_results";

    /**
     * The number names the contract; the app only uses 1, a request for several permissions.
     */
    public RequestContract(int kind) {
    }

    public static Intent resultIntent(String[] permissions, int[] grantResults) {
        return new Intent().putExtra(EXTRA_PERMISSIONS, permissions).putExtra(EXTRA_GRANT_RESULTS, grantResults);
    }

    /**
     * A cancelled request, or an answer without data, gives an empty map.
     */
    public final Map<String, Boolean> parseResult(int resultCode, Intent intent) {
        LinkedHashMap<String, Boolean> result = new LinkedHashMap<>();
        if (resultCode != Activity.RESULT_OK || intent == null) {
            return result;
        }
        String[] permissions = intent.getStringArrayExtra(EXTRA_PERMISSIONS);
        int[] grantResults = intent.getIntArrayExtra(EXTRA_GRANT_RESULTS);
        if (permissions == null || grantResults == null) {
            return result;
        }
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            result.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
        return result;
    }
}
