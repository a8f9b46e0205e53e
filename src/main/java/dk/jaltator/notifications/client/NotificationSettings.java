package dk.jaltator.notifications.client;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The notification settings that Unity reads: the push authorization code (0 not yet asked, 1
 * granted, 2 denied) and whether each channel is enabled.
 */
public class NotificationSettings {

    private final int pushAuthCode;
    private final Map<String, Boolean> channelsStatus;

    public NotificationSettings(int pushAuthCode, Map<String, Boolean> channelsStatus) {
        this.pushAuthCode = pushAuthCode;
        this.channelsStatus = channelsStatus;
    }

    public String toJson() {
        Map<String, Object> map = new HashMap<>();
        map.put("pushAuthCode", pushAuthCode);
        map.put("channelsStatus", channelsStatus);
        return new JSONObject(map).toString();
    }
}
