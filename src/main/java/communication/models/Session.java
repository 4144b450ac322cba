/*
 * Login session state, which CUser keeps in SessionStore and saves to the database as Gson JSON.
 */
package communication.models;

public class Session {
    public String sessionKey;
    public String refreshToken;
    public User user;
}
