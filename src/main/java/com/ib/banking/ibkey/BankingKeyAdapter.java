/*
 * Adapts an ErrorCode into a KeyAction whose key alias and key value are both the code's message
 * text, and which never asks for a PIN.
 */
package com.ib.banking.ibkey;

import AlvoVik.ErrorCode;

import com.ib.ibkey.KeyAction;

public class BankingKeyAdapter extends KeyAction {

    public BankingKeyAdapter(ErrorCode code) {
        super(code);
    }

    @Override
    protected String getKeyAlias(ErrorCode code) {
        return code.getMessage();
    }

    @Override
    protected String getKeyValue(ErrorCode code) {
        return code.getMessage();
    }

    @Override
    protected boolean requiresPin(ErrorCode code) {
        return false;
    }
}
