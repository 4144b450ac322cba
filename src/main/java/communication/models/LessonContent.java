/*
 * Parcelable holder for one piece of lesson content, so instances can be passed between Android
 * components. writeToParcel and the Parcel constructor move the seven string fields in the same
 * fixed order. Android rebuilds instances through CREATOR, and the Types enum lists lowercase
 * content type names.
 */
package communication.models;

import android.os.Parcel;
import android.os.Parcelable;

public class LessonContent implements Parcelable {
    public String id;
    public String name;
    public String data;
    public String lessonId;
    public String publicId;
    public String type;
    public String sourceUrl;

    public LessonContent(String id, String name, String data, String lessonId, String publicId,
                         String type, String sourceUrl) {
        this.id = id;
        this.name = name;
        this.data = data;
        this.lessonId = lessonId;
        this.publicId = publicId;
        this.type = type;
        this.sourceUrl = sourceUrl;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing one without the
     * other shifts every value after the change.
     */
    protected LessonContent(Parcel in) {
        id = in.readString();
        name = in.readString();
        data = in.readString();
        lessonId = in.readString();
        publicId = in.readString();
        type = in.readString();
        sourceUrl = in.readString();
    }

    public static final Creator<LessonContent> CREATOR = new Creator<LessonContent>() {
        @Override
        public LessonContent createFromParcel(Parcel in) {
            return new LessonContent(in);
        }

        @Override
        public LessonContent[] newArray(int size) {
            return new LessonContent[size];
        }
    };

    /**
     * Lowercase content type names. The type field is a plain String and is not tied to this enum
     * here.
     */
    public enum Types {

        SCORM("scorm"),
        TEXT("text"),
        TEST("test");

        public String type;

        Types(String type) {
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
        // The write order must match the read order in the Parcel constructor.
        parcel.writeString(id);
        parcel.writeString(name);
        parcel.writeString(data);
        parcel.writeString(lessonId);
        parcel.writeString(publicId);
        parcel.writeString(type);
        parcel.writeString(sourceUrl);
    }
}
