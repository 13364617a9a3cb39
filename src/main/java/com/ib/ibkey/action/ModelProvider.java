package com.ib.ibkey.action;

import android.content.res.Resources;

import com.ib.ibkey.CheckScanAccount;

/**
 * Makes the IB Key models; the app's subclass supplies the configuration and the activation model.
 */
public abstract class ModelProvider {

    private final Resources resources;
    private final CheckScanAccount config;

    protected ModelProvider(Resources resources) {
        this.resources = resources;
        this.config = createConfig(resources);
    }

    protected abstract CheckScanAccount createConfig(Resources resources);

    protected abstract ActivationModel createActivationModel(ModelProvider factory, String userId);

    /**
     * Wipes the IB Key activation data.
     */
    public static void reset() {
        throw new UnsupportedOperationException(); // [F]
    }
}
