// Stand-in for a player's bank account (Pixelmon): holds the balance.
package com.pixelmonmod.pixelmon.api.economy;

import java.math.BigDecimal;

public final class BankAccount {
    private final BigDecimal balance;

    public BankAccount(BigDecimal balance) {
        this.balance = balance;
    }

    public BigDecimal getBalance() {
        return balance;
    }
}
