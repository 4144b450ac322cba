/*
 * One toggle button for a single product within a product group. A tap selects the product if the
 * group's limit allows, which adds it to the cart's selectedProducts and raises the group's
 * selectedCount. A tap on a selected product deselects it and undoes both, and every tap then has
 * the group redraw its counter. The product and productGroupFragment fields must be set before the
 * view is created, as ProductGroupFragment does when it adds each fragment. onBackPressed asks the
 * user to confirm leaving, then drops the application's form and cart.
 */
package fragments.payment;

import activities.MyApplication;
import activities.PaymentActivity;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import application.oneonone.R;

import com.google.android.material.snackbar.Snackbar;

import communication.models.CProduct;

import utils.ProgressBarDialog;

public class ProductFragment extends Fragment implements View.OnClickListener {

    public CProduct product;
    private ProgressBarDialog progressBarDialog;
    public boolean selected = false;
    public MyApplication myApplication;
    ProductGroupFragment productGroupFragment;

    public ProductFragment() {
        // Required empty public constructor
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view= inflater.inflate(R.layout.fragment_product, container, false);

        Button addButton = view.findViewById(R.id.product_btn);
        // product is read here, so it must be set before the fragment is added.
        addButton.setText(this.product.name);
        addButton.setOnClickListener(this);
        myApplication = (MyApplication)getActivity().getApplicationContext();

        ((PaymentActivity)getActivity()).minimizeKeyboard();
        return view;
    }
    @Override
    public void onClick(View v) {
        if(!selected){
            // The limit is checked against the group's shared count. With maxCount 2 and two
            // products already picked, a third tap only shows a message naming the limit and
            // changes nothing.
            if(productGroupFragment.selectedCount< productGroupFragment.maxCount){
                selected = true;
                productGroupFragment.selectedCount+=1;
                myApplication.cart.selectedProducts.add(this.product);
                v.setBackgroundColor(Color.parseColor("#89e284"));
                ((Button)v).setTextColor(Color.parseColor("#ffffff"));
            }else{
                Snackbar.make(getView(), "You are only allowed to add "+ productGroupFragment.maxCount+" "+productGroupFragment.product_type+" products", Snackbar.LENGTH_LONG).show();
            }
        }else{
            //remove this product from the list
            v.setBackgroundColor(Color.parseColor("#ffffff"));
            ((Button)v).setTextColor(ContextCompat.getColor(getContext(), R.color.flow));
            productGroupFragment.selectedCount-=1;
            selected = false;
            // Presence is checked before removing; List.remove(Object) drops the first element
            // equal to this product.
            if(myApplication.cart.selectedProducts.contains(this.product)){
                myApplication.cart.selectedProducts.remove(this.product);
            }
        }
        // Runs after every tap, including a refused one.
        productGroupFragment.updateText();
    }

    public void onBackPressed() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Are you sure you want to exit this process? All of your data will be lost.");
        // The dialog is cancelable, so back or a tap outside closes it with nothing changed.
        builder.setCancelable(true);

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                MyApplication myApplication = (MyApplication)getActivity().getApplicationContext();
                myApplication.registrationForm = null;
                // Both are set to null before finish, so the application keeps no registration or
                // cart data from this run.
                myApplication.cart = null;
                getActivity().finish();

            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();

    }


}
