package com.ib.banking.ibkey;

import AlvoVik.SecondFactorType;

import com.ib.ibkey.action.ActivationModel;
import com.ib.ibkey.action.ModelProvider;

public class BankingSessionHandler extends ActivationModel {

    public BankingSessionHandler(ModelProvider provider, String userId) {
        super(provider, userId);
    }

    @Override
    protected SecondFactorResult createSecondFactor(SecondFactorType type, String username, String challenge) {
        // Always passes null as the third argument; type, username and challenge are forwarded
        // unchanged.
        return new SecondFactorResult(type, username, null, challenge);
    }
}
