/*
 * Lets a parent pick a grade from a spinner and any number of subjects from a tappable list, then
 * sends both as ids to the shared registration form. On the first resume it fetches grades, then
 * subjects, each step chained through a callback named by string, and sets fetchedGrades before
 * re-attaching itself so the next onResume fills the views from the fetched lists. Subject picks
 * are kept by display name in selectedSubjects, which row taps edit and the binder reads. Names
 * are turned back into ids only when Next is tapped.
 */
package fragments.signup.parent_signup;

import activities.MyApplication;
import activities.SignupActivity;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import application.oneonone.R;

import communication.models.CGrade;
import communication.models.CRegistrationForm;
import communication.models.CSubject;
import communication.models.Subject;

import java.util.ArrayList;
import java.util.List;

import utils.ProgressBarDialog;

public class LevelFragment extends Fragment implements View.OnClickListener{
    private List<Subject> subjects;
    private SubjectRA subjectRA;
    public CRegistrationForm registrationForm;
    /**
     * Set only by refresh; while false, onResume starts the fetch chain, and once true it fills
     * the spinner and list from grade and subject.
     */
    public boolean fetchedGrades = false;
    public ProgressBarDialog progressBarDialog;
    public CGrade grade;
    public CSubject subject;
    /**
     * Holds subject names, not ids, each at most once; row taps add or remove them and bind reads
     * them to draw ticks.
     */
    public ArrayList<String> selectedSubjects = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_level, container, false);
        RecyclerView levelsView = (RecyclerView) view.findViewById(R.id.levels);
        levelsView.setLayoutManager(new LinearLayoutManager(getContext()));
        subjectRA = new SubjectRA();
        levelsView.setAdapter(subjectRA);
        view.findViewById(R.id.signup_next).setOnClickListener(this);
        // The form lives on the application object, so the signup steps shown here all write to
        // the same instance.
        registrationForm = ((MyApplication)getActivity().getApplicationContext()).registrationForm;
        ((SignupActivity) getActivity()).minimizeKeyboard();
        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        if(fetchedGrades)
            populateData();
        else{
            // The dialog is dismissed in refresh once both lists have come back, or in
            // displayErrors(String).
            progressBarDialog = new ProgressBarDialog(getActivity());
            grade = new CGrade();
            // The callback is given as a method name string, so the public methods named here and
            // below must keep these exact names.
            grade.setCallBackFunction(this, "fetchSubjects");
            grade.fetchGrades();
        }
    }

    public void fetchSubjects(){
        subject = new CSubject();
        subject.setCallBackFunction(this, "refresh");
        // Runs after grades arrive, so grade.grades is filled before subject.subjects is fetched;
        // populateData reads both.
        subject.fetchSubjects();
    }

    public void refresh(){
        progressBarDialog.dismiss();
        // The flag is set before the transaction so the onResume that follows takes the populate
        // branch and does not fetch again.
        fetchedGrades = true;
        getFragmentManager().beginTransaction().detach(this).attach(this).commit();
    }

    public void populateData(){
        ArrayList<String> levels = new ArrayList<>();
        // The prompt sits at index 0, so grade names start at index 1, and the prompt matches no
        // grade when Next is tapped.
        levels.add("Please Select Your Grade");
        for(CGrade grade: this.grade.grades)
            levels.add(grade.name);
        populateLevels(levels);
        List<Subject> subjectList = new ArrayList<>();
        for(CSubject subject: this.subject.subjects)
            subjectList.add(new Subject(subject.id, subject.name));
        subjectRA.updateData(subjectList);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() ==R.id.signup_next){
            Spinner mSpinner = (Spinner) getView().findViewById(R.id.level_spinner);
            // getSelectedItem returns a String here because populateLevels fills the spinner with
            // the levels list.
            String selectedLevel = mSpinner.getSelectedItem().toString();
            String selectedLevelId = null;
            // Matches by display name: if the prompt is still selected the id stays null, and if
            // two grades share a name the last one wins, since the loop does not stop.
            for(CGrade grade: this.grade.grades)
                if(grade.name.equals(selectedLevel))
                    selectedLevelId = grade.id;
            ArrayList<String> selectedSubjectsId = new ArrayList<>();
            // Maps picked names back to ids in the order of subject.subjects, e.g. picks [Math]
            // with subjects Math id 3 and Art id 4 give [3]; every subject sharing a picked name
            // is added.
            for(CSubject subject: this.subject.subjects)
                if(selectedSubjects.contains(subject.name))
                    selectedSubjectsId.add(subject.id);
            progressBarDialog = new ProgressBarDialog(getActivity());
            // startNextStep dismisses this new dialog and moves the activity on.
            registrationForm.setCallBackFunction(this, "startNextStep");
            registrationForm.handleStepSubjects(selectedLevelId, selectedSubjectsId);
        }
    }

    public void startNextStep(){
        progressBarDialog.dismiss();
        ((SignupActivity) getActivity()).processSteps();
    }

    public void displayErrors(){
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getActivity().getBaseContext(), registrationForm.errors, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void displayErrors(final String errors){
        // Any failure to dismiss is caught and logged so the toast below still shows.
        try{
            progressBarDialog.dismiss();
        }catch(Throwable t){
            Log.e("Fail Close Progress", t.getMessage());
        }
        // The Toast goes through runOnUiThread so callers on other threads can use this.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getActivity().getBaseContext(), errors, Toast.LENGTH_LONG).show();
            }
        });
    }

    private class SubjectRA extends RecyclerView.Adapter<SubjectRA.MyViewHolder>{

        private LayoutInflater layoutInflater;
        /**
         * Starts empty, so the list shows no rows until populateData calls updateData.
         */
        private List<Subject> subjects = new ArrayList<>();

        public SubjectRA() {
            layoutInflater = LayoutInflater.from(getContext());
        }

        @NonNull
        @Override
        public SubjectRA.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = layoutInflater.inflate(R.layout.item_subject, parent, false);
            return new SubjectRA.MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull SubjectRA.MyViewHolder holder, int position) {
            Subject level = subjects.get(position);
            holder.bind(level);
        }

        @Override
        public int getItemCount() {
            return subjects.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

            MyViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                View checkIndicator = v.findViewById(R.id.check);
                String name = ((TextView) v.findViewById(R.id.level_text)).getText().toString();
                if(selectedSubjects.contains(name)){
                    // Removes the first equal name and breaks at once; going on in the for-each
                    // after remove would throw ConcurrentModificationException.
                    for(String selectedSubject: selectedSubjects)
                        if(selectedSubject.equals(name)){
                            selectedSubjects.remove(selectedSubject);
                            break;
                        }
                }else
                    selectedSubjects.add(name);
                // The tick flips on its own, apart from the list; bind later resets it from
                // selectedSubjects when the row is reused.
                if(checkIndicator.getVisibility() == View.VISIBLE)
                    checkIndicator.setVisibility(View.GONE);
                else
                    checkIndicator.setVisibility(View.VISIBLE);
            }


            public void bind(Subject level){
                TextView levelLetter = (TextView) itemView.findViewById(R.id.level_letter);
                TextView levelText = (TextView) itemView.findViewById(R.id.level_text);
                // Every row shows the letter A whatever its subject.
                levelLetter.setText("A");
                levelText.setText(level.subject);
                // A recycled row shows the tick of the subject it now holds.
                itemView.findViewById(R.id.check).setVisibility(selectedSubjects.contains(level.subject) ? View.VISIBLE : View.GONE);
            }
        }

        public void updateData(List<Subject> subjects){
            this.subjects = subjects;
            notifyDataSetChanged();
        }
    }

    private void populateLevels(ArrayList<String> levels) {
        // Uses item_textview_spinner for both the closed spinner and, by ArrayAdapter's default,
        // its dropdown rows.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.item_textview_spinner, levels);
        Spinner mSpinner = getView().findViewById(R.id.level_spinner);
        mSpinner.setAdapter(adapter);
    }


}
