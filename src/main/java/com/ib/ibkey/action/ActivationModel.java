package com.ib.ibkey.action;

import AlvoVik.SecondFactorType;

import android.graphics.Bitmap;

/**
 * The activation flow of one user; createSecondFactor turns a second-factor event of the library
 * into a SecondFactorResult.
 */
public abstract class ActivationModel extends IbKeyModel {

    private final ModelProvider provider;
    private final String userId;

    protected ActivationModel(ModelProvider provider, String userId) {
        this.provider = provider;
        this.userId = userId;
    }

    protected abstract SecondFactorResult createSecondFactor(SecondFactorType type, String username, String login);

    public static class SecondFactorResult extends ActionResult {

        private final SecondFactorType type;
        private final String userId;
        private final Bitmap image;
        private final String text;

        public SecondFactorResult(SecondFactorType type, String userId, Bitmap image, String text) {
            this.type = type;
            this.userId = userId;
            this.image = image;
            this.text = text;
        }
    }

    public static class SendPhoneResult extends ActionResult {
    }
}
