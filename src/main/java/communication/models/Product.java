/*
 * Parcelable holder for one product's eleven string fields, so products can be passed between
 * Android components. writeToParcel and the Parcel constructor move the fields in one fixed order,
 * and CREATOR rebuilds instances from that layout. The Type enum lists uppercase product type
 * names separately from the string type field.
 */
package communication.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Product implements Parcelable {
    public String id, name, label, level, type, icon_url, description, short_description, lms_id, lms_trial_id, sub_type;

    public Product(String id, String name, String label, String level, String type, String icon_url, String description, String short_description, String lms_id, String lms_trial_id, String sub_type) {
        this.id = id;
        this.name = name;
        this.label = label;
        this.level = level;
        this.type = type;
        this.icon_url = icon_url;
        this.description = description;
        this.short_description = short_description;
        this.lms_id = lms_id;
        this.lms_trial_id = lms_trial_id;
        this.sub_type = sub_type;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them. Any change must be made in
     * both places, or later fields shift.
     */
    protected Product(Parcel in) {
        id = in.readString();
        name = in.readString();
        label = in.readString();
        level = in.readString();
        type = in.readString();
        icon_url = in.readString();
        description = in.readString();
        short_description = in.readString();
        lms_id = in.readString();
        lms_trial_id = in.readString();
        sub_type = in.readString();
    }

    public static final Creator<Product> CREATOR = new Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    /**
     * Uppercase product type names. Product's type field is a plain String that is not checked
     * against this enum.
     */
    public enum Type {
        ELECTRONIC("ELECTRONIC"),
        ONLINE("ONLINE"),
        CYBER("CYBER"),
        FLEX("FLEX");

        public String type;

        Type(String type) {
            this.type = type;
        }
    }

    @Override
    public int describeContents() {
        // Zero means no file descriptors are stored in the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(name);
        parcel.writeString(label);
        parcel.writeString(level);
        parcel.writeString(type);
        parcel.writeString(icon_url);
        parcel.writeString(description);
        parcel.writeString(short_description);
        parcel.writeString(lms_id);
        parcel.writeString(lms_trial_id);
        parcel.writeString(sub_type);
    }

}
