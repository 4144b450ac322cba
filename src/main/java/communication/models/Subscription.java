/*
 * A subscription record that can cross Android components as a Parcel. Its five strings, any of
 * which may be null, are written and read back one by one.
 */
package communication.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A person's subscription to a product. subscription_type "FREE" means the trial content.
 */
public class Subscription implements Parcelable {
    public String id, lms_id, product_type, product_id, subscription_type;

    public Subscription(String id, String lms_id, String product_type, String product_id, String subscription_type) {
        this.id = id;
        this.lms_id = lms_id;
        this.product_type = product_type;
        this.product_id = product_id;
        this.subscription_type = subscription_type;
    }

    /**
     * Must read the fields in the order writeToParcel writes them, since a Parcel has no field
     * names. Swapping two lines would silently exchange their values.
     */
    protected Subscription(Parcel in) {
        id = in.readString();
        lms_id = in.readString();
        product_type = in.readString();
        product_id = in.readString();
        subscription_type = in.readString();
    }

    /**
     * Lets Android rebuild Subscription objects and arrays of them from a Parcel.
     */
    public static final Creator<Subscription> CREATOR = new Creator<Subscription>() {
        @Override
        public Subscription createFromParcel(Parcel in) {
            return new Subscription(in);
        }

        @Override
        public Subscription[] newArray(int size) {
            return new Subscription[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero, since the parcel holds only strings.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(lms_id);
        parcel.writeString(product_type);
        parcel.writeString(product_id);
        parcel.writeString(subscription_type);
    }
}
