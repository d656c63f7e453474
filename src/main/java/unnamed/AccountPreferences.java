package unnamed;

/**
 * An account's commerce preferences as the gateway keeps them: the currency prices are shown in
 * and the country goods are delivered to. Either is null while the account has not set it.
 */
public class AccountPreferences {
    private final String accountId;
    private final String currency;
    private final String deliverTo;

    public AccountPreferences(String accountId, String currency, String deliverTo) {
        this.accountId = accountId;
        this.currency = currency;
        this.deliverTo = deliverTo;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDeliverTo() {
        return deliverTo;
    }

    /** Configured once both the currency and the deliver-to country are set. */
    public boolean isConfigured() {
        return currency != null && deliverTo != null;
    }
}
