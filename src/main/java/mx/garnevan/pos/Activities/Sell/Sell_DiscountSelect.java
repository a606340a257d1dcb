/*
 * Lets the user set a discount on a sale total, either as a percentage (switch checked, type 1) or
 * as a fixed amount (type 0), and shows the total after the discount. Starting values for the
 * total, amount and type come from the intent extras. Edits to the amount field are reformatted,
 * then `recalcTotal` re-reads the field, caps percentages at 100 and updates the shown total. Save
 * returns the type and amount as string extras with RESULT_OK.
 */
package mx.garnevan.pos.Activities.Sell;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppUtils;

import mx.garnevan.pos.R;

public class Sell_DiscountSelect extends AppCompatActivity {

    public TextView discount_quant;
    public TextView discount_ammount;
    public Switch discount_type;
    /**
     * 1 means a percentage discount and 0 means a fixed amount; the switch state is the source,
     * and `recalcTotal` re-reads it each time.
     */
    public int disc_type = 1;
    public Double disc_quant = 0.0;

    public Double total = 0.0;
    public Double total_after_discount = 0.0;
    /**
     * Guards the text watcher against re-entry, because replacing or setting the field's text
     * fires the watcher again.
     */
    public Boolean updating = false;

    /**
     * Both values are sent as strings, so the caller must parse them back.
     */
    public void SelectDiscount(int type,Double quant){
        Log.e("select discount 0",String.valueOf(type)+";"+String.valueOf(quant));
        Intent returnIntent = new Intent();
        returnIntent.putExtra("disc_type",String.valueOf(type));
        returnIntent.putExtra("disc_quant",quant.toString());
        setResult(Activity.RESULT_OK,returnIntent);
        finish();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fsell_discount_select);

        final  Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setTitle(getString(R.string.sell_discount));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle i = getIntent().getExtras();
        if (i != null) {
            // Extras are read from their string form, so each may arrive as a String or a number.
            // Keys that are absent keep the field defaults: total 0, amount 0 and percentage type.
            for (String k : i.keySet()) {
                if(k.equals("total")){
                    total = Double.valueOf(i.get(k).toString());
                }else if(k.equals("disc_quant")){
                    disc_quant = Double.valueOf(i.get(k).toString());
                }else if(k.equals("disc_type")){
                    disc_type = Integer.parseInt(i.get(k).toString());
                }
            }
        }
        Log.e("disc_quant",":"+disc_quant);

        discount_type = (Switch) findViewById(R.id.discount_type);
        if (disc_type == 1){
            discount_type.setChecked(true);
        }else{
            discount_type.setChecked(false);
        }
        discount_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(discount_type.isChecked()){
                    disc_type  = 1;
                }else{
                    disc_type = 0;
                }
                recalcTotal();
            }
        });

        discount_quant = (TextView) findViewById(R.id.discount_quant);
        Log.e("getMileFromDouble1",":" + disc_quant);
        Log.e("getMileFromDouble2", AppUtils.getMileFromDouble(disc_quant));
        discount_quant.setText(AppUtils.getMileFromDouble(disc_quant));
        // Accepts digits, comma, dot and the app's decimal separator.
        discount_quant.setKeyListener(DigitsKeyListener.getInstance("0123456789,."+AppUtils.decimal_separator));
        discount_quant.addTextChangedListener(new TextWatcher(){

            @Override
            public void afterTextChanged(Editable arg0) {
                // The edit is replaced with its formatted form while `updating` is true, so the
                // nested watcher call from the replace does nothing.
                if(!updating){
                    updating = true;
                    arg0.replace(0,arg0.length(), AppUtils.getMileFromDouble(discount_quant.getText().toString()));
                    disc_quant = AppUtils.getDoubleFromMile(discount_quant.getText().toString());
                    recalcTotal();
                    updating = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,int before, int count) {
            }
        });

        discount_ammount = (TextView) findViewById(R.id.discount_ammount);


        Button btn_discount_save =(Button) findViewById(R.id.btn_discount_save);
        btn_discount_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectDiscount(disc_type,disc_quant);
            }
        });

        // Shows the total after discount for the starting values before any edit.
        recalcTotal();
    }

    /**
     * The switch and the field text are re-read each time, so the shown total never depends on
     * stale field values.
     */
    public void recalcTotal(){
        if(discount_type.isChecked()){
            disc_type  = 1;
        }else{
            disc_type = 0;
        }
        // Reset first so a parse failure in the try block leaves a zero discount.
        disc_quant = 0.0;
        try{
            disc_quant  = AppUtils.getDoubleFromMile(discount_quant.getText().toString());
            // Only percentages are capped. A fixed amount is used as typed, and writing back the
            // cap re-enters the text watcher unless an update is already in progress.
            if(disc_quant > 100 && disc_type == 1){
                disc_quant = 100.0;
                discount_quant.setText(AppUtils.getMileFromDouble(disc_quant));
            }
        }catch (Exception e){
            Log.e("Error:",e.getMessage());
        }
        // Example with a total of 250: 10 as a percentage gives 250 - 0.10 * 250 = 225, and 30 as
        // a fixed amount gives 220.
        if (disc_type == 1){
            total_after_discount = total - (disc_quant/100)*total;
        }else{
            total_after_discount = total - disc_quant;
        }
        discount_ammount.setText(AppUtils.getMoneyFormat(String.valueOf(total_after_discount),getApplicationContext()));
    }

}
