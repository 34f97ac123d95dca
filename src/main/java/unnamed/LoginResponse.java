package unnamed;

/**
 * Answer to a sign-in: the session token for the Authorization header, and the user.
 */
public class LoginResponse {
    public String token;
    public User user;
}
