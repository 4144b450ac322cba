/*
 * Builds the lesson list of a video lecture from the "lessons" argument: one titled group per
 * Lesson, each holding a numbered row per LessonContent. Tapping a row passes that content and its
 * lesson to the hosting VideoLectureActivity's display method.
 */
package fragments;

import activities.VideoLectureActivity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import application.oneonone.R;

import communication.models.Lesson;
import communication.models.LessonContent;

import java.util.ArrayList;

public class VideoLectureLessonsFragment extends Fragment {

    private ArrayList<Lesson> lessons;

    public VideoLectureLessonsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be present and carry the list, or onCreate throws.
        lessons = getArguments().<Lesson>getParcelableArrayList("lessons");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_vll, container, false);

        displayData(v);

        return v;
    }

    private void displayData(View v) {

        LinearLayout LectureHolder = (LinearLayout) v.findViewById(R.id.lectures);
        View lessonGroup, lessonContainer;
        TextView lessonGroupTitle;
        LinearLayout LessonList;

        // Row numbers run across all groups rather than restarting per lesson: two lessons with
        // two contents each give rows 1, 2, 3, 4.
        int i = 1;

        for (final Lesson l : lessons) {
            final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the root layout params from XML are dropped and
            // addView supplies the holder's defaults.
            lessonGroup = inflater.inflate(R.layout.item_lesson_group, null);

            LessonList = (LinearLayout) lessonGroup.findViewById(R.id.lessons);
            lessonGroupTitle = (TextView) lessonGroup.findViewById(R.id.lesson_group_title);

            lessonGroupTitle.setText(l.name);

            for (final LessonContent l_con : l.lessonContents) {
                lessonContainer = inflater.inflate(R.layout.item_lesson, null);
                ((TextView) lessonContainer.findViewById(R.id.lesson_count)).setText(String.valueOf(i));
                ((TextView) lessonContainer.findViewById(R.id.lesson_title)).setText(l_con.name);

                // Captures this iteration's content and lesson; the host must be
                // VideoLectureActivity or the cast throws.
                lessonContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((VideoLectureActivity) getActivity()).display(l_con, l);
                    }
                });

                LessonList.addView(lessonContainer);
                i++;
            }

            // Each group is added only after all its rows are filled, so groups appear in list
            // order.
            LectureHolder.addView(lessonGroup);
        }
    }
}
