/*
 * Carries a sign-in's email and password as public fields, filled by the constructor.
 */
package unnamed;

/**
 * Body of a sign-in.
 */
public class LoginRequest {
    public String email;
    public String password;

    public LoginRequest(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
