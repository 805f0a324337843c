// Stand-in for the cloud storage SDK's AVObject and its server: saved objects are kept in this
// process's memory, by class name.
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AVObject {
    static final Map<String, List<AVObject>> SERVER = new HashMap<>();

    private final String className;
    final Map<String, Object> fields = new HashMap<>();
    private AVObject stored;

    public AVObject(String className) {
        this.className = className;
    }

    public void put(String key, Object value) {
        fields.put(key, value);
    }

    public String getString(String key) {
        return (String) fields.get(key);
    }

    public AVFile getAVFile(String key) {
        return (AVFile) fields.get(key);
    }

    /**
     * Never fails here, whereas the SDK's save is a network call that can throw AVException.
     */
    public void save() throws AVException {
        synchronized (SERVER) {
            if (stored == null) {
                stored = new AVObject(className);
                table(className).add(stored);
            }
            stored.fields.putAll(fields);
        }
    }

    public void delete() throws AVException {
        synchronized (SERVER) {
            if (stored == null || !table(className).remove(stored)) {
                throw new AVException(101, "Object not found.");
            }
            stored = null;
        }
    }

    // A copy of a stored object, that saves into it
    AVObject fetched() {
        AVObject copy = new AVObject(className);
        copy.fields.putAll(fields);
        copy.stored = this;
        return copy;
    }

    static List<AVObject> table(String className) {
        if (!SERVER.containsKey(className)) {
            SERVER.put(className, new ArrayList<AVObject>());
        }
        return SERVER.get(className);
    }
}
