/*
 * Shows a course for the subscription passed as the "subscriptionObject" argument. It displays the
 * product description with tags stripped. For online products it posts a lesson request, decodes
 * the reply into lessons and, on the UI thread, dismisses the progress dialog and builds grouped
 * rows. Each row opens VideoLectureActivity for its content. Cyber sub-types show a website notice
 * instead, and all other products hide the curriculum header. The subscription, the completion
 * flag and the lessons are saved, so a recreated fragment redraws without fetching again.
 */
package fragments;

import activities.VideoLectureActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import application.oneonone.R;

import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import communication.InvalidArgumentException;
import communication.OkHttpCallUtil;
import communication.ResponseHandler;
import communication.descriptors.JSONDecoder;
import communication.descriptors.LessonDescriptor;
import communication.models.Lesson;
import communication.models.LessonContent;
import communication.models.Product;
import communication.models.SubscriptionObject;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import utils.ProgressBarDialog;

public class UCLectureFragment extends Fragment implements OkHttpCallUtil.HttpCallback {

    private ProgressBarDialog progressBarDialog;
    private LinearLayout lectures;
    private SubscriptionObject subscriptionObject;
    private List<Lesson> lessons;
    /**
     * Set to true only on the UI thread after a successful decode. Restored lessons are reused
     * only when it is true.
     */
    private Boolean loadingComplete = false;

    /**
     * Stays true unless a finished load was restored, in which case onCreateView redraws instead
     * of fetching.
     */
    private boolean shouldLoad = true;

    private int current = 0;
    private int size = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must exist and hold "subscriptionObject", since they are read with no null
        // check. A saved copy below takes precedence.
        subscriptionObject = getArguments().getParcelable("subscriptionObject");

