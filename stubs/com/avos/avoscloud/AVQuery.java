// Stand-in for the cloud storage SDK's AVQuery: equality conditions on the objects that the
// AVObject stand-in keeps.
package com.avos.avoscloud;

import java.util.HashMap;
import java.util.Map;

public class AVQuery<T extends AVObject> {
    private final String className;
    private final Map<String, Object> conditions = new HashMap<>();

    public AVQuery(String className) {
        this.className = className;
    }

    public AVQuery<T> whereEqualTo(String key, Object value) {
        conditions.put(key, value);
        return this;
    }

    // The first saved object of the class whose fields equal every condition, or null
    @SuppressWarnings("unchecked")
    public T getFirst() throws AVException {
        synchronized (AVObject.SERVER) {
            for (AVObject stored : AVObject.table(className)) {
                if (stored.fields.entrySet().containsAll(conditions.entrySet())) {
                    return (T) stored.fetched();
                }
            }
        }
        return null;
    }
}
