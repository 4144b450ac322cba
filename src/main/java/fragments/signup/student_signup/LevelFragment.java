/*
 * Runs the student signup step where the user picks a grade and subjects. On the first resume it
 * fetches grades, then subjects, through callbacks named by string: fetchGrades calls back
 * fetchSubjects, and fetchSubjects calls back refresh. refresh re-attaches the fragment, so the
 * new view and the next onResume fill the grade spinner and subject rows from the fetched models.
 * Ticked subjects are kept by display name. The Next button maps the chosen grade name and the
 * ticked names back to ids and hands them to the shared registration form, whose callback
 * startNextStep moves the signup activity on.
 */
package fragments.signup.student_signup;

import activities.MyApplication;
import activities.SignupActivity;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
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

    /**
     * Holds the fetched subjects in its subjects field. populateData and onClick both read it, so
     * neither may run before the subject fetch has returned.
     */
    public CSubject subject;
    public CGrade grade;
    public CRegistrationForm registrationForm;
    private List<Subject> subjects;
    private SubjectRA subjectRA;
    /**
     * Created when a request starts, and dismissed by refresh, startNextStep or
     * displayErrors(String).
     */
    public ProgressBarDialog progressBarDialog;
    /**
     * Set by refresh once both fetches are done. It makes onResume fill the view instead of
     * fetching again, and nothing here sets it back to false.
     */
    public boolean fetchedGrades=false;

    public LevelFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_level, container, false);
        view.findViewById(R.id.signup_next).setOnClickListener(this);
        // The form is read from the application object, the same one the other signup fragments
        // read, so every step acts on one form.
        registrationForm = ((MyApplication) getActivity().getApplicationContext()).registrationForm;
        ((SignupActivity)getActivity()).minimizeKeyboard();
        return view;
    }



    @Override
    public void onResume() {
        super.onResume();
        MyApplication app = (MyApplication) getActivity().getApplication();
        app.trackScreen("Signup Screen - Level Selection");


        // After the fetch chain, the detach and attach in refresh bring a fresh view, and this
        // branch fills it from the stored grade and subject models.
        if(fetchedGrades){
            populateData();
        }else {
            progressBarDialog = new ProgressBarDialog(getActivity());
            grade = new CGrade();
            // The callback is named by a string, so this string must change with any rename of
            // fetchSubjects.
            grade.setCallBackFunction(this, "fetchSubjects");
            grade.fetchGrades();
        }

    }

    public void fetchSubjects() {
        subject = new CSubject();
        // Subjects are requested only after grades return, so both lists are present when refresh
        // runs and populateData reads them.
        subject.setCallBackFunction(this, "refresh");
        subject.fetchSubjects();
    }

    public void refresh(){
        progressBarDialog.dismiss();
        fetchedGrades=true;
       // Detaching destroys the view and attaching builds a new one, which runs onCreateView and
       // then onResume again, now with fetchedGrades true.
       FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Two transactions: detach and attach in one keep the old view (androidx fragment 1.3+).
        ft.detach(this).commit();
        getFragmentManager().beginTransaction().attach(this).commit();
    }

    public void populateData(){
        ArrayList<String> grades = new ArrayList<>();
        // The prompt takes index 0, so the spinner starts on it. Its text matches no grade name,
        // so onClick leaves gradeValue null if the user keeps it.
        grades.add("Please Select Your Grade");
        for(CGrade gr : grade.grades){
            grades.add(gr.name);
        }
        populateLevels(grades);

        List<Subject> subjectList = new ArrayList<>();
        // Each CSubject becomes a Subject holding its id and name, the shape populateSubjects
        // expects.
        for (CSubject sub : subject.subjects){
            subjectList.add(new Subject(sub.id,sub.name));
        }

        populateSubjects(subjectList);

    }

    /**
     * Names of ticked subjects, in tick order. As a field of the fragment it outlives view
     * re-creation; onClick turns the names back into ids.
     */
    public ArrayList<String> selectedSubjects=new ArrayList<>();
    public void populateSubjects(List<Subject> subjects){
        // Appends one row per subject to the empty layout. Nothing here removes rows; a later
        // onResume finds them there and keeps them with their ticks.
        LinearLayout linearLayout = getView().findViewById(R.id.levels);
        // This guard stops a second call from doubling the rows.
        if (linearLayout.getChildCount() > 0)
            return;



        for (Subject sub: subjects){
            final View view = View.inflate(getContext(), R.layout.item_subject, null);
            TextView textView = view.findViewById(R.id.level_letter);
            TextView levelTextView = view.findViewById(R.id.level_text);



            // Uses the first character of the name as the row's initial, so each subject name must
            // have at least one character, or substring throws.
            textView.setText(sub.subject.substring(0,1));
            levelTextView.setText(sub.subject);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    View check = view.findViewById(R.id.check);
                    TextView levelTextView = view.findViewById(R.id.level_text);
                    String level = levelTextView.getText().toString();
                    // Selection toggles by name. A second tap removes the first equal entry, so
                    // rows with the same name share one entry in the list.
                    if(selectedSubjects.contains(level)){
                        for (String level_name : selectedSubjects){
                            if(level_name.equals(level)){
                                selectedSubjects.remove(level_name);
                                break;
                            }
                        }
                    }else{
                        selectedSubjects.add(level);
                    }

                    // The tick mark flips on its own, apart from the list. It matches the
                    // selection only because both change on the same tap.
                    if (check.getVisibility() == View.VISIBLE){
                        check.setVisibility(View.GONE);
                    }else {
                        check.setVisibility(View.VISIBLE);
                    }

                }
            });

            linearLayout.addView(view);
        }
    }

    @Override
    public void onClick(View view) {
        if(view.getId()== R.id.signup_next){
              Spinner spinner = getView().findViewById(R.id.level_spinner);
            // The spinner always holds at least the prompt once populateLevels has run, so the
            // selected item exists.
            String gradeName = spinner.getSelectedItem().toString();
            String gradeValue = null;

            // There is no break, so if two grades share a name the last one's id is used.
            for (CGrade gr : grade.grades){
                if(gr.name.equals(gradeName)){
                    gradeValue = gr.id ;
                }

            }



            ArrayList<String> selectedSubjectId = new ArrayList<String>();
            // Walks the fetched subjects rather than the selection, so ids come in fetch order.
            // Every subject whose name is ticked is included: if two subjects are named Math and
            // Math is ticked, both ids go in.
            for (CSubject sub : subject.subjects){
                 if(selectedSubjects.contains(sub.name)){
                     selectedSubjectId.add(sub.id);
                 }
            }


            // This dialog is dismissed by startNextStep on success or by displayErrors(String) on
            // failure.
            progressBarDialog = new ProgressBarDialog(getActivity());
                registrationForm.setCallBackFunction(this,"startNextStep");
                registrationForm.handleStepSubjects(gradeValue,selectedSubjectId);
        }
    }


    public void startNextStep(){
        // Hands control back to the host, which moves to the next signup step.
        progressBarDialog.dismiss();
        ((SignupActivity)getActivity()).processSteps();
    }

    /**
     * Shows the error text stored on the form, without touching the progress dialog.
     */
    public void displayErrors(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity().getBaseContext(),registrationForm.errors, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void displayErrors(final String errors){

        // The dialog may never have been made, so any failure in dismissing it is logged and the
        // toast is still shown.
        try {
            progressBarDialog.dismiss();
        }catch (Throwable e){
            Log.e("Fail Close Progress",e.getMessage());
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity().getBaseContext(),errors, Toast.LENGTH_LONG).show();
            }
        });
    }


    private class SubjectRA extends RecyclerView.Adapter<SubjectRA.MyViewHolder>{

        private LayoutInflater layoutInflater;
        private List<Subject> subjects;

        SubjectRA(){
            layoutInflater = LayoutInflater.from(getContext());
            subjects = new ArrayList<>();
        }



        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = layoutInflater.inflate(R.layout.item_subject,parent,false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            holder.bind(subjects.get(position));
        }

        @Override
        public int getItemCount() {
            return subjects.size();
        }

        public void updateData(List<Subject> subjects){
            this.subjects = subjects;
            notifyDataSetChanged();
        }


        class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            MyViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);

            }

            @Override
            public void onClick(View view) {
                View check = view.findViewById(R.id.check);
                TextView levelTextView = view.findViewById(R.id.level_text);
                String level = levelTextView.getText().toString();
                if(selectedSubjects.contains(level)){
                    for (String level_name : selectedSubjects){
                        if(level_name.equals(level)){
                            selectedSubjects.remove(level_name);
                            break;
                        }
                    }
                }else{
                    selectedSubjects.add(level);
                }

                if (check.getVisibility() == View.VISIBLE){
                    check.setVisibility(View.GONE);
                }else {
                    check.setVisibility(View.VISIBLE);
                }
            }

            public void bind(Subject subject){
                TextView textView = itemView.findViewById(R.id.level_letter);
                TextView levelTextView = itemView.findViewById(R.id.level_text);

                textView.setText("A");
                levelTextView.setText(subject.subject);
            }
        }

    }


    /**
     * The adapter wraps the list it is given, with the prompt first, using the spinner item layout
     * for each entry.
     */
    private void populateLevels(ArrayList<String> grades) {

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                R.layout.item_textview_spinner,  grades);

        Spinner levelSpinner = getView().findViewById(R.id.level_spinner);
        levelSpinner.setAdapter(adapter);
    }

}
