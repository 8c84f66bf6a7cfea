package com.igexin.sdk;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the push SDK, which no registry serves and whose push server can't be had here. It
 * keeps on the device what the SDK keeps (started or not, push on or off, tags, aliases, client id)
 * and answers from it; nothing reaches a server, so no message arrives through it.
 */
public class PushManager {

    private static final PushManager INSTANCE = new PushManager();
    private static final String VERSION = "stub-1.0";

    private boolean initialized;
    private boolean pushOn = true;
    private String clientid;
    private Set<String> tags = new HashSet<>();
    private long lastTagTime;
    private final Set<String> aliases = new HashSet<>();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the service; the client id is made at the first start and kept.
     */
    public void initialize(Context context, Class serviceClass) {
        initialized = true;
        if (clientid == null) {
            clientid = UUID.randomUUID().toString().replace("-", "");
        }
    }

    public void stopService(Context context) {
        initialized = false;
    }

    public void turnOnPush(Context context) {
        pushOn = true;
    }

    public void turnOffPush(Context context) {
        pushOn = false;
    }

    public boolean isPushTurnedOn(Context context) {
        return initialized && pushOn;
    }

    /**
     * Replaces the device's tags: 0 on success, else the SDK's error code.
     */
    public int setTag(Context context, Tag[] tags, String sn) {
        if (!initialized) {
            return 20004;
        }
        if (tags == null || tags.length == 0) {
            return 20006;
        }
        if (tags.length > 200) {
            return 20001;
        }
        Set<String> names = new HashSet<>();
        for (Tag tag : tags) {
            if (tag.getName() == null || tag.getName().isEmpty()) {
                return 20006;
            }
            if (!names.add(tag.getName())) {
                return 20003;
            }
        }
        long now = System.currentTimeMillis();
        if (now - lastTagTime < 1000) {
            return 20002;
        }
        lastTagTime = now;
        this.tags = names;
        return 0;
    }

    public boolean setSilentTime(Context context, int beginHour, int duration) {
        return initialized && beginHour >= 0 && beginHour <= 23 && duration >= 0 && duration <= 23;
    }

    public boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
        return initialized && taskid != null && !taskid.isEmpty() && messageid != null && !messageid.isEmpty()
                && actionid >= 90001 && actionid <= 90999;
    }

    public boolean bindAlias(Context context, String alias) {
        if (!initialized || alias == null || alias.isEmpty()) {
            return false;
        }
        aliases.add(alias);
        return true;
    }

    public boolean unBindAlias(Context context, String alias, boolean isSelf) {
        return initialized && aliases.remove(alias);
    }

    public String getClientid(Context context) {
        return initialized ? clientid : null;
    }

    public String getVersion(Context context) {
        return initialized ? VERSION : null;
    }
}
