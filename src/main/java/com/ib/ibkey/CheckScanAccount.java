package com.ib.ibkey;

/**
 * Configuration made once by ModelProvider.createConfig. It declares no members: the app's
 * BankingKeyPlatform needs none.
 */
public interface CheckScanAccount {
}
