/*
 * Plugs the banking app's pieces into ModelProvider: createConfig returns a new BankingKeyPlatform
 * and ignores the Resources passed in, and createActivationModel builds a BankingSessionHandler
 * from the given factory and user id.
 */
package com.ib.banking.ibkey;

import android.content.res.Resources;

import com.ib.ibkey.CheckScanAccount;
import com.ib.ibkey.action.ActivationModel;
import com.ib.ibkey.action.ModelProvider;

public class BankingFactory extends ModelProvider {


    public BankingFactory(Resources resources) {
        super(resources);
    }

    @Override
    protected CheckScanAccount createConfig(Resources resources) {
        return new BankingKeyPlatform();
    }

    @Override
    protected ActivationModel createActivationModel(ModelProvider factory, String userId) {
        return new BankingSessionHandler(factory, userId);
    }
}
