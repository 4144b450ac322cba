package activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import application.oneonone.R;

import communication.models.Lesson;
import communication.models.LessonContent;
import communication.models.SubscriptionObject;

import fragments.QuizFragment;
import fragments.VideoFragment;
import fragments.VideoLectureLessonsFragment;

import java.util.ArrayList;

/**
 * Plays one lesson content above the course's lesson list. LMS content (scorm, text, test) opens
 * in QuizFragment; any other content is a video played from its source URL in VideoFragment.
 */
public class VideoLectureActivity extends AppCompatActivity implements View.OnClickListener {

    private SubscriptionObject subscriptionObject;
    private TextView headerTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_lecture);

        subscriptionObject = getIntent().getParcelableExtra("subscriptionObject");
        ArrayList<Lesson> lessons = getIntent().getParcelableArrayListExtra("lessons");
        LessonContent lessonContent = getIntent().getParcelableExtra("lessonContent");
        Lesson lesson = getIntent().getParcelableExtra("lesson");

        headerTitle = findViewById(R.id.header_title);
        headerTitle.setText(subscriptionObject.product.name);
        findViewById(R.id.back).setOnClickListener(this);

        // After recreation the fragment manager restores both fragments itself. "lessons",
        // "lesson" and "lessonContent" are absent when the course was started before its lessons
        // had loaded.
        if (savedInstanceState == null) {
            if (lessons != null) {
                VideoLectureLessonsFragment lessonsFragment = new VideoLectureLessonsFragment();
                Bundle arguments = new Bundle();
                arguments.putParcelableArrayList("lessons", lessons);
                lessonsFragment.setArguments(arguments);

                getSupportFragmentManager().beginTransaction()
                        .add(R.id.lessons_frame, lessonsFragment)
                        .commit();
            }

            if (lessonContent != null) {
                display(lessonContent, lesson);
            }
        }
    }

    /**
     * Replaces the player with the given content of the given lesson.
     */
    public void display(LessonContent content, Lesson lesson) {
        Fragment fragment;
        Bundle arguments = new Bundle();
        arguments.putParcelable("lessonContent", content);

        if (isLmsContent(content)) {
            fragment = new QuizFragment();
            arguments.putParcelable("lesson", lesson);
            arguments.putParcelable("subscriptionObject", subscriptionObject);
        } else {
            fragment = new VideoFragment();
        }
        fragment.setArguments(arguments);

        headerTitle.setText(content.name);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.player_frame, fragment)
                .commit();
    }

    private boolean isLmsContent(LessonContent content) {
        for (LessonContent.Types type : LessonContent.Types.values()) {
            if (type.type.equals(content.type)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        }
    }
}
