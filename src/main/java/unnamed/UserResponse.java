package unnamed;

/**
 * Body of GET user and of a username update.
 */
public class UserResponse {
    public User user;
}
