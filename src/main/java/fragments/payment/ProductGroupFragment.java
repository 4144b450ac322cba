/*
 * Shows one product rule: its product type, a counter of selected products, and one
 * ProductFragment child per product. productRule must be set before the view is made. The children
 * change selectedCount directly, read maxCount and product_type, and then call updateText to
 * redraw the counter.
 */
package fragments.payment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import application.oneonone.R;

import communication.models.CProduct;
import communication.models.CProductRule;

import utils.ProgressBarDialog;

public class ProductGroupFragment extends Fragment implements View.OnClickListener {

    public CProductRule productRule;
    private ProgressBarDialog progressBarDialog;
    /**
     * Starts at zero and is changed by the child ProductFragments, by one on each select or
     * deselect.
     */
    public int selectedCount = 0;
    public int maxCount = 0;
    public String product_type;
    public ProductGroupFragment() {
        // Required empty public constructor
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view= inflater.inflate(R.layout.fragment_product_group, container, false);
       TextView product_type_text =  view.findViewById(R.id.product_type);
        product_type_text.setText(this.productRule.product_type);

        TextView product_count =  view.findViewById(R.id.product_count);
        // With max_num 3 this reads "0 of 3 products selected".
        product_count.setText("0 of "+this.productRule.max_num+" products selected");

        // Copied from the rule each time the view is built; the children compare selectedCount
        // against it.
        maxCount = productRule.max_num;
        product_type = productRule.product_type;

        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        // The buttons are added on the first resume only; a later one keeps them and their
        // selections.
        if (getChildFragmentManager().findFragmentById(R.id.product_container) != null) return;

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // All children go into one transaction, and each is given its product and a reference back
        // to this group before being added.
        for(CProduct product : this.productRule.products){
            ProductFragment addedfragment = new ProductFragment();
            addedfragment.product = product;
            addedfragment.productGroupFragment = this;
            fragmentTransaction.add(R.id.product_container, addedfragment);
        }
        fragmentTransaction.commit();
    }
    @Override
    public void onClick(View v) {

    }
    public void updateText(){
        TextView product_count =  getView().findViewById(R.id.product_count);
        // After two selections under a rule with max_num 3, the text becomes "2 of 3 products
        // selected".
        product_count.setText(selectedCount+" of "+this.productRule.max_num+" products selected");
    }


}
