/*
 * Shows the support screen, whose start-chat button opens the ZohoLiveChat chat window, and
 * reports the screen on each resume.
 */
package fragments;

import activities.MyApplication;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import application.oneonone.R;

import com.zoho.livechat.android.ZohoLiveChat;

import utils.ProgressBarDialog;

public class MySupportFragment extends Fragment implements View.OnClickListener{

    private ProgressBarDialog progressBarDialog;

    /**
     * Only the superclass step runs here. The view and its listener are set up in onCreateView.
     */
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        view.findViewById(R.id.start_chat_btn).setOnClickListener(this);
        return view;
    }

    public void onClick(View v){

        // No id is checked, because the start-chat button is the only view given this listener.
        ZohoLiveChat.Chat.Show();

    }

    @Override
    public void onResume() {
        super.onResume();
        ((MyApplication) getActivity().getApplication()).trackScreen("Support Chat Screen");
    }

}
