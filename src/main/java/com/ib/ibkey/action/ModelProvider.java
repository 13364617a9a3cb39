/*
 * Keeps the app's one ModelProvider, reachable through getInstance once a subclass is constructed,
 * and through it the context and the current activation model. getContext, getActivationModel and
 * clearSession synchronize on the provider, so a running flow and a background reset see the same
 * context and model. reset works on the accessor's background runner and drops the model last.
 */
package com.ib.ibkey.action;

import AlvoVik.Environment;
import AlvoVik.IbKeyContext;
import AlvoVik.Platform;

import android.content.res.Resources;

import com.ib.ibkey.CheckScanAccount;
import com.ib.platform.PlatformAccessor;
import com.ib.platform.PlatformRegistry;
import com.ib.util.StringUtils;

/**
 * Makes the IB Key models; the app's subclass supplies the configuration and the activation model.
 * Keeps the one IbKeyContext that all steps of a flow share, on the registered platform.
 */
public abstract class ModelProvider {

    /**
     * Set by the constructor, so the most recently built provider wins; null until one is built.
     */
    private static ModelProvider instance;

    private IbKeyContext context;
    private Platform contextPlatform;
    private String contextAppId;
    private ActivationModel activationModel;

    protected ModelProvider(Resources resources) {
        // createConfig runs inside this constructor, before the subclass's own fields are
        // initialized, so it can rely only on its argument.
        createConfig(resources);
        instance = this;
    }

    protected abstract CheckScanAccount createConfig(Resources resources);

    protected abstract ActivationModel createActivationModel(ModelProvider factory, String userId);

    public static ModelProvider getInstance() {
        return instance;
    }

    /**
     * The registered platform, or null when no accessor is registered.
     */
    public static Platform getPlatform() {
        final PlatformAccessor accessor = PlatformRegistry.getAccessor();
        return (accessor != null) ? accessor.getAccessor() : null;
    }

    /**
     * The context of the current platform; made again when the platform or its app id changed
     * (IbKeyContext reads the app id only when it is made).
     */
    public synchronized IbKeyContext getContext() {
        final Platform platform = getPlatform();
        final String appId = platform.getAppId();
        // The platform is compared by reference and the app id by value, e.g. the same platform
        // with a changed app id still gets a new context, while an unchanged pair reuses the
        // cached one.
        if (context == null || contextPlatform != platform || !StringUtils.equals(contextAppId, appId)) {
            context = new IbKeyContext(Environment.PROD, platform);
            contextPlatform = platform;
            contextAppId = appId;
        }
        return context;
    }

    /**
     * The activation model of this user, kept while the flow of the same user goes on.
     */
    public synchronized ActivationModel getActivationModel(String userId) {
        // A different user id replaces the model and its state, such as the additionalUser flag;
        // the same id keeps the running flow.
        if (activationModel == null || !StringUtils.equals(activationModel.getUserId(), userId)) {
            activationModel = createActivationModel(this, userId);
        }
        return activationModel;
    }

    public synchronized void clearSession() {
        activationModel = null;
    }

    /**
     * Wipes the IB Key activation data in the background, then gives the app a fresh IB Key store
     * (the next getContext is made on it).
     */
    public static void reset() {
        final PlatformAccessor accessor = PlatformRegistry.getAccessor();
        if (accessor == null) {
            return;
        }
        accessor.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Without a provider, a one-off context is built on the accessor's platform just
                // for the wipe.
                final ModelProvider provider = instance;
                final IbKeyContext ctx = (provider != null) ? provider.getContext() : new IbKeyContext(Environment.PROD, accessor.getAccessor());
                // before resetAll: the retired store refuses removals
                final boolean done = ctx.resetActivationData(IbKeyContext.debugEnabled);
                accessor.logInfo("ModelProvider.reset: activation data wiped=" + done);
                // Wipe, then resetAll, then clearSession: the next getActivationModel therefore
                // builds a new model, which works on the fresh store.
                accessor.resetAll();
                if (provider != null) {
                    provider.clearSession();
                }
            }
        });
    }
}
