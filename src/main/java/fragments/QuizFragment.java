/*
 * Shows a lesson's quiz in a WebView. onCreate reads the lesson, the lesson content and the
 * subscription from the arguments bundle. onCreateView builds the quiz address from them and the
 * current session key, then loads it, showing a progress dialog while each page loads.
 */
package fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import application.oneonone.R;

import communication.APIEndpoints;
import communication.models.Lesson;
import communication.models.LessonContent;
import communication.models.SubscriptionObject;

import utils.ProgressBarDialog;
import utils.session.SessionStore;

public class QuizFragment extends Fragment {

    private Lesson lesson;
    private LessonContent lessonContent;
    private SubscriptionObject subscriptionObject;
    private ProgressBarDialog progressBarDialog;


    public QuizFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

        // The arguments must carry all three parcelables under these keys, because onCreateView
        // dereferences each of them when building the address.
        lesson = arguments.getParcelable("lesson");
        lessonContent = arguments.getParcelable("lessonContent");
        subscriptionObject = arguments.getParcelable("subscriptionObject");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_quiz, container, false);


        progressBarDialog = new ProgressBarDialog(getActivity(), true);

        WebView webView = (WebView) view.findViewById(R.id.webview);

        // History and cache are cleared, and clearCache(true) also drops cached files on disk, so
        // the quiz page is fetched from the network and not served from an earlier load.
        webView.clearHistory();
        webView.clearCache(true);

        webView.getSettings().setJavaScriptEnabled(true);
        // The dialog is shown on every page start and dismissed on every page finish, so redirects
        // or navigations inside the quiz toggle it as well.
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBarDialog.dismiss();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBarDialog.show();
            }
        });

        // Each placeholder in the endpoint template is replaced in turn. A subscription whose type
        // is exactly "FREE" uses the product's trial LMS id; any other type uses the regular LMS
        // id.
        String url = APIEndpoints.quizUrl
                .replace(":productId", subscriptionObject.subscription.id)
                .replace(":lmsId", subscriptionObject.subscription.subscription_type.equals("FREE") ? subscriptionObject.product.lms_trial_id : subscriptionObject.product.lms_id)
                .replace(":topicId", lesson.id)
                .replace(":lectureId", lessonContent.id)
                .replace(":sessionId", SessionStore.getInstance().getSession(getContext()).sessionKey);

        webView.loadUrl(url);

        return view;
    }
}
