/*
 * Shows a product's details: its description with tags stripped, an availability note, a
 * start-course button and, for online products, a lesson curriculum fetched from the server. The
 * product comes from the arguments, or from saved state after recreation; a finished lesson load
 * is restored too, so no second request is made. For online products onCreateView posts the
 * lessons request, onSuccess decodes the reply on the callback thread, and
 * aggregateLessonsAndContent switches to the UI thread to close the progress dialog and draw the
 * groups. Cyber sub-type products hide the curriculum and start button and show the use_website
 * view. Starting the course needs a stored session, otherwise a login prompt appears.
 */
package fragments;

import activities.LoginActivity;
import activities.SubscribeActivity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import application.oneonone.R;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import communication.InvalidArgumentException;
import communication.OkHttpCallUtil;
import communication.ResponseHandler;
import communication.descriptors.JSONDecoder;
import communication.descriptors.LessonDescriptor;
import communication.models.CUser;
import communication.models.Lesson;
import communication.models.LessonContent;
import communication.models.Product;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import utils.ProgressBarDialog;

public class DetailsFragment extends Fragment implements OkHttpCallUtil.HttpCallback
{
    /**
     * The container that receives one inflated group view per lesson.
     */
    private LinearLayout lectures;
    private List<Lesson> lessons;
    private Product product;
    private ProgressBarDialog progressBarDialog;

    private boolean loadingComplete = false;
    private int current = 0;
    private int size    = 0;

    /**
     * False only when restored state says loading had finished, which makes onCreateView draw the
     * saved lessons instead of posting a request.
     */
    private boolean shouldLoad = true;

    /**
     * Request-type ids are handed to OkHttpCallUtil and echoed back to the callbacks, so onSuccess
     * can tell which reply arrived.
     */
    private class Requests
    {
        public static final int LMSLESSONS = 0;
        public static final int NONLMSLESSONS = 1;
    }

