/*
 * Keeps one process-wide registry that maps a resource type and name to an id in a fixed package,
 * caching each answer. initialize must run before getInstance. Calling initialize again replaces
 * the instance and discards its cache.
 */
package ru.yandex.speechkit.gui;

import android.content.res.Resources;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Resolves resource ids by type and name in the given package at runtime and caches them, so no
 * generated R class is needed here.
 */
class ResourceRegistry {
    static final String TAG = "ResourceRegistry";
    private Map<String, Integer> resourceMap;
    private static ResourceRegistry theInstance;
    private Resources resources;
    private String pkgName;

    private ResourceRegistry(Resources resources, String pkgName) {
        this.resources = resources;
        // getIdentifier searches this package, not the caller's own package.
        this.pkgName = pkgName;
        this.resourceMap = new HashMap<String, Integer>();
    }

    static void initialize(Resources resources, String pkgName) {
        theInstance = new ResourceRegistry(resources, pkgName);
    }

    static ResourceRegistry getInstance() {
        // Before initialize, this logs and returns null, so the caller's first lookup fails.
        if (theInstance == null) {
            Log.e(TAG, "ResourceRegistry has not been initialized.");
        }
        return theInstance;
    }

    int getId(String type, String name) {
        // For example, "id" and "bro_common_speech_title" give the key
        // "id.bro_common_speech_title".
        String key = type + "." + name;
        int id;

        if (resourceMap.containsKey(key)) {
            // Every cached value came from getIdentifier, so the Integer is never null when it is
            // unboxed.
            id = resourceMap.get(key);
        } else {
            // getIdentifier returns 0 for an unknown name, and that 0 is cached too, so a missing
            // name is searched only once.
            id = resources.getIdentifier(name, type, pkgName);
            resourceMap.put(key, id);
        }

        return id;
    }
}
