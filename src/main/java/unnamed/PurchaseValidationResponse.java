package unnamed;

/**
 * Answer of a purchase validation: valid when the server accepted the purchases and applied the
 * bundle to the signed-in user.
 */
public class PurchaseValidationResponse {
    private boolean valid;

    public boolean isValid() {
        return valid;
    }
}