    @Override public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The arguments must carry "product", because onCreateView reads its description with no
        // null check. Saved state, when present, overrides it below.
        product = getArguments().getParcelable("product");
        if(savedInstanceState != null) {
            product = savedInstanceState.getParcelable("product");
            loadingComplete = savedInstanceState.getBoolean("loadingComplete");
            // Lessons and counters are restored only for a completed load; a load that was still
            // in flight is requested again.
            if(loadingComplete) {
                shouldLoad      = false;
                current         = savedInstanceState.getInt("current");
                size            = savedInstanceState.getInt("size");
                lessons         = savedInstanceState.getParcelableArrayList("lessons");
            }
        }
    }

    @Override public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view       = inflater.inflate(R.layout.fragment_scdetails, container, false);

        lectures = view.findViewById(R.id.lectures);

        TextView descriptionText = view.findViewById(R.id.course_description);
        // Strips tags but not entities. For example, "<p>Fish &amp; Chips</p>" becomes "Fish &amp;
        // Chips".
        String description = product.description.replaceAll("<[^>]*>", "");
        descriptionText.setText(description);

        TextView availableFor = view.findViewById(R.id.available_for);
        // Html.fromHtml renders the markup inside the string resource, such as bold tags, rather
        // than showing it as text.
        availableFor.setText(Html.fromHtml(getResources().getString(R.string.available_for_b_laptops_and_pcs_only_b)));


        view.findViewById(R.id.start_course).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subscribe();
            }
        });

        if(product.type.equals(Product.Type.ONLINE.type)) {
            if(shouldLoad) {
                progressBarDialog = new ProgressBarDialog(getActivity());
                // lms_id is used when present, otherwise lms_trial_id, wrapped as a one-element
                // JSON array, for example params=["42"] for id 42.
                OkHttpCallUtil.post(Requests.LMSLESSONS,
                        "json?m=CourseLoad&f=getLessonsAndContents",
                        "params=[\"" + (product.lms_id == null ? product.lms_trial_id : product.lms_id) + "\"]", this);
            } else {
                // Lessons restored from saved state are drawn directly, with no dialog and no
                // request.
                displayData();
            }
        } else if( product.sub_type != null && product.sub_type.equals(Product.Type.CYBER.type)) {
            view.findViewById(R.id.curriculum_header).setVisibility(View.GONE);
            view.findViewById(R.id.start_course).setVisibility(View.GONE);
            view.findViewById(R.id.use_website).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.curriculum_header).setVisibility(View.GONE);
        }

       return view;
    }

    @Override public void onFailure (int requestType, Response response, Throwable error)
    {
        Log.e("", "");
        // Both failure callbacks end in the same toast and dialog dismissal.
        displayErrors();
    }

    @Override public void onRequestFailure (int requestType, Call call, Throwable error)
    {
        Log.e("", "");
        displayErrors();
    }

    @Override public void onSuccess (int requestType, Call call, Response response)
    {
        // If the fragment has been detached when the reply arrives, only the dialog is closed and
        // nothing is drawn.
        if(getActivity() == null){
            progressBarDialog.dismiss();
            return;
        }

        if(requestType == Requests.LMSLESSONS) {
            try {
                String result = new ResponseHandler().handle(response, call);
                JsonElement js = new JsonParser().parse(result);
                // Here success is read as a JSON boolean; a false value shows the generic error.
                boolean success = js.getAsJsonObject().get("success").getAsBoolean();

                if (success) {
                    // Lessons are decoded from the unwrapped data array, each with its
                    // lessonContents list, before drawing is scheduled.
                    lessons = JSONDecoder.getObjectList(new LessonDescriptor(), new ResponseHandler().unwrapArray(result));
                    aggregateLessonsAndContent();
                } else {
                    displayErrors();
                }
            } catch (InvalidArgumentException e) {
                displayErrors();
            }
        }
    }

    public void displayErrors()
    {
        // After the user left, onDestroy has closed the dialog and there is nowhere to show it.
        if(getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), "Unable To Load Course Data", Toast.LENGTH_LONG).show();
            }
        });
        // The dismiss runs on the calling thread right away, not inside the posted runnable.
        progressBarDialog.dismiss();
    }

    @Override public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable("product",           product);
        outState.putBoolean("loadingComplete",      loadingComplete);
        // Lessons and counters are saved only once lessons exist; onCreate reads them back only
        // when loadingComplete is true.
        if(lessons != null){
            outState.putParcelableArrayList("lessons",  (ArrayList<Lesson>)lessons);
            outState.putInt("current",                  current);
            outState.putInt("size",                     size);
        }
    }

    @Override public void onDestroy ()
    {
        super.onDestroy();
        // A dialog exists only when a lesson load was started, which the null check guards.
        if(progressBarDialog != null)
            progressBarDialog.dismiss();
    }

    /**
     * Builds and shows the dialog on the UI thread: Login opens LoginActivity and Cancel just
     * closes the dialog.
     */
    private void displayLoginMessage (final String title, final String message)
    {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run ()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(message).setTitle(title);
                builder.setPositiveButton("Login", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent i = new Intent(getContext(), LoginActivity.class);
                        startActivity(i);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    private void subscribe ()
    {
        CUser user = new CUser ();
        // A fresh CUser is used here only to check whether a stored session exists.
        if(!user.userSessionExists(getActivity())){
            displayLoginMessage("Login", "Login to start adding courses");
        } else {
            Intent i = new Intent(getContext(), SubscribeActivity.class);
            i.putExtra("productId", product.id);
            // hasPremium is true exactly when the product has an lms_id, the same id that is
            // preferred for loading lessons.
            i.putExtra("hasPremium", product.lms_id != null);
            startActivity(i);
        }
    }

    public void aggregateLessonsAndContent()
    {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBarDialog.dismiss();
                // The flag is set on the UI thread along with drawing, so a state save after this
                // point keeps the lessons.
                loadingComplete = true;
                displayData();
            }
        });
    }

    public void displayData ()
    {
        // The counter runs across all groups rather than restarting in each one: lessons with 3
        // and 2 contents are numbered 1 to 3 and then 4 to 5.
        int lessonCount = 1;
        for (Lesson lesson : lessons)
        {
            LayoutInflater vi;
            vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Groups and items are inflated without a parent and then added, groups to lectures
            // and items to their group's lessons layout.
            View lessonGroup = vi.inflate(R.layout.item_lesson_group, null);

            LinearLayout lessonLayout = lessonGroup.findViewById(R.id.lessons);


            TextView lessonTitle = lessonGroup.findViewById(R.id.lesson_group_title);
            lessonTitle.setText(lesson.name);

            for(LessonContent lessonContent : lesson.lessonContents)
            {
                View lessonItem = vi.inflate(R.layout.item_lesson, null);

                TextView lessonCountView = lessonItem.findViewById(R.id.lesson_count);
                lessonCountView.setText(String.valueOf(lessonCount));

                TextView lessonName = lessonItem.findViewById(R.id.lesson_title);
                lessonName.setText(lessonContent.name);

                lessonLayout.addView(lessonItem);
                lessonCount++;
            }

            lectures.addView(lessonGroup);
        }
    }
}
