/*
 * Keeps the app set identifier from Google Play services in memory, and it stays empty until the
 * first lookup succeeds. Update starts an asynchronous query whose success listener replaces the
 * stored string. GetValue called right after Update can therefore still return the old or empty
 * value.
 */
package dk.jaltator;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class AppSetId {
    private static final String TAG = "AppSetId";
    private String appSetId = "";
    private Activity activity;

    public AppSetId(Activity activity) {
        this.activity = activity;
    }

    public String GetValue() {
        Log.d(TAG, "App Set Id GetValue: " + appSetId);
        return appSetId;
    }

    public void Update() {
        Log.d(TAG, "Retrieving App Set Id");

        AppSetIdClient client = AppSet.getClient(activity.getApplicationContext());
        Task<AppSetIdInfo> task = client.getAppSetIdInfo();

        task.addOnSuccessListener(new OnSuccessListener<AppSetIdInfo>() {
            @Override
            public void onSuccess(AppSetIdInfo appSetIdInfo) {
                // Only a success listener is registered, so a failed query leaves the previous
                // value untouched.
                appSetId = appSetIdInfo.getId();
                Log.d(TAG, "App Set Id is: " + appSetId);
            }
        });
    }
}
