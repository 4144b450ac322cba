/*
 * Shows one page of the login pager: a background image, a header and a text. The page data come
 * as a LoginPage parcelable under the "page" argument and are read in onCreate. onCreateView then
 * loads the image with Picasso and fills the two text views.
 */
package fragments;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import application.oneonone.R;

import com.squareup.picasso.Picasso;

public class PageFragment extends Fragment {
    private PageFragment.LoginPage page;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with arguments holding "page". Without them, page is null
        // and onCreateView fails when it reads page.image.
        page = getArguments().getParcelable("page");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.item_login_pager, container, false);

        ImageView imageView = (ImageView) rootView.findViewById(R.id.pager_background);

        // image is an int, so Picasso loads it as a drawable resource id.
        Picasso.with(getContext()).load(page.image).into(imageView);

        TextView header = (TextView) rootView.findViewById(R.id.page_header);
        TextView text = (TextView) rootView.findViewById(R.id.page_text);

        header.setText(page.header);
        text.setText(page.text);

        return rootView;
    }

    public static class LoginPage implements Parcelable {
        int image;
        String header;
        String text;
        /**
         * color is written and read with the parcel, but nothing in this file reads it.
         */
        int color;

        /**
         * getParcelable needs this CREATOR to rebuild a LoginPage from the argument bundle.
         * newArray only allocates an empty array of the given size.
         */
        public static final Parcelable.Creator<LoginPage> CREATOR = new Parcelable.Creator<LoginPage>() {
            public LoginPage createFromParcel(Parcel in) {
                return new LoginPage(in);
            }

            public LoginPage[] newArray(int size) {
                return new LoginPage[size];
            }
        };

        public LoginPage(int image, String header, String text, int color) {
            this.image = image;
            this.header = header;
            this.text = text;
            this.color = color;
        }

        /**
         * Zero means the parcel holds no file descriptors.
         */
        public int describeContents() {
            return 0;
        }

        // Same field order as the Parcel constructor reads them
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(image);
            out.writeString(header);
            out.writeString(text);
            out.writeInt(color);
        }

        /**
         * Must read image, header, text, color in exactly the order writeToParcel writes them. A
         * different order would mix up the two ints or the two strings.
         */
        LoginPage(Parcel in) {
            image = in .readInt();
            header = in .readString();
            text = in .readString();
            color = in .readInt();
        }
    }
}
