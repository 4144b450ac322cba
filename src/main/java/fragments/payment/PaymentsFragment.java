/*
 * Inflates the fragment_payments layout and returns it without setting any listeners; its onClick
 * has no body.
 */
package fragments.payment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import application.oneonone.R;

import utils.ProgressBarDialog;

public class PaymentsFragment extends Fragment implements View.OnClickListener {

    private ProgressBarDialog progressBarDialog;

    public PaymentsFragment() {
        // Required empty public constructor
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view= inflater.inflate(R.layout.fragment_payments, container, false);
        return view;
    }
    @Override
    public void onClick(View v) {
    }
}
