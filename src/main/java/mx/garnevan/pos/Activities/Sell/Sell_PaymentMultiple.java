/*
 * Lets the cashier split a sale's total across several payments, then either finish the sale or
 * store it as a pending ticket. onCreate builds a SellCart (new, or loaded from the ticket_id
 * extra), shows its total and binds a list adapter over the cart's selected payments. The add and
 * edit dialogs change that list, and each change runs recalcTotal, which recomputes residue (paid
 * minus total) and relabels the finish button. Finishing needs residue >= 0, saves with save(true)
 * and opens Sell_Done. Saving copies the adapter's payments into the cart, may first ask for a
 * note and a schedule, saves with save(false) and returns RESULT_OK to the caller.
 */
package mx.garnevan.pos.Activities.Sell;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import app.adapters.PaymentListAdapter;

import app.util.AppDatabaseHelper;
import app.util.AppUtils;
import app.util.SellCart;

import app.models.Client;
import app.models.Payment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import mx.garnevan.pos.R;

public class Sell_PaymentMultiple extends AppCompatActivity {
    /**
     * Holds the menu inflated in onCreateOptionsMenu; it stays null until the action bar menu has
     * been created.
     */
    public Menu top_menu=null;
    private PaymentListAdapter mAdapter;
    public RecyclerView recycler_payments;
    /**
     * Sale amount due, read once from the cart in onCreate. recalcTotal, the finish button and
     * endShop all compare or report against it.
     */
    public Double total=0.0;
    /**
     * Paid amount minus total. It is rewritten by recalcTotal and by the finish button before
     * endShop sends it on as the change.
     */
    public Double residue=0.0;
    /**
     * Re-entry guard shared by the amount watchers of both dialogs. Replacing the text inside
     * afterTextChanged fires the watcher again, and this flag makes that nested call do nothing,
     * so the text is reformatted once per edit.
     */
    public Boolean updating = false;
    private AppDatabaseHelper DB;
    public TextView payment_residue;
    public SellCart shopping_cart;
    public Button btn_payment_total;
    public Client selectedClient=null;
    /**
     * Empty means a new sale. Otherwise it is the id of a stored ticket: onCreate loads that
     * ticket, and saveShop skips the note dialog.
     */
    public String ticket_id="";
    private List<Payment> paymentList= new ArrayList<>();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fsell_payment_multiple);
        Bundle extras1 = getIntent().getExtras();
        // VERIFY USABLE  PROPERTIES
        if (extras1 != null) {
            // Only the ticket_id extra is used. Its value goes through toString, so an extra of
            // any type is accepted.
            for (String key : extras1.keySet()) {
                if(key.equals("ticket_id")){
                    ticket_id=extras1.get(key).toString();
                }
            }
        }
        // With no ticket id, a cart is built for the current sale. With one, the stored ticket is
        // loaded through the three-argument constructor.
        if(ticket_id.equals("")){
            shopping_cart=new SellCart(Sell_PaymentMultiple.this);
        }
        else{
            shopping_cart=new SellCart(Sell_PaymentMultiple.this, ticket_id, false);
        }
        selectedClient=shopping_cart.getSelectedClient();
        // The total is captured once here, and the payments are measured against it for the rest
        // of the activity.
        total=shopping_cart.getTotal();
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        this.setTitle(getString(R.string.sell_multiple));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        payment_residue=(TextView) findViewById(R.id.payment_residue);
        TextView payment_ammount=findViewById(R.id.payment_ammount);
        Button btn_payment_save=(Button) findViewById(R.id.btn_payment_save);
        // On the default subscription the save-for-later button is hidden and gets no listener, so
        // only finishing the sale is offered.
        if(AppUtils.getSuscription(Sell_PaymentMultiple.this.getApplicationContext()).equals(AppUtils.default_suscription)){
            btn_payment_save.setVisibility(View.GONE);
        }else{
            btn_payment_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveShop();

                }
            });
        }
        if(AppUtils.getSuscription(Sell_PaymentMultiple.this).equals(AppUtils.default_suscription)){
            btn_payment_save.setVisibility(View.GONE);
        }

        btn_payment_total=(Button) findViewById(R.id.btn_payment_total);
        btn_payment_total.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recomputes residue from the list as it is at click time. Example: total 250 with
                // payments of 200 and 100 gives residue 50, so the sale ends. A single payment of
                // 200 gives -50, and the alert is shown instead.
                Double items_restantes= Double.valueOf(0);
                for(int i = 0; i < mAdapter.getItemCount(); i++) {
                    items_restantes+= mAdapter.getItem(i).getTotal();
                }
                residue= items_restantes-total;
                if(residue>=0) {
                    endShop();
                }else{
                    new AlertDialog.Builder(Sell_PaymentMultiple.this)
                            .setMessage(getString(R.string.sell_amount_less))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which){}})
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }
        });
        // Shows the due amount with thousands formatting. The key listener limits typed characters
        // to digits, comma and dot.
        payment_ammount.setText(AppUtils.getMileFormat(total.toString()));
        payment_ammount.setKeyListener(DigitsKeyListener.getInstance("0123456789,."));
        // Runs before the adapter is set up. Both payment dialogs later read
        // shopping_cart.credit_has to decide whether credit is listed.
        shopping_cart.checkCreditAvailable();
        // Orientation 1 makes a vertical list, and false means it is not reversed.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, 1, false);
        recycler_payments = (RecyclerView) findViewById(R.id.recycler_payment_list);
        recycler_payments.setLayoutManager(mLayoutManager);
        // The adapter is given the cart's selected_payments, so payments already on a loaded
        // ticket appear in the list and count in the first recalcTotal.
        mAdapter = new PaymentListAdapter(shopping_cart.selected_payments, this);
        recycler_payments.setAdapter(mAdapter);
        // Sets the change text and the button label for whatever payments the cart started with.
        recalcTotal();
    }

    /**
     * Removes the payment at the given adapter position, refreshes the list and recomputes
     * residue. The edit dialog's delete button calls it.
     */
    public void deletePayment(int position){
        mAdapter.remove(mAdapter.getItem(position));
        mAdapter.notifyDataSetChanged();
        Log.e("Delete Payment",":"+position);
        recalcTotal();
    }
    /**
     * Opens a dialog prefilled with the payment at position, where the user can change its type
     * and amount or delete it. The type list is built with the same rule as in the add dialog, so
     * both dialogs offer the same labels.
     */
    public void editPayment(int position){
        //Alert Dialog to use
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
        alertDlg.setTitle("Agregar pago");
        LayoutInflater inflater = getLayoutInflater();
        final LinearLayout genericLayoutDlg = (LinearLayout)inflater.inflate(R.layout._layout_dialog_custom, null);
        genericLayoutDlg.setPadding(38,34,38,0);
        //Spinner
        final Spinner payment_type = new Spinner(Sell_PaymentMultiple.this);
        payment_type.setGravity(Gravity.TOP | Gravity.LEFT);
        payment_type.setVisibility(View.VISIBLE);
        //Add text and SetAdapter to the Spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        dataAdapter.add(getString(R.string.payment_cash));
        dataAdapter.add(getString(R.string.payment_card));
        // Here credit is listed only when the cart has credit and the user holds the
        // menu_sell_credit permission, as in the add dialog.
        if(shopping_cart.credit_has && AppUtils.hasPermission(Sell_PaymentMultiple.this,"menu_sell_credit")){
            dataAdapter.add(getString(R.string.payment_credit));
        }
        dataAdapter.add(getString(R.string.payment_other));
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        payment_type.setAdapter(dataAdapter);
        // Preselects the entry whose label equals the payment's stored type. If no label matches,
        // the spinner stays on its first entry (cash), and saving stores that type.
        for (int i = 0; i < payment_type.getCount(); i++) {
            Payment pos=mAdapter.getItem(position);
            String type=pos.getType();
            String spinner_item= payment_type.getItemAtPosition(i).toString();
            if(type.equals(spinner_item)) {
                payment_type.setSelection(i);
            }
        }
        genericLayoutDlg.addView(payment_type);
        LinearLayout.LayoutParams paramsParent = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        final EditText input2 = new EditText(this);
        input2.setKeyListener(android.text.method.DigitsKeyListener.getInstance("0123456789,."));
        // Prefills the amount in the same thousands format the watcher below produces, so the
        // first edit does not jump.
        input2.setText(AppUtils.getMileFromDouble(mAdapter.getItem(position).getTotal().toString()));
        input2.addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable editable) {
                // Reformats the whole text with thousands separators after each edit. The updating
                // flag stops the replace call from recursing into this method.
                if(!updating){
                    updating=true;
                    editable.replace(0,editable.length(),AppUtils.getMileFromDouble(input2.getText().toString()));
                    updating=false;
                }
            }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });
        TextInputLayout inputLayout = new TextInputLayout(this,null);
        inputLayout.setLayoutParams(params);
        inputLayout.addView(input2, paramsParent);
        inputLayout.setHint("Monto");
        genericLayoutDlg.addView(inputLayout);
        alertDlg.setView(genericLayoutDlg);

        // add the default buttons
        alertDlg.setPositiveButton("Guardar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The amount is parsed back from the formatted text. Both fields are written on
                // the existing Payment object, then the list is refreshed and residue recomputed.
                mAdapter.getItem(position).setTotal(AppUtils.getDoubleFromMile(input2.getText().toString()));
                mAdapter.getItem(position).setType(payment_type.getSelectedItem().toString(),Sell_PaymentMultiple.this);
                mAdapter.notifyDataSetChanged();
                recalcTotal();
                dialog.cancel();
            }
        });
        alertDlg.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDlg.setNeutralButton("Eliminar ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Deletes by position, which is still valid because the list cannot change while
                // this dialog is open.
                deletePayment(position);
                dialog.cancel();
            }
        });
        final AlertDialog dialog = alertDlg.create();
        dialog.show();
        // getButton returns the button only once the dialog has been shown, which is why the red
        // colour for the delete button is set after show().
        Button button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        button.setTextColor(Color.RED);

    }

    public void endShop(){
        // A new list replaces the cart's selected_payments and is filled from the adapter, so the
        // cart saves exactly the payments currently shown.
        shopping_cart.selected_payments=new ArrayList<>();
        for(int i = 0; i < mAdapter.getItemCount(); i++) {
            Payment item=mAdapter.getItem(i);
            shopping_cart.selected_payments.add(item);
        }
        shopping_cart.setPaymentType("payment_multiple");
        // An empty id from save(true) means the sale was not stored, and the user stays on this
        // screen.
        String ticket_id=shopping_cart.save(true);
        if(!ticket_id.equals("")){
            Intent intent = new Intent(Sell_PaymentMultiple.this, Sell_Done.class);
            // Clearing the task means Back from Sell_Done does not lead to this sale. The total
            // and the change (residue) are passed along for display.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("ticket_id",ticket_id);
            intent.putExtra("ticket_total",total);
            intent.putExtra("ticket_residue",residue);
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.payment, menu);
        top_menu=menu;
        // Only the add-payment action is active. The client action in the shared payment menu is
        // hidden, disabled and stripped of its icon.
        top_menu.findItem(R.id.menu_payment_add).setEnabled(true);
        top_menu.findItem(R.id.menu_client_add).setVisible(false);
        top_menu.findItem(R.id.menu_client_add).setEnabled(false);
        top_menu.findItem(R.id.menu_client_add).setIcon(null);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Builds the add-payment dialog: a type spinner and an amount field formatted as the user
        // types.
        if (item.getItemId() == R.id.menu_payment_add) {
            //Alert Dialog to use
            AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
            alertDlg.setTitle(getString(R.string.sell_payment_add));
            LayoutInflater inflater = getLayoutInflater();
            final LinearLayout genericLayoutDlg = (LinearLayout)inflater.inflate(R.layout._layout_dialog_custom, null);
            genericLayoutDlg.setPadding(38,34,38,0);
            //Spinner
            final Spinner payment_type = new Spinner(Sell_PaymentMultiple.this);
            payment_type.setGravity(Gravity.TOP | Gravity.LEFT);
            payment_type.setVisibility(View.VISIBLE);
            //Add text and SetAdapter to the Spinner
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
            dataAdapter.add(getString(R.string.payment_cash));
            dataAdapter.add(getString(R.string.payment_card));
            // Credit is listed only when the cart has credit and the user holds the
            // menu_sell_credit permission. Otherwise only cash, card and other are offered.
            if(shopping_cart.credit_has && AppUtils.hasPermission(Sell_PaymentMultiple.this,"menu_sell_credit")){
                dataAdapter.add(getString(R.string.payment_credit));
            }
            dataAdapter.add(getString(R.string.payment_other));
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            payment_type.setAdapter(dataAdapter);
            genericLayoutDlg.addView(payment_type);

            LinearLayout.LayoutParams paramsParent = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            final EditText input2 = new EditText(this);
            input2.setKeyListener(android.text.method.DigitsKeyListener.getInstance("0123456789,."));
            input2.addTextChangedListener(new TextWatcher(){
                @Override
                public void afterTextChanged(Editable editable) {
                    // Same guarded reformatting as in the edit dialog. Both dialogs share the
                    // updating flag, and only one dialog can be editing at a time.
                    if(!updating){
                        updating=true;
                        editable.replace(0,editable.length(),AppUtils.getMileFromDouble(input2.getText().toString()));
                        updating=false;
                    }
                }
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            });
            TextInputLayout inputLayout = new TextInputLayout(this,null);
            inputLayout.setLayoutParams(params);
            inputLayout.addView(input2, paramsParent);
            inputLayout.setHint(getString(R.string.sell_payment_quantity));
            genericLayoutDlg.addView(inputLayout);
            alertDlg.setView(genericLayoutDlg);

            // add the default buttons
            alertDlg.setPositiveButton(getString(R.string.btn_add), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The selected spinner label becomes the payment type, and the amount is
                    // parsed back from its formatted text.
                    payment_to_insert(payment_type.getSelectedItem().toString(),AppUtils.getDoubleFromMile(input2.getText().toString()));
                }
            });
            alertDlg.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alertDlg.show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The parameter total is the new payment's amount and hides the field holding the sale total.
     * The method flags the cart as edited, appends the payment and recomputes residue.
     */
    public void payment_to_insert(String type, Double total){
        Log.e("Add Payment",":"+type+" = "+total.toString());
        shopping_cart.setEdited(true);
        mAdapter.add(new Payment(type,total,this));
        mAdapter.notifyDataSetChanged();
        recalcTotal();
    }
    /**
     * Sums the listed payments into the paid amount and sets residue to paid minus total. Example:
     * total 100 with payments 60 and 50 gives residue 10, so the change shows 10 and the button
     * reads finish. With only 60 paid, residue is -40: the change shows 0 and the button shows a
     * remaining 40.
     */
    public void recalcTotal(){
        Double items_restantes= Double.valueOf(0);
        for(int i = 0; i < mAdapter.getItemCount(); i++) {
            items_restantes+= mAdapter.getItem(i).getTotal();
        }
        residue= items_restantes-total;
        if(residue>=0){
            payment_residue.setText(getString(R.string.sell_quantity_change)+": "+AppUtils.getMoneyFormat(String.valueOf(residue),this.getApplicationContext()));
            btn_payment_total.setText(getString(R.string.sell_finish));
        }else{
            payment_residue.setText(getString(R.string.sell_quantity_change)+": "+AppUtils.getMoneyFormat(String.valueOf("0.0"),this.getApplicationContext()));
            // Remaining is computed as total minus paid, the positive form of the negative
            // residue.
            btn_payment_total.setText(getString(R.string.sell_remaining)+": "+AppUtils.getMoneyFormat(String.valueOf(total-items_restantes),this.getApplicationContext()));
        }
    }
    public void saveShop(){
        // A new sale first gets a dialog for a note and an optional schedule. A loaded ticket goes
        // straight to saveShopAction and keeps its existing note.
        if(ticket_id.equals("")){
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getString(R.string.sell_save));

            // Set up the input
            final LinearLayout client_note=new LinearLayout(this.getApplicationContext());
            client_note.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            client_note.setOrientation(LinearLayout.VERTICAL);
            client_note.setPadding(40, 40, 40, 80);
            TextView notetext = new TextView(this);
            notetext.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            notetext.setSingleLine();
            notetext.setText(getString(R.string.client_note));
            client_note.addView(notetext);
            final EditText input0 = new EditText(this);
            input0.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            input0.setInputType(InputType.TYPE_CLASS_TEXT);
            input0.setText(shopping_cart.due_note);
            input0.setSingleLine();
            client_note.addView(input0);
            // The switch starts checked when the cart already has a schedule date, so a previously
            // scheduled order reopens with its date and hour fields shown.
            final Switch Switch0 = new Switch(new ContextThemeWrapper(this, R.style.SCBSwitch));
            Switch0.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            Switch0.setChecked(false);
            Switch0.setText(getString(R.string.order_schedule));
            Switch0.setPadding(0,40,0,0);
            if(shopping_cart.schedule_date.equals("")){
                Switch0.setChecked(false);
            }else{
                Switch0.setChecked(true);
            }
            client_note.addView(Switch0);

            final LinearLayout layout_date_hour=new LinearLayout(this.getApplicationContext());
            layout_date_hour.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            layout_date_hour.setOrientation(LinearLayout.VERTICAL);
            layout_date_hour.setPadding(0, 40, 0, 0);
            TextView date_text = new TextView(this);
            date_text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            date_text.setSingleLine();
            date_text.setText(getString(R.string.transaction_date));
            layout_date_hour.addView(date_text);
            final EditText input2 = new EditText(this);
            input2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            input2.setInputType(InputType.TYPE_CLASS_DATETIME);
            // The field cannot be focused, so the keyboard never opens. Taps open a date picker
            // instead.
            input2.setFocusable(false);
            input2.setClickable(true);
            input2.setText(shopping_cart.schedule_date);
            input2.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    final Calendar c = Calendar.getInstance();
                    int year = c.get(Calendar.YEAR);
                    int month = c.get(Calendar.MONTH);
                    int day = c.get(Calendar.DAY_OF_MONTH);
                    // Reads the date back from the yyyy-MM-dd text. If the field is empty, the
                    // picker opens on today's date.
                    if(!input2.getText().toString().equals("")){
                        String date=input2.getText().toString();
                        String[] parts = date.split("-");
                        year = Integer.valueOf(parts[0]);
                        month = Integer.valueOf(parts[1]);
                        // The text holds months 1 to 12, while the picker counts months from 0, so
                        // the value is lowered by one here and raised by one in onDateSet.
                        month--;
                        day = Integer.valueOf(parts[2]);
                    }
                    DatePickerDialog dialog = new DatePickerDialog(v.getContext(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // Writes the date zero-padded as yyyy-MM-dd. Example: the picker's
                            // month 2, day 5 of 2024 becomes 2024-03-05, which the split on '-'
                            // above reads back.
                            input2.setText(new StringBuilder()
                                    .append(String.format("%04d", year)).append("-")
                                    .append(String.format("%02d", monthOfYear + 1)).append("-")
                                    .append(String.format("%02d", dayOfMonth)).toString());
                        }
                    }, year, month, day);
                    dialog.show();
                }
            });
            layout_date_hour.addView(input2);

            TextView hour_text = new TextView(this);
            hour_text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            hour_text.setSingleLine();
            hour_text.setText(getString(R.string.transaction_hour));
            layout_date_hour.addView(hour_text);
            final EditText input3 = new EditText(this);
            input3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            input3.setInputType(InputType.TYPE_CLASS_DATETIME);
            input3.setFocusable(false);
            input3.setClickable(true);
            input3.setText(shopping_cart.schedule_hour);
            input3.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    final Calendar c = Calendar.getInstance();
                    int HOUR = c.get(Calendar.HOUR_OF_DAY);
                    int MINUTE = c.get(Calendar.MINUTE);
                    // Reads the time back from the HH:mm text. If the field is empty, the picker
                    // opens at the current hour and minute.
                    if(!input3.getText().toString().equals("")){
                        String date=input3.getText().toString();
                        String[] parts = date.split(":");
                        HOUR = Integer.valueOf(parts[0]);
                        MINUTE = Integer.valueOf(parts[1]);
                    }
                    // false shows the picker in 12-hour mode, but onTimeSet writes 24-hour
                    // zero-padded HH:mm, the format parsed above.
                    TimePickerDialog dialog = new TimePickerDialog(v.getContext(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
                            input3.setText(new StringBuilder()
                                    .append(String.format("%02d", selectedHour)).append(":")
                                    .append(String.format("%02d", selectedMinute)).toString());
                        }
                    }, HOUR, MINUTE, false);
                    dialog.show();
                }
            });
            layout_date_hour.addView(input3);

            // Turning the switch off hides the date and hour fields and empties them, so setNote
            // receives empty schedule strings.
            Switch0.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if(Switch0.isChecked()){
                        layout_date_hour.setVisibility(View.VISIBLE);
                    }else{
                        layout_date_hour.setVisibility(View.GONE);
                        input2.setText("");
                        input3.setText("");
                    }
                }
            });
            // Applies the switch's starting state, clearing the fields too when it starts off.
            if(Switch0.isChecked()){
                layout_date_hour.setVisibility(View.VISIBLE);
            }else{
                layout_date_hour.setVisibility(View.GONE);
                input2.setText("");
                input3.setText("");
            }
            client_note.addView(layout_date_hour);

            alert.setView(client_note);
            // The buttons are created with null listeners, and the OK handler is attached in
            // onShow. This way a validation error can keep the dialog open instead of letting it
            // close on click.
            final AlertDialog dialog = alert.setPositiveButton(android.R.string.ok, null).setNegativeButton(android.R.string.cancel, null).create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {

                    Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String field_schedule_date = input2.getText().toString();
                            String field_schedule_hour = input3.getText().toString();
                            // A date is required only when the order is scheduled. The hour may be
                            // left empty.
                            if (Switch0.isChecked() && field_schedule_date.equals("")) {
                                input2.setError(getString(R.string.error_field_required));
                            } else {
                                String note = input0.getText().toString();
                                // The note and schedule are stored on the cart before
                                // saveShopAction, so the save includes them. The dialog closes
                                // only after the save has been attempted.
                                shopping_cart.setNote(note, field_schedule_date, field_schedule_hour);
                                saveShopAction();
                                dialog.dismiss();
                            }
                        }
                    });
                }
            });
            dialog.show();
        }else{
            saveShopAction();
        }
    }

    /**
     * Copies the adapter's payments into a new cart list, marks the payment type as multiple, and
     * saves with save(false) instead of the true used when finishing a sale.
     */
    public void saveShopAction(){
        shopping_cart.selected_payments=new ArrayList<>();
        for(int i = 0; i < mAdapter.getItemCount(); i++) {
            Payment item=mAdapter.getItem(i);
            shopping_cart.selected_payments.add(item);
        }
        shopping_cart.setPaymentType("payment_multiple");
        String ticket_id=shopping_cart.save(false);
        // Only a non-empty ticket id ends the activity. The ticket and finish extras, each set to
        // "1", together with RESULT_OK, tell the calling activity that the ticket was stored.
        if(!ticket_id.equals("")){
            Intent returnIntent = new Intent();
            returnIntent.putExtra("ticket","1");
            returnIntent.putExtra("finish","1");
            setResult(Activity.RESULT_OK,returnIntent);
            finish();
        }
    }
}
