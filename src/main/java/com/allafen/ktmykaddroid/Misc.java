package com.allafen.ktmykaddroid;

/**
 * <b>Miscellaneous methods</b>
 */
public class Misc {

    /**
     * Retrieve the value for <code>key</code>.
     *
     * @param key
     *      The key to look up.
     */
    public static String getKey (String key) {
        // Passes an empty string as the value.
        return getKey(key, "");
    }

    /**
     * Retrieve the value for <code>key</code> as <code>String</code>.
     *
     * @param key
     *      The key to look up.
     *
     * @param value
     *      Additional value passed along with the key.
     */
    public static String getKey (String key, String value) {
        // Calls toString() on the Object overload's result, so a null result there would throw
        // NullPointerException.
        return getKey(key, false, value).toString();
    }

    /**
     * Retrieve the value for <code>key</code>.
     *
     * @param key
     *      The key to look up.
     *
     * @param mergeMyKad_and_SOC
     *      Not used.
     *
     * @param value
     *      Additional value passed along with the key.
     */
    public static Object getKey (String key, boolean mergeMyKad_and_SOC, String value) {
        // mergeMyKad_and_SOC is not passed on, so true and false give the same call.
        return com.allafen.ktmykaddroid.internal.Misc.getKey(key, value);
    }
}
