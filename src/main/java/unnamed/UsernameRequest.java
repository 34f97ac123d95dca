package unnamed;

/**
 * Body of a username update.
 */
public class UsernameRequest {
    public String username;

    public UsernameRequest(String username) {
        this.username = username;
    }
}
