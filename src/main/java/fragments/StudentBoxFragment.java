/*
 * Shows one linked student's name with a remove button. student_name, student_id and activestudent
 * must be set before the view is created, because onCreateView and loadData read them. Tapping
 * remove posts a removeChild request using the logged-in user's id and session key with this
 * student's id. A successful reply clears activestudent and detaches the box from its manager.
 */
package fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import application.oneonone.R;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import communication.OkHttpCallUtil;
import communication.ResponseHandler;

import okhttp3.Call;
import okhttp3.Response;

import utils.session.SessionStore;

public class StudentBoxFragment extends Fragment implements View.OnClickListener, OkHttpCallUtil.HttpCallback {

    /**
     * When true, loadData makes the button row invisible; the row is hidden but keeps its space in
     * the layout.
     */
    public boolean activestudent;
    public String student_name, student_id;
    public View main_container;

    public StudentBoxFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_student_box, container, false);

        ((Button) view.findViewById(R.id.student_remove)).setOnClickListener(this);

        this.main_container = view;

        this.loadData(view);

        return view;
    }

    public void loadData(View view){

        ((TextView) view.findViewById(R.id.student_name)).setText(this.student_name);

        if(this.activestudent == true){
            view.findViewById(R.id.student_buttons).setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Detaches the whole fragment, which destroys its view, and clears activestudent. If the box
     * is attached again, the rebuilt view shows the buttons.
     */
    public void hideButtons(){

        this.activestudent = false;

        getFragmentManager().beginTransaction()
                .detach(this)
                .commit();

    }

    public void setName(String name){

        this.student_name = name;

    }

    @Override
    public void onSuccess(int requestCode, Call call, Response response) {

        // The request code is the hash of the unfilled URL template, the same code onClick passes.
        if(requestCode == "json?m=User&f=removeChild&id=:id&s=:s".hashCode()){

            String result = new ResponseHandler().handle(response, call);

            JsonParser parser = new JsonParser();

            // The reply must be a JSON object with a success member, or the parse or the get call
            // below throws.
            JsonObject rootObj = parser.parse(result).getAsJsonObject();

            rootObj.getAsJsonArray("data");

            Log.e("parent",result);

            // Gson returns "true" from getAsString for a JSON boolean true as well as for the
            // string "true".
            // The stage can be left before the reply comes; the box then has no manager left.
            if(rootObj.get("success").getAsString().equals("true") && isAdded()){

                this.hideButtons();

            }

        }

    }

    @Override
    public void onFailure(int requestCode, Response response, Throwable e) {

    }

    @Override
    public void onRequestFailure(int requestCode, Call call, Throwable e) {

    }

    @Override
    public void onClick(View v) {

        if(v.getId() == R.id.student_remove){

            // The URL carries the logged-in user's id and session key, and the body is a
            // one-element JSON array holding this student's id. Example: with student_id 42 the
            // body is params=["42"].
            OkHttpCallUtil.post(
                    "json?m=User&f=removeChild&id=:id&s=:s".hashCode(),
                    "json?m=User&f=removeChild&id=:id&s=:s"
                            .replace(":id",SessionStore.getInstance().getSession(getActivity()).user.user_object.get("id").getAsString())
                            .replace(":s", SessionStore.getInstance().getSession(getActivity()).sessionKey)
                    ,"params=[\"" + this.student_id + "\"]",
                    this);

        }

    }
}
