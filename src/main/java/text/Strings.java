/*
 * Static helpers that join a string with an int or another string, either returning the result or
 * storing it under a key through KeyValueStore, plus a simple null check.
 */
package text;

import store.KeyValueStore;

abstract public class Strings {
    
    public static String concatInt(String str, int n)
    {
        return new StringBuilder(str).append(n).toString();
    }
    
    public static void sendInt(String str, int n, String key)
    {
        KeyValueStore.put(key, new StringBuilder(str).append(n).toString());    }
    
    public static void sendConcat(String str1, String str2, String key) {
        KeyValueStore.put(key, new StringBuilder(str1).append(str2).toString());
    }

    public static boolean isNotNull(Object o) {
        return o != null;
    }
}
