/*
 * Shared helpers for the models. getHashedUuid reads the activation state from the registered
 * platform, toLibraryListener adapts the library's result callback, and ActionResult collects one
 * action's output for the page in a JSONObject, attaching a KeyAction to each error.
 */
package com.ib.ibkey.action;

import AlvoVik.ErrorCode;
import AlvoVik.IbKeyContext;
import AlvoVik.Platform;

import com.ib.ibkey.KeyAction;
import com.ib.ibkey.action.listener.ResultListener;
import com.ib.platform.PlatformAccessor;
import com.ib.platform.PlatformRegistry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the IB Key models; ActionResult is the outcome of one action.
 */
public abstract class IbKeyModel {

    /**
     * The hashed IB Key UUID once IB Key is activated, else null (also when no accessor is
     * registered).
     */
    public static String getHashedUuid() {
        final PlatformAccessor accessor = PlatformRegistry.getAccessor();
        final Platform platform = (accessor != null) ? accessor.getAccessor() : null;
        // Activation is checked first, so a device that is not activated never gets a UUID created
        // here.
        if (platform == null || !IbKeyContext.isAppActivatedLite(false, platform)) {
            return null;
        }
        return IbKeyContext.getOrCreateHashedUuid(platform);
    }

    /**
     * Turns the library's result callback into one ActionResult: {"result":true}, or the error.
     */
    public static AlvoVik.ResultListener toLibraryListener(final ResultListener listener) {
        return new AlvoVik.ResultListener() {
            @Override
            public void onResult(boolean success) {
                // A false result without an error code becomes ErrorCode.ERROR, so the listener
                // always gets either result:true or an error.
                listener.onResult(success ? new ActionResult().put("result", true) : new ActionResult(ErrorCode.ERROR));
            }

            @Override
            public void onResponse(ErrorCode error) {
                listener.onResult(new ActionResult(error));
            }
        };
    }

    /**
     * Success (no error) with the fields for the page, or a library error with the app's
     * KeyAction for it.
     */
    public static class ActionResult {

        private final ErrorCode error;
        private final KeyAction keyAction;
        private final JSONObject json = new JSONObject();

        public ActionResult() {
            this(null);
        }

        public ActionResult(ErrorCode error) {
            this.error = error;
            final PlatformAccessor accessor = PlatformRegistry.getAccessor();
            // A KeyAction is made only for an error and only when an accessor is registered; a
            // success result always has none.
            this.keyAction = (error != null && accessor != null) ? accessor.createKeyAdapter(error) : null;
        }

        public boolean isSuccess() {
            return error == null;
        }

        public ErrorCode getError() {
            return error;
        }

        public KeyAction getKeyAction() {
            return keyAction;
        }

        public ActionResult put(String key, Object value) {
            try {
                // null is stored as JSONObject.NULL because JSONObject.put with null would remove
                // the key; a JSONException, e.g. for NaN, becomes an unchecked exception whose
                // message is the key.
                json.put(key, (value == null) ? JSONObject.NULL : value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(key, e);
            }
            return this;
        }

        /**
         * The live object is returned, so puts made later on this result show up in it.
         */
        public JSONObject toJson() {
            return json;
        }
    }
}
