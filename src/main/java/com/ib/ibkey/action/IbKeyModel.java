package com.ib.ibkey.action;

import AlvoVik.IbKeyContext;
import AlvoVik.Platform;

import com.ib.platform.PlatformAccessor;
import com.ib.platform.PlatformRegistry;

/**
 * Base of the IB Key models; ActionResult is the outcome of one action.
 */
public abstract class IbKeyModel {

    /**
     * The hashed IB Key UUID once IB Key is activated, else null (also when no accessor is
     * registered).
     */
    public static String getEndpointUrl() {
        final PlatformAccessor accessor = PlatformRegistry.getAccessor();
        final Platform platform = (accessor != null) ? accessor.getAccessor() : null;
        if (platform == null || !IbKeyContext.isAppActivatedLite2(false, platform)) {
            return null;
        }
        return IbKeyContext.getOrCreateHashedUuid(platform);
    }

    public static class ActionResult {
    }
}
