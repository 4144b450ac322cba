/*
 * A shop category that Android can pass between components as a Parcel. writeToParcel and the
 * Parcel constructor must keep the same field order.
 */
package communication.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A shop category. products is filled by the shop after the category's products are fetched, and
 * travels with the category in the parcel.
 */
public class Category implements Parcelable {
    public String id, label, icon_url;
    public ArrayList<Product> products;

    public Category(String id, String label, String icon_url) {
        this.id = id;
        this.label = label;
        this.icon_url = icon_url;
    }

    protected Category(Parcel in) {
        id = in.readString();
        label = in.readString();
        icon_url = in.readString();
        // products may be null. writeTypedList writes a null list as a length of -1, and
        // createTypedArrayList turns that back into null.
        products = in.createTypedArrayList(Product.CREATOR);
    }

    /**
     * Lets Android rebuild categories, including those inside other parcelled lists.
     */
    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero, since no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(label);
        parcel.writeString(icon_url);
        parcel.writeTypedList(products);
    }
}
