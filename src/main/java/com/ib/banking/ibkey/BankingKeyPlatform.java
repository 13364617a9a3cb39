/*
 * Implements CheckScanAccount with no members of its own; BankingFactory returns it as the
 * configuration.
 */
package com.ib.banking.ibkey;

import com.ib.ibkey.CheckScanAccount;

public class BankingKeyPlatform implements CheckScanAccount {
}