        if (savedInstanceState != null) {
            subscriptionObject = savedInstanceState.getParcelable("subscriptionObject");
            loadingComplete = savedInstanceState.getBoolean("loadingComplete");

            // A load interrupted before completing is not restored, so shouldLoad stays true and
            // the request is sent again.
            if (loadingComplete == true) {
                shouldLoad = false;
                current = savedInstanceState.getInt("current");
                size = savedInstanceState.getInt("size");
                lessons = savedInstanceState.getParcelableArrayList("lessons");
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_uclecture, container, false);

        lectures = view.findViewById(R.id.lectures);

        TextView description = view.findViewById(R.id.course_description);

        // The pattern removes everything from each "<" to the next ">", so "<p>Intro</p>" becomes
        // "Intro". Entities such as &amp; are left as they are.
        description.setText(subscriptionObject.product.description.replaceAll("<[^>]*>", ""));

        if (subscriptionObject.product.type.equals(Product.Type.ONLINE.type)) {

            if(shouldLoad) {

                progressBarDialog = new ProgressBarDialog(getActivity());

                String courseId = subscriptionObject.subscription.subscription_type.equals("FREE") ? (subscriptionObject.product.lms_trial_id) : (subscriptionObject.product.lms_id);

                if (courseId == null)

                    courseId = subscriptionObject.product.lms_id == null ? subscriptionObject.product.lms_trial_id : subscriptionObject.product.lms_id;

                // The body is the subscription id wrapped in a JSON array; for example, id 42 is
                // sent as params=["42"].
                OkHttpCallUtil.post(Requests.LMSLESSONS, "json?m=CourseLoad&f=get", "params=[\"" + subscriptionObject.subscription.id + "\"]", this);
            }

            else {

                // The recreated view has an empty lectures layout, so rows are rebuilt from the
                // restored lessons.
                displayData();

            }

        } else if (subscriptionObject.product.sub_type!=null && subscriptionObject.product.sub_type.equals(Product.Type.CYBER.type)){

            view.findViewById(R.id.curriculum_header).setVisibility(View.GONE);

            view.findViewById(R.id.start_course).setVisibility(View.GONE);

            view.findViewById(R.id.use_website).setVisibility(View.VISIBLE);

        }

        else {

            view.findViewById(R.id.curriculum_header).setVisibility(View.GONE);

        }

        // Once lessons are loaded, this opens the first content of the first lesson. Before
        // loading, or when there is no first lesson or it has no content, it starts without
        // "lesson" and "lessonContent" extras.
        view.findViewById(R.id.start_course).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), VideoLectureActivity.class);

                intent.putExtra("subscriptionObject", subscriptionObject);

                // Before loading finishes, lessons is null, and the extra carries null.
                intent.putParcelableArrayListExtra("lessons", (ArrayList)lessons);

                // Each lesson's lessonContents must be non-null, because isEmpty is called on it.
                if (lessons !=null && !lessons.isEmpty() && !lessons.get(0).lessonContents.isEmpty()) {

                    intent.putExtra("lessonContent", lessons.get(0).lessonContents.get(0));

                    intent.putExtra("lesson", (Parcelable) lessons.get(0));
                }

                startActivity(intent);
            }
        });


        return view;
    }


    public void aggregateLessonsAndContent() {

        // After the user left, onDestroy has closed the dialog and there is nothing to build.
        if (getActivity() == null)
            return;

        // Dismissing the dialog and adding views are done on the main thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                progressBarDialog.dismiss();

                loadingComplete = true;

                displayData();
            }
        });

    }

    public void displayData() {

        // Numbering runs across all groups. For example, lessons with 3 and 2 contents are
        // numbered 1 to 3 and then 4 to 5.
        int j = 1;

        for (Lesson lesson: lessons) {

            // getActivity is used for each group, so the fragment must still be attached while
            // rows are built.
            LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View v =  vi.inflate(R.layout.item_lesson_group, null);

            LinearLayout lessonsLayout = v.findViewById(R.id.lessons);

            TextView groupTitle = v.findViewById(R.id.lesson_group_title);

            groupTitle.setText(lesson.name);

            for (final LessonContent lessonContent: lesson.lessonContents) {

                View view = vi.inflate(R.layout.item_lesson, null);

                TextView count = view.findViewById(R.id.lesson_count);

                count.setText(String.valueOf(j));

                TextView title = view.findViewById(R.id.lesson_title);

                title.setText(lessonContent.name);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), VideoLectureActivity.class);

                        intent.putExtra("lessonContent", lessonContent);
                        // The tapped content goes out with its own lesson, the whole list and the
                        // subscription.
                        intent.putExtra("lesson", lesson);
                        intent.putExtra("subscriptionObject", subscriptionObject);

                        intent.putParcelableArrayListExtra("lessons", (ArrayList)lessons);

                        startActivity(intent);
                    }
                });


                lessonsLayout.addView(view);

                j++;

            }

            // Rows are appended, and nothing is cleared first.
            lectures.addView(v);


        }

    }


    @Override
    public void onFailure(int tag, Response response, Throwable throwable) {
       Log.e("", "");
       displayErrors();

    }

    @Override
    public void onRequestFailure(int tag, Call call, Throwable throwable) {
       Log.e("", "");
       displayErrors();
    }

    @Override
    public void onSuccess(int tag, Call call, Response response) {

            switch (tag) {

                case Requests.LMSLESSONS:

                    try {

                        String json = new ResponseHandler().handle(response, call);

                        // "success" must be a JSON boolean. A missing field or non-object JSON
                        // throws outside the caught types.
                        boolean success = new JsonParser().parse(json).getAsJsonObject().get("success").getAsBoolean();

                        if(success) {

                            // The decoded list replaces lessons before the UI update is posted.
                            this.lessons = JSONDecoder.getObjectList(new LessonDescriptor(), new ResponseHandler().unwrapArray(json));

                            this.aggregateLessonsAndContent();
                        }

                        else {

                            displayErrors();
                        }


                    } catch (InvalidArgumentException | JsonSyntaxException e) {

                        // Malformed JSON and decode failures end in the same toast as a false
                        // success flag.
                        displayErrors();

                    }

                    break;
            }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved every time so the restore in onCreate can replace the argument copy.
        outState.putParcelable("subscriptionObject", subscriptionObject);
        outState.putBoolean("loadingComplete", loadingComplete);

        // The counters are written only together with lessons.
        if (lessons != null) {
            outState.putParcelableArrayList("lessons", (ArrayList) lessons);
            outState.putInt("current", current);
            outState.putInt("size", size);
        }

    }

    public void displayErrors() {

                if (getActivity() == null)
                    return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), "Unable To Load Course Data", Toast.LENGTH_LONG).show();
                    }
                });

                // The dialog is dismissed on the calling thread, separately from the posted toast.
                progressBarDialog.dismiss();

            }

    private class Requests {

        /**
         * Used as the tag for the lesson request and matched in onSuccess.
         */
        public static final int LMSLESSONS = 0;
        public static final int NONLMSLESSONS = 1;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog exists only when a load was started, hence the null check. Dismissing it here
        // keeps it from outliving the fragment.
        if(progressBarDialog!=null)
            progressBarDialog.dismiss();
    }
}
