/*
 * Gathers device, package, storage, locale and advertising identifier facts. The constructor
 * stores the activity in a static field that every static storage helper also reads, so those
 * helpers need an instance to have been constructed first. It then calls update, which starts the
 * advertising lookup and the app set lookup. Advertising data come from one of three sources
 * chosen by manufacturer: a vendor client reached by reflection, secure settings, or Google Play
 * services on a background thread. All three write the same volatile fields that the getters read,
 * and a device identifier falls back to a random value persisted in shared preferences.
 */
package dk.jaltator;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class SystemInfo {

    private static final String TAG = "dk.jaltator.SystemInfo";
    private static final String TACTILE_SHARED_PREFS = "tactileSharedPrefs";
    private static final String GENERATED_DEVICE_ID = "generatedDeviceId";
    private static final String DEVICE_ID_FAILED_LABEL = "deviceIdFailed";
    private static final String HUAWEI_ADVERTISING_ID_CLIENT = "com.huawei.hms.ads.identifier.AdvertisingIdClient";

    /**
     * Static, so the most recently constructed instance decides the activity used by every
     * instance and every static helper.
     */
    private static Activity activity;

    // Volatile: the Google lookup writes these on a background thread.
    private volatile String advertisingIdType;
    private volatile String advertisingId;
    private volatile boolean isAdTrackingEnabled;
    /**
     * Gate for update: once any source sets this true, later update calls skip the advertising
     * lookup.
     */
    private volatile boolean isAdvertisingInfoAvailable = false;
    private AppSetId appSetId;

    public SystemInfo(Activity activity) {
        appSetId = new AppSetId(activity);
        // Must be assigned before update, because updateAdvertisingInfo and the helpers it reaches
        // read this static field.
        SystemInfo.activity = activity;
        update();
    }

    /**
     * Returns null instead of throwing when the class is absent, which isHuawei uses as an
     * availability probe.
     */
    private static Class getClassForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Both the manufacturer string and the presence of the client class must hold; a matching
     * device without that class falls through to the Google path in updateAdvertisingInfo.
     */
    private static boolean isHuawei() {
        return
                Build.MANUFACTURER.equalsIgnoreCase("huawei") &&
                        getClassForName(HUAWEI_ADVERTISING_ID_CLIENT) != null;
    }

    public static boolean isAppInstalledOnExternalStorage(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // Tests the external-storage install flag bit; a nonzero result means the package is
        // installed on external storage.
        return (applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
    }

    public static boolean externalStorageAvailable() {


        // Index 0 is the primary app-specific directory and later indexes are secondary volumes;
        // an entry is null when its volume is not currently available.
        File[] externalStorageDirs = ContextCompat.getExternalFilesDirs(activity, null);

        // A single entry means there is no secondary volume, so this returns false before index 1
        // is touched.
        if (externalStorageDirs.length <= 1) {
            return false;
        }

        boolean anyNulls = externalStorageDirs[0] == null || externalStorageDirs[1] == null;
        Log.d(TAG, "externalMemoryAvailable: externalCount - " + externalStorageDirs.length + ", anyNulls - " + anyNulls);

        return externalStorageDirs.length > 1 && !anyNulls;
    }

    private static StatFs getStorageStats(File path) {
        if (path == null) {
            return null;
        }

        // Only a path equal to the primary external storage root is checked against
        // externalStorageAvailable; other paths go straight to StatFs.
        boolean isExternal = Environment.getExternalStorageDirectory().equals(path);

        if (isExternal && !externalStorageAvailable()) {
            return null;
        }

        Log.d(TAG, "getStorageSize: path = " + path + ", isExternal = " + isExternal);
        StatFs stat = null;
        // StatFs throws IllegalArgumentException for a path it cannot stat; that case returns
        // null, which the size helpers turn into -1.
        try {
            stat = new StatFs(path.getPath());
        }
        catch (IllegalArgumentException e) {
        }
        return stat;
    }

    private static long getAvailableStorage(StatFs stat) {
        if (stat == null) {
            // -1 marks a missing or unreadable volume for every size getter built on this helper.
            return -1;
        }

        // Block size times available blocks, computed in 64 bits: 4096-byte blocks with 1000 free
        // blocks give 4096000 bytes.
        long bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();

        Log.d(TAG, "getAvailableStorage: availableStorage = " + bytesAvailable);

        return bytesAvailable;
    }

    private static long getTotalStorage(StatFs stat) {
        if (stat == null) {
            return -1;
        }

        // Same formula as the available figure but with the full block count.
        long totalBytes = stat.getBlockSizeLong() * stat.getBlockCountLong();

        Log.d(TAG, "getTotalStorage: totalStorage = " + totalBytes);

        return totalBytes;
    }

    public static long getAvailableExternalStorageSize() {
        // The availability check guarantees that index 1 exists and is non-null before it is read
        // below.
        if (!externalStorageAvailable()) {
            return -1;
        }

        File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(activity, null);

        return getAvailableStorage( getStorageStats(externalFilesDirs[1]) );
    }

    public static long getAvailableInternalStorageSize() {
        // Reads index 0 without an availability check; a null entry still gives -1 through
        // getStorageStats.
        File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(activity, null);

        return getAvailableStorage( getStorageStats(externalFilesDirs[0]) );
    }

    public static long getTotalExternalStorageSize() {
        if (!externalStorageAvailable()) {
            return -1;
        }

        File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(activity, null);

        return getTotalStorage( getStorageStats(externalFilesDirs[1]) );
    }

    public static long getTotalInternalStorageSize() {
        File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(activity, null);

        return getTotalStorage( getStorageStats(externalFilesDirs[0]) );
    }


    /**
     * Measures free space where the app is installed: the secondary volume when the install flag
     * is set and index 1 is present, otherwise the internal files directory.
     */
    public static long getAvailableStorage() {
        boolean installedOnExternalStorage = isAppInstalledOnExternalStorage(activity);

        if(installedOnExternalStorage) {
            File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(activity, null);

            if (externalFilesDirs != null && externalFilesDirs.length > 1) {
                File externalFile = externalFilesDirs[1];
                if (externalFile != null) {
                    return getAvailableStorage(externalFile);
                }
            }
        }
        return getAvailableStorage(activity.getFilesDir());
    }

    /**
     * Unlike the StatFs overload, this one has no null check and lets StatFs exceptions reach the
     * caller.
     */
    private static long getAvailableStorage(File path) {
        StatFs statFs = new StatFs(path.getPath());
        long blockSize = statFs.getBlockSizeLong();
        long availableBlocks = statFs.getAvailableBlocksLong();

        return blockSize * availableBlocks;
    }
    
    public static String getStandardizedTimeZoneId() {
        // Uses the JVM default zone, so any TimeZone.setDefault call made in this process changes
        // the result.
        TimeZone currentTimeZone = TimeZone.getDefault();
        return currentTimeZone.getID();
    }

    public String getOperatingSystemVersion() {
        Log.d(TAG, "getOperatingSystem");
        return Build.VERSION.RELEASE;
    }

    public String getCurrentLocale() {
        return Locale.getDefault().toString();
    }

    public String getPackageName() {
        Log.d(TAG, "getPackageName");
        return activity.getPackageName();
    }

    public int getPackageVersionCode() {
        Log.d(TAG, "getPackageVersionCode");
        try {
            // Flags of 0 request only basic package info; -1 below signals that the lookup for
            // this package failed.
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "could not find application package " + getPackageName());
            return -1;
        }
    }

    public String getLocaleCountryCode() {
        return Locale.getDefault().getCountry();
    }

    public String getPackageVersionName() {
        Log.d(TAG, "getPackageVersionName");
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "could not find application package " + getPackageName());
            // An empty string stands for a failed package lookup.
            return "";
        }
    }

    public String getSignature() {
        Log.d(TAG, "getSignature");
        // Delegates to PackageSignature, so the result can be null, empty or a comma-separated
        // digest list.
        return PackageSignature.getSignatures(activity.getPackageManager(), activity.getPackageName());
    }

    public String getManufacturer() {
        Log.d(TAG, "getManufacturer");
        return Build.MANUFACTURER;
    }

    public String getModel() {
        Log.d(TAG, "getModel");
        return Build.MODEL;
    }

    public String getDevice() {
        Log.d(TAG, "getDevice");
        return Build.DEVICE;
    }

    public String getAndroidId() {
        // Returns the raw setting with no validation; uniqueGlobalDeviceIdentifier applies
        // isIdValid to the same setting.
        return Settings.Secure.getString(activity.getBaseContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    public boolean getIsAdvertisingInfoAvailable() {
        Log.d(TAG, "getIsAdvertisingInfoAvailable - isAdvertisingInfoAvailable=" + Boolean.toString(isAdvertisingInfoAvailable));

        return isAdvertisingInfoAvailable;
    }

    public boolean getIsAdTrackingEnabled() {
        Log.d(TAG, "getIsAdTrackingEnabled - isAdTrackingEnabled=" + Boolean.toString(isAdTrackingEnabled));
        return isAdTrackingEnabled;
    }

    public String getAdvertisingId() {
        Log.d(TAG, "getAdvertisingId - advertisingId=" + (advertisingId == null ? "null" : advertisingId));

        // Null until a source has completed; on the Google path the value appears later, from the
        // background task.
        return advertisingId;
    }

    public String getAdvertisingIdType() {
        Log.d(TAG, "getAdvertisingIdType - advertisingIdType=" + (advertisingIdType == null ? "null" : advertisingIdType));

        // One of OAID, AMAID or GPAID depending on which source succeeded, or null before any has.
        return advertisingIdType;
    }


    public String getAppSetId() {
        return appSetId.GetValue();
    }

    private void storeGeneratedId(SharedPreferences prefs, String id) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(GENERATED_DEVICE_ID, id);
        // apply makes the value visible in memory at once and writes it to disk asynchronously.
        editor.apply();
    }

    public void update() {
        // Only the advertising lookup is gated; the app set lookup runs on every call.
        if (!isAdvertisingInfoAvailable) updateAdvertisingInfo();
        appSetId.Update();
    }

    private void setHuaweiOAID() {
        try {
            // All reflective steps share one try block, so a missing method, a failed invoke or a
            // null result ends the lookup silently, and fields already set stay as they are.
            Context context = activity.getBaseContext();
            Class advertisingIdClientClass = getClassForName(HUAWEI_ADVERTISING_ID_CLIENT);

            final Method isAdvertisingIdAvailableMethod
                    = advertisingIdClientClass.getMethod("isAdvertisingIdAvailable", Context.class);
            // Both methods are static, so they are invoked with a null receiver and the context as
            // the single argument.
            final boolean isAvailable = (Boolean) isAdvertisingIdAvailableMethod.invoke(null, context);
            if (isAvailable) {
                final Method getAdvertisingIdInfoMethod = advertisingIdClientClass.getMethod("getAdvertisingIdInfo", Context.class);

                Object info = getAdvertisingIdInfoMethod.invoke(null, context);

                isAdvertisingInfoAvailable = true;
                advertisingId = (String) info.getClass().getDeclaredMethod("getId").invoke(info);
                Boolean limitAdTrackingEnabled = (Boolean) info.getClass()
                        .getDeclaredMethod("isLimitAdTrackingEnabled")
                        .invoke(info);
                // The vendor reports a limit flag, so tracking enabled is its negation; a null
                // Boolean throws while unboxing and is caught above.
                isAdTrackingEnabled = !limitAdTrackingEnabled;
                advertisingIdType = "OAID";
            }
        } catch (Exception e) {
        }
    }

    public String uniqueGlobalDeviceIdentifier() {
        String userId = Settings.Secure.getString(activity.getBaseContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        // ANDROID_ID is used when it passes isIdValid; otherwise the stored or newly generated
        // random ID is returned.
        return isIdValid(userId) ? userId : getStoredId();
    }

    private String generateUniqueUserId() {
        // A random 64-bit value in hex without leading zeros, for example 255 gives ff and -1
        // gives sixteen f characters; only the value 0 fails isIdValid and is replaced by the
        // failure label.
        String userId = Long.toHexString(new SecureRandom().nextLong());
        return isIdValid(userId) ? userId : DEVICE_ID_FAILED_LABEL;
    }

    private String getStoredId() {
        SharedPreferences prefs = activity.getBaseContext().getSharedPreferences(TACTILE_SHARED_PREFS, Context.MODE_PRIVATE);
        String tactileUserId = prefs.getString(GENERATED_DEVICE_ID, null);
        // A stored failure label counts as absent, so each call tries and stores a new random ID
        // until one passes.
        if (tactileUserId == null || tactileUserId.equals(DEVICE_ID_FAILED_LABEL)) {
            tactileUserId = generateUniqueUserId();
            storeGeneratedId(prefs, tactileUserId);
        }
        return tactileUserId;
    }

    /**
     * Rejects null, blank, all-'0' values and any value containing a newline or '='; "abc\n" trims
     * to abc but still fails, because the newline test runs on the untrimmed string.
     */
    private boolean isIdValid(String id) {
        if (id == null) {
            return false;
        }
        String trimmedId = id.trim();
        if (trimmedId.length() == 0) {
            return false;
        }
        if (isAllZeroes(trimmedId)) {
            return false;
        }
        if (id.contains("\n") || id.contains("=")) {
            return false;
        }
        return true;
    }

    /**
     * Would return true for an empty string, but isIdValid only calls it after ruling empty out.
     */
    private boolean isAllZeroes(String id) {
        final int length = id.length();
        for (int i = 0; i < length; i++) {
            if (id.charAt(i) != '0') {
                return false;
            }
        }
        return true;
    }

    public String getTypeAllocationCode() {

        // The telephony call exists only from API 29 (Q); older versions and a null result both
        // give an empty string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

            String tac = telephonyManager.getTypeAllocationCode();

            if (tac == null) {
                return "";
            }

            return tac;
        }

        return "";
    }


    public boolean isPackageInstalled(String packageName) {
        Log.d(TAG, "isPackageInstalled: " + packageName);

        PackageManager packageManager = activity.getPackageManager();
        // A package counts as installed only if it has a launch intent and an activity resolves it
        // with MATCH_DEFAULT_ONLY, so an installed package without a launcher activity reports
        // false.
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        if (intent == null) {
            Log.d(TAG, "isPackageInstalled: Intent not found!");
            return false;
        }
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        Log.d(TAG, "isPackageInstalled: Nr of intent activities: " + activities.size());
        return activities.size() > 0;
    }

    public void updateAdvertisingInfo() {
        Log.d(TAG, "updateAdvertisingInfo");
        // The order decides the source: the vendor client first, then the manufacturer literal
        // below, and Google Play services for every other device.
        if (isHuawei()) {
            setHuaweiOAID();
        } else if (Build.MANUFACTURER.equals("Amazon")) {
            Context context = activity.getBaseContext();
            ContentResolver cr = context.getContentResolver();

            // The default of 2 comes back when the setting is missing, and that case leaves every
            // field unset; 0 means tracking is allowed and any other value means it is limited.
            int limitAdTracking = Settings.Secure.getInt(cr, "limit_ad_tracking", 2);

            if (limitAdTracking != 2) {
                isAdTrackingEnabled = limitAdTracking == 0;
                advertisingId = Settings.Secure.getString(cr, "advertising_id");
                Log.d(TAG, "updateAdvertisingInfo - advertisingId=" + advertisingId + ", isAdTrackingEnabled=" + isAdTrackingEnabled);
                isAdvertisingInfoAvailable = true;
                advertisingIdType = "AMAID";
            }
        } else {
            // Query the Google advertising id on a background thread.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    AdvertisingIdClient.Info adInfo = null;
                    try {
                        // getAdvertisingIdInfo is a blocking call; each caught exception only logs
                        // and leaves adInfo null.
                        adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                    } catch (IOException e) {
                        Log.d(TAG, "IOException=" + e.toString());
                    } catch (IllegalStateException e) {
                        Log.d(TAG, "IllegalStateException=" + e.toString());
                    } catch (GooglePlayServicesNotAvailableException e) {
                        Log.d(TAG, "GooglePlayServicesNotAvailableException=" + e.toString());
                    } catch (GooglePlayServicesRepairableException e) {
                        Log.d(TAG, "GooglePlayServicesRepairableException=" + e.toString());
                    }
                    if (adInfo != null) {
                        // Fields are written only when an ID came back, and the availability flag
                        // is set last, so a reader that sees it true also sees the ID, type and
                        // tracking flag through the volatile ordering.
                        if (adInfo.getId() != null) {
                            advertisingId = adInfo.getId();
                            isAdTrackingEnabled = !adInfo.isLimitAdTrackingEnabled();
                            Log.d(TAG, "updateAdvertisingInfo - advertisingId=" + advertisingId + ", isAdTrackingEnabled=" + isAdTrackingEnabled);
                            advertisingIdType = "GPAID";
                            isAdvertisingInfoAvailable = true;
                        }
                    }
                }
            });
        }
    }
}
