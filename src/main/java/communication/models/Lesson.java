/*
 * A course lesson that can cross Android components as a Parcel. Its contents are written after
 * the three strings and read back in that same order.
 */
package communication.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A lesson of a course with its contents, in the order the server lists them.
 */
public class Lesson implements Parcelable {
    public String id, name, description;
    public ArrayList<LessonContent> lessonContents;

    public Lesson(String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    protected Lesson(Parcel in) {
        id = in.readString();
        name = in.readString();
        description = in.readString();
        // lessonContents can be null and stays null after the round trip, since a null typed list
        // is written as a length of -1.
        lessonContents = in.createTypedArrayList(LessonContent.CREATOR);
    }

    public static final Creator<Lesson> CREATOR = new Creator<Lesson>() {
        @Override
        public Lesson createFromParcel(Parcel in) {
            return new Lesson(in);
        }

        @Override
        public Lesson[] newArray(int size) {
            return new Lesson[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so zero.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(name);
        parcel.writeString(description);
        parcel.writeTypedList(lessonContents);
    }
}
