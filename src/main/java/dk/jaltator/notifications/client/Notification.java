/*
 * Holds one push notification parsed from its JSON payload and can write it back as JSON. from
 * copies the id, title and body, folds a top-level imageUrl and deepLinkUrl into the metadata
 * object, tags it with source=remote and flattens it into the data map, where the image accessors
 * look.
 */
package dk.jaltator.notifications.client;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class Notification {

    private static final String TAG = "TactileNotifications";

    private static final String IMAGE_URL_KEY = "imageUrl";
    private static final String DEEPLINK_KEY = "deepLinkUrl";

    private static final String NOTIFICATION_ID_KEY = "notificationId";
    private static final String TITLE_KEY = "title";
    private static final String BODY_KEY = "body";
    private static final String HEADER_KEY = "header";
    private static final String METADATA_KEY = "metadata";
    private static final String DATA_KEY = "data";
    private static final String INSTALL_ID_KEY = "installId";

    public String id;
    public String title;
    public String body;
    public String header;
    public Map<String, Object> data;
    public String installId;

    /**
     * Never throws. If id, title or body is missing, parsing stops at that field and the partly
     * filled object is still returned, with data left null when the failure came before it was
     * set.
     */
    public static Notification from(String json) {
        Notification notification = new Notification();
        try {
            JSONObject jsonObject = new JSONObject(json);
            notification.id = jsonObject.getString(NOTIFICATION_ID_KEY);
            notification.title = jsonObject.getString(TITLE_KEY);
            notification.body = jsonObject.getString(BODY_KEY);
            notification.data = new HashMap<>();

            JSONObject metadata;
            // When metadata is present, this is the payload's own object, so the puts below change
            // it in place. A non-empty top-level imageUrl or deepLinkUrl overrides a metadata
            // entry of the same name, and empty strings are skipped.
            if (jsonObject.has(METADATA_KEY)) {
                metadata = jsonObject.getJSONObject(METADATA_KEY);
            } else {
                metadata = new JSONObject();
            }

            if (jsonObject.has(IMAGE_URL_KEY)) {
                String imageUrl = jsonObject.getString(IMAGE_URL_KEY);
                if (!imageUrl.isEmpty()) {
                    metadata.put(IMAGE_URL_KEY, imageUrl);
                }
            }
            if (jsonObject.has(DEEPLINK_KEY)) {
                String deeplink = jsonObject.getString(DEEPLINK_KEY);
                if (!deeplink.isEmpty()) {
                    metadata.put(DEEPLINK_KEY, deeplink);
                }
            }
            if (jsonObject.has(HEADER_KEY)) {
                String header = jsonObject.getString(HEADER_KEY);
                if (!header.isEmpty()) {
                    notification.header = header;
                }
            }
            // installId is read only from inside metadata, so it also lands in data along with the
            // other metadata keys.
            if (jsonObject.has(METADATA_KEY)) {
                JSONObject metaData = jsonObject.getJSONObject(METADATA_KEY);
                if (metaData.has(INSTALL_ID_KEY)) {
                    notification.installId = metaData.getString(INSTALL_ID_KEY);
                }
            }

            // Set last, so it replaces any source the payload sent. For example, metadata
            // {installId:i1} plus imageUrl x gives data {installId:i1, imageUrl:x, source:remote}.
            metadata.put("source", "remote");
            // Convert metadata JSONObject to Map
            Iterator<String> keys = metadata.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                notification.data.put(key, metadata.get(key));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error deserializing notification: " + e.getMessage());
        }
        return notification;
    }

    /**
     * The null check covers a parse that failed before data was set. Call this before getImageUrl,
     * which reads data directly.
     */
    public boolean containsImageUrl() {
        return data != null && data.containsKey(IMAGE_URL_KEY);
    }

    public String getImageUrl() {
        return (String) data.get(IMAGE_URL_KEY);
    }

    /**
     * data is nested as an object under the data key; returns null if building the JSON fails.
     */
    public String toJson() {
        Map<String, Object> map = new HashMap<>();
        try {
            map.put(NOTIFICATION_ID_KEY, id);
            map.put(TITLE_KEY, title);
            map.put(INSTALL_ID_KEY, installId);
            map.put(BODY_KEY, body);
            map.put(HEADER_KEY, header);
            map.put(DATA_KEY, data);
            return new JSONObject(map).toString();
        } catch (Exception e) {
            Log.e(TAG, "Error serializing notification: " + e.getMessage());
        }
        return null;
    }
}
