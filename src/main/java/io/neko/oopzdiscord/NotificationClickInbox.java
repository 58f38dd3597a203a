package io.neko.oopzdiscord;

import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * Message notifications posted with a click target, and the clicks on them not yet taken by the
 * page. Callers synchronize on the inbox.
 */
public final class NotificationClickInbox {
    public final LinkedHashMap<String, Posted> posted = new LinkedHashMap<>();
    public final LinkedHashMap<String, String> idsByTag = new LinkedHashMap<>();
    public final LinkedHashMap<String, Click> clicks = new LinkedHashMap<>();

    public static final class Posted {
        public final String tag;
        public final String target;

        public Posted(String tag, String target) {
            this.tag = tag;
            this.target = target;
        }
    }

    public static final class Click {
        public final String id;
        public final String target;

        public Click(String id, String target) {
            this.id = id;
            this.target = target;
        }
    }

    public final String newId() {
        return UUID.randomUUID().toString();
    }
}
