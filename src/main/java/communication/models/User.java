/*
 * Holds a user's profile fields plus the raw JSON user_object, and derives a few answers from
 * them: whether onboarding is done, whether the user is a guardian, and a display name.
 */
package communication.models;

import com.google.gson.JsonObject;

public class User {
    /**
     * The constructor never sets onboarding_completed; isOnboardingCompleted reads user_object
     * instead.
     */
    public String id, first_name, last_name, middle_name, phone, email,
            date_of_birth, gender, date_created, user_type, onboarding_completed;
    public JsonObject user_object;

    public User(String id, String first_name, String last_name, String middle_name,
                String phone, String email, String date_of_birth, String gender,
                String date_created, JsonObject user_object, String user_type) {
        this.id = id;
        this.first_name = first_name;
        this.last_name = last_name;
        this.middle_name = middle_name;
        this.phone = phone;
        this.email = email;
        this.date_created = date_created;
        this.user_type = user_type;
        this.date_of_birth = date_of_birth;
        this.gender = gender;
        this.user_object = user_object;
    }

    /**
     * True only when extra_params exists and its string value contains the text
     * onboarding_completed. This is a substring test, so any extra_params string that holds those
     * words counts.
     */
    public boolean isOnboardingCompleted() {
        return user_object.has("extra_params") &&
                user_object.get("extra_params").getAsString().contains("onboarding_completed");
    }

    public boolean isParent() {
        return user_type.equals("GUARDIAN");
    }

    public String getFullName() {
        return first_name + " " + last_name;
    }
}
