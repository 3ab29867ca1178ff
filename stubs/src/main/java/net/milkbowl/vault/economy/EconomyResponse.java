// Stand-in for Vault 1.7's net.milkbowl.vault.economy.EconomyResponse.
package net.milkbowl.vault.economy;

/** The outcome of an economy transaction. */
public class EconomyResponse {

    /** Whether the transaction went through. */
    public enum ResponseType {
        SUCCESS(1), FAILURE(2), NOT_IMPLEMENTED(3);

        private final int id;

        ResponseType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    public final double amount;
    public final double balance;
    public final ResponseType type;
    public final String errorMessage;

    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
