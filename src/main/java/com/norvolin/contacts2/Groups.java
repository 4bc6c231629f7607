/*
 * Gives out local group ids, keyed by system id when there is one and by title otherwise, under
 * the class lock.
 */
package com.norvolin.contacts2;

import java.util.HashMap;

/**
 * Process-wide registry of local group ids. Groups of different accounts that share a system id,
 * or else a title, share one local id. Ids start at 1 and stay stable while the process lives.
 */
public class Groups {
    private static final HashMap<String, Long> groupIds = new HashMap<String, Long>();

    public static synchronized long getGroupId(String title, String systemId) {
        // A system id and a title never share a key, even when their text is the same.
        final String key = systemId != null ? "s:" + systemId : "t:" + title;
        Long id = groupIds.get(key);
        if (id == null) {
            // Entries are never removed, so size + 1 is always a new id. For example, the first
            // key gets 1 and the next new key gets 2.
            id = (long) (groupIds.size() + 1);
            groupIds.put(key, id);
        }
        return id;
    }
}
