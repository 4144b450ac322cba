package utils.session;

import android.content.Context;

import communication.models.Session;

import utils.db.DatabaseHelper;

/**
 * Keeps the signed-in session in memory. Callers change the cached Session in place and then
 * persist it, so every call hands out the same object; it is loaded from the database once and
 * stays null while no session is stored.
 */
public class SessionStore {
    private static SessionStore instance;

    private Session session;

    public static synchronized SessionStore getInstance() {
        if (instance == null)
            instance = new SessionStore();
        return instance;
    }

    public synchronized Session getSession(Context context) {
        if (session == null)
            session = new DatabaseHelper(context).getSession();
        return session;
    }

    public synchronized void setSession(Session session) {
        this.session = session;
    }
}
