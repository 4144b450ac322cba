/*
 * Pairs a Product with a Subscription so the two can travel together as one Parcelable, for
 * example between Android components. writeToParcel writes product and then subscription, and the
 * Parcel constructor reads them back in that same order, so the two orders must stay matched.
 */
package communication.models;

import android.os.Parcel;
import android.os.Parcelable;

public class SubscriptionObject implements Parcelable {
    public Product product;
    public Subscription subscription;

    public SubscriptionObject(Product product, Subscription subscription) {
        this.product = product;
        this.subscription = subscription;
    }

    protected SubscriptionObject(Parcel in) {
        product = in.readParcelable(Product.class.getClassLoader());
        subscription = in.readParcelable(Subscription.class.getClassLoader());
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel; it hands the
     * Parcel to the protected constructor.
     */
    public static final Creator<SubscriptionObject> CREATOR = new Creator<SubscriptionObject>() {
        @Override
        public SubscriptionObject createFromParcel(Parcel in) {
            return new SubscriptionObject(in);
        }

        @Override
        public SubscriptionObject[] newArray(int size) {
            return new SubscriptionObject[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(product, i);
        parcel.writeParcelable(subscription, i);
    }
}
