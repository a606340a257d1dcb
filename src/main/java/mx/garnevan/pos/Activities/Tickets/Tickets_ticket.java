/*
 * Edits a saved sale ticket. It resolves the ticket id from the launching intent through the
 * database, then loads that ticket's cart, client, discount, taxes and due note through SellCart.
 * Products come into the cart from a paged search list, from barcode scans, or from a quick
 * manual-entry dialog. Cart lines can be edited or removed by swipe, and every cart change is
 * written back with setSelectedProducts and then shown through recalcTotal. List paging shares
 * currentPage, totalPage and isLoading between loadProductsListPage and the scroll listener. Child
 * screens for client, discount, payment, scan, print and taxes report back through
 * onActivityResult, keyed by the AppUtils request codes.
 */
package mx.garnevan.pos.Activities.Tickets;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.SellProductAdapter;
import app.adapters.SellProductsAdapter;
import base.BaseActivity;
import validation.FieldValidator;
import ui.RecyclerViewUtils;
import app.models.Client;
import app.models.Product2;
import app.models.Product;
import app.models.Tax;
import app.util.AppDatabaseHelper;
import app.util.AppUtils;
import app.util.CurrencyEditText;
import app.util.EndlessScrollListener;
import app.util.SellCart;
import app.util.SessionManager;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import mx.garnevan.cropper.CropHelper;
import mx.garnevan.pos.Activities.ActivityScan;
import mx.garnevan.pos.Activities.Sell.Sell_ClientSelect;
import mx.garnevan.pos.Activities.Sell.Sell_DiscountSelect;
import mx.garnevan.pos.Activities.Sell.Sell_Payment;
import mx.garnevan.pos.Activities.Sell.Sell_PaymentMultiple;
import mx.garnevan.pos.Activities.Sell.Sell_Taxes;
import mx.garnevan.pos.Activities.Transactions.Transactions_ticket;
import mx.garnevan.pos.Helper.CustomEditText;
import mx.garnevan.pos.Helper.SwipeListener;
import mx.garnevan.pos.R;

/**
 * Keeps two separate lists: cartList holds the ticket's lines and is mirrored into shopping_cart
 * after each change, while productsList backs the product browser and is cleared and refilled page
 * by page.
 */
public class Tickets_ticket extends BaseActivity {

    public String TAG = "Tickets_ticket";
    /**
     * Captured in onCreateOptionsMenu so that the clear-cart action and the client-select result
     * can reach the client label in the toolbar; it stays null until the menu has been created.
     */
    public Menu top_menu = null;

    /**
     * Starts empty and is filled from the "ticket_id" extra, then replaced by the value from
     * getCorrectId; SellCart, the payment, print and tax screens, and the delete in
     * onOptionsItemSelected all use it.
     */
    public String ticket_id = "";

    /**
     * Both flags are reset by addProductWithID and addProductWithBarcode before each lookup; if
     * either is true, the product goes through the addQuickProduct dialog instead of straight into
     * the cart.
     */
    public Boolean ask_cant = false;
    public Boolean ask_price = false;
    /**
     * Holds the last product row read by an id or barcode lookup; null afterwards means no active
     * product matched.
     */
    public Product2 sellproductmodel;
    /**
     * Comes from SellCart in initShoppingCart; the client-select result changes this same object's
     * name and id and then saves it back.
     */
    public Client selectedClient = null;

    /**
     * Gets a new helper in each method that queries, and that method opens and closes it.
     */
    private AppDatabaseHelper DB;
    /**
     * Browser adapter over productsList; loadProductListAnimator replaces it with a new instance,
     * so any code that keeps an older reference ends up pointing at a detached adapter.
     */
    private SellProductsAdapter mListAdapter;
    /**
     * Cart adapter built over the cartList reference; the list is changed in place afterwards so
     * that the adapter keeps seeing it.
     */
    private SellProductAdapter mAdapter;
    /**
     * totalPage is recomputed from a row count whenever page 1 loads; isLoading goes true in
     * loadMoreItems and false at the end of loadProductsListPage, which stops the scroll listener
     * from asking twice for the same page.
     */
    private int totalPage = 0;
    private boolean isLoading =false;
    private boolean isLastPage = false;
    private int currentPage = 1;
    private EndlessScrollListener productScrollListener;

    public RecyclerView recycler_cart, recycler_product_list;


    /**
     * grant_total is the final amount after discount and taxes, sell_total the subtotal before
     * discount; recalcTotal fills both, and sell_total is what the discount screen receives.
     */
    public Double grant_total = 0.0;
    public Double sell_total = 0.0;
    public Double disc_quant = 0.0;
    /**
     * A value of 1 makes disc_quant a percentage in recalcTotal; any other value treats disc_quant
     * as a fixed amount.
     */
    public int disc_type = 1;
    /**
     * Set from the scanner's "scan_next" result; while true, adding, cancelling or failing to find
     * a scanned product relaunches the scanner with "scanContinue".
     */
    public boolean scan_next = false;
    public SellCart shopping_cart;
    public Button btn_sell_product_hide;

    /**
     * Page size of the product browser; used both as the SQL LIMIT and as the divisor for
     * totalPage.
     */
    private int notes_limit = 30;
    /**
     * True only while the product list was opened with the eye button; in that mode, adding a
     * product or clearing the search keeps the list open, and Back closes the list instead of the
     * screen.
     */
    private boolean eye_display = false;


    /**
     * Replaced by SellCart's list in initShoppingCart before mAdapter is built, so that the
     * adapter and this field share one list object.
     */
    private List<Product2> cartList = new ArrayList<>();
    private List<Product> productsList = new ArrayList<Product>();
    public RelativeLayout sell_product_list_scroll;
    public  Button sell_list,sell_viewlist;
    public  Drawable sell_drawable_left,sell_drawable_right;
    public  CustomEditText sell_product_filter;
    public  Button btn_sell_print,btn_sell_make;
    public TextView due_note;


    /**
     * Sentinel labels: category_all is put first in the spinner and means no category filter, and
     * category_none is the SQL fallback name for products without a category; loadProductsListPage
     * compares the spinner text against both.
     */
    public String category_all = "TODAS LAS CATEGORÍAS";
    public String category_none = "- Sin asignar -";
    public Spinner category_selected;
    public ArrayAdapter<String> category_selected_adapter;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fsell_orders);

        // Scans every extra and takes "ticket_id" through toString, so the extra can be either a
        // number or a string; with no extras the id stays empty.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {

            for (String key : bundle.keySet())
            {
                if(key.equals("ticket_id")){

                    ticket_id = bundle.get(key).toString();
                }
            }
        } else {
           Log.e(TAG, "BUNDLE IS NULL");
        }



        // getCorrectId maps the passed id for the cnpr_sales table; if it throws, the error is
        // logged and ticket_id keeps the intent value. This must happen before initShoppingCart,
        // because SellCart is built from ticket_id.
        AppDatabaseHelper db = new AppDatabaseHelper(Tickets_ticket.this);
        db.open();

        try{
            Log.e("Inserted_done_1", ":"+ticket_id);
            ticket_id = db.getCorrectId("cnpr_sales",ticket_id);
            Log.e("Inserted_done_2", ":"+ticket_id);
        } catch (Exception e ){
            Log.e("ERROR", e.getMessage());
        }
        db.close();

        due_note = ((TextView) findViewById(R.id.due_note));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must run before the title and the due note read shopping_cart, because both read fields
        // it sets.
        initShoppingCart();

        setTitle(getString(R.string.menu_tickets)+" "+shopping_cart.num_ticket);


        // Prepends the hour and then the date, giving "date hour | note"; for example, hour
        // "09:30" with note "Back door" gives "<date> 09:30 | Back door", and an empty note leaves
        // a trailing "| ".
        String str_due_note = shopping_cart.due_note;

        if(!shopping_cart.schedule_hour.equals("")){
            str_due_note = shopping_cart.schedule_hour+" | "+str_due_note;
        }
        if(!shopping_cart.schedule_date.equals("")){
            str_due_note = shopping_cart.schedule_date+" "+ str_due_note;
        }

        due_note.setText(str_due_note);
        // Marquee scrolling only runs on a single-line view that is selected; a repeat limit of -1
        // makes it scroll without end.
        due_note.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        due_note.setSingleLine(true);
        due_note.setMarqueeRepeatLimit(-1);
        due_note.setSelected(true);


        ImageButton sell_duenote_edit = (ImageButton) findViewById(R.id.btn_duenote_edit);

        // Opens a dialog to edit the due note and an optional schedule; nothing is written to
        // shopping_cart unless OK passes validation.
        sell_duenote_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(Tickets_ticket.this);
                builder.setTitle(getString(R.string.sell_save));


                LinearLayout content_dialog = new LinearLayout(getApplicationContext());
                content_dialog.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                content_dialog.setOrientation(LinearLayout.VERTICAL);
                content_dialog.setPadding(40, 40, 40, 80);

                TextView note_label = new TextView(Tickets_ticket.this);
                note_label.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                note_label.setSingleLine();
                note_label.setText(getString(R.string.client_note));
                content_dialog.addView(note_label);



                EditText note_edit = new EditText(Tickets_ticket.this);
                note_edit.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                note_edit.setInputType(InputType.TYPE_CLASS_TEXT);
                note_edit.setText(shopping_cart.due_note);
                note_edit.setSingleLine();
                content_dialog.addView(note_edit);



                final Switch sell_program = new Switch(new ContextThemeWrapper(Tickets_ticket.this, R.style.SCBSwitch));
                sell_program.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                sell_program.setChecked(false);
                sell_program.setText(getString(R.string.order_schedule));
                sell_program.setPadding(0, 40, 0, 0);

                // The switch starts on whenever a schedule date is already saved; a saved hour
                // alone does not turn it on.
                if(shopping_cart.schedule_date.equals("") ){
                    sell_program.setChecked(false);
                } else {
                    sell_program.setChecked(true);
                }

                content_dialog.addView(sell_program);


                final LinearLayout sell_program_view = new LinearLayout(getApplicationContext());
                sell_program_view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                sell_program_view.setOrientation(LinearLayout.VERTICAL);
                sell_program_view.setPadding(0, 40, 0, 0);


                final TextView schedule_date_label = new TextView(Tickets_ticket.this);
                schedule_date_label.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                schedule_date_label.setSingleLine();
                schedule_date_label.setText(getString(R.string.transaction_date));
                sell_program_view.addView(schedule_date_label);

                // The field is not focusable, so no keyboard opens; tapping it opens a date
                // picker, and the text is only ever written by onDateSet.
                final EditText schedule_date = new EditText(Tickets_ticket.this);
                schedule_date.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                schedule_date.setInputType(InputType.TYPE_CLASS_DATETIME);
                schedule_date.setFocusable(false);
                schedule_date.setClickable(true);
                schedule_date.setText(shopping_cart.schedule_date);
                schedule_date.setOnClickListener(new View.OnClickListener() {
                                                     @Override
                                                     public void onClick(final View v) {
                                                         final Calendar currentDate = Calendar.getInstance();
                                                         int mYear = currentDate.get(Calendar.YEAR);
                                                         int mMonth = currentDate.get(Calendar.MONTH);
                                                         int mDay = currentDate.get(Calendar.DAY_OF_MONTH);

                                                         // get date from string
                                                         if(!FieldValidator.isEmpty(schedule_date, "")){
                                                             String[] date_selected = schedule_date.getText().toString().split("-");
                                                             mYear = Integer.valueOf(date_selected[0]);
                                                             mMonth = Integer.valueOf(date_selected[1])-1;
                                                             mDay = Integer.valueOf(date_selected[2]);
                                                         }


                                                         new DatePickerDialog(v.getContext(), new DatePickerDialog.OnDateSetListener() {

                                                             @Override
                                                             public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                                                 // Zero-pads each part and turns the picker's 0-based
                                                                 // month back into 1-based; year 2031, month index 2,
                                                                 // day 7 becomes "2031-03-07".
                                                                 schedule_date.setText(new StringBuilder().append(String.format("%04d",year)).append("-")
                                                                         .append(String.format("%02d",(monthOfYear + 1) )).append("-").append(String.format("%02d",dayOfMonth)).toString());

                                                             }
                                                         }, mYear, mMonth, mDay).show();
                                                     }
                                                 }
                );

                sell_program_view.addView(schedule_date);


                final TextView schedule_hour_label = new TextView(Tickets_ticket.this);
                schedule_hour_label.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                schedule_hour_label.setSingleLine();
                schedule_hour_label.setText(getString(R.string.transaction_hour));
                sell_program_view.addView(schedule_hour_label);

                final EditText schedule_hour = new EditText(Tickets_ticket.this);
                schedule_hour.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                schedule_hour.setInputType(InputType.TYPE_CLASS_DATETIME);
                schedule_hour.setFocusable(false);
                schedule_hour.setClickable(true);
                schedule_hour.setText(shopping_cart.schedule_hour);
                schedule_hour.setOnClickListener(new View.OnClickListener() {
                                                     @Override
                                                     public void onClick(final View v) {
                                                         final Calendar currentDate = Calendar.getInstance();
                                                         int mHour = currentDate.get(Calendar.HOUR_OF_DAY);
                                                         int mMinuts = currentDate.get(Calendar.MINUTE);


                                                         // get time from string
                                                         if(!FieldValidator.isEmpty(schedule_hour, "")){
                                                             String[] time_selected = schedule_hour.getText().toString().split(":");
                                                             mHour = Integer.valueOf(time_selected[0]);
                                                             mMinuts = Integer.valueOf(time_selected[1]);
                                                         }

                                                         // The picker is shown in 12-hour style, but
                                                         // hour_of_day is 0 to 23, so the stored text stays
                                                         // 24-hour: 14 and 5 become "14:05".
                                                         new TimePickerDialog(v.getContext(), new TimePickerDialog.OnTimeSetListener() {
                                                             @Override
                                                             public void onTimeSet(TimePicker timePicker, int hour_of_day, int minutes) {

                                                                 schedule_hour.setText( new StringBuilder().append(String.format("%02d",hour_of_day))
                                                                         .append(":").append(String.format("%02d",minutes)).toString());

                                                             }
                                                         }, mHour, mMinuts, false).show();
                                                     }

                                                 }
                );

                sell_program_view.addView(schedule_hour);

                // Turning the switch off also blanks both fields, so saving afterwards stores an
                // empty date and hour.
                sell_program.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (sell_program.isChecked()) {
                            sell_program_view.setVisibility(View.VISIBLE);
                        } else {
                            sell_program_view.setVisibility(View.GONE);
                            schedule_date.setText("");
                            schedule_hour.setText("");
                        }
                    }
                });

                // Applies the starting visibility; with no saved date the hour field is also
                // blanked, so a saved hour without a date does not carry into the saved result.
                if (sell_program.isChecked()) {
                    sell_program_view.setVisibility(View.VISIBLE);
                } else {
                    sell_program_view.setVisibility(View.GONE);
                    schedule_date.setText("");
                    schedule_hour.setText("");
                }





                content_dialog.addView(sell_program_view);

                // Add action buttons
                builder.setView(content_dialog)
                        .setPositiveButton(android.R.string.ok, null)
                        .setNegativeButton(android.R.string.cancel, null);

                final AlertDialog dialog = builder.create();

                // The positive Button can only be reached once the dialog is shown, which is why
                // its click handler is attached in onShow.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {

                        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                String str_schedule_date =  schedule_date.getText().toString();
                                String str_schedule_hour =  schedule_hour.getText().toString();


                                // A scheduled order needs a date; the hour may stay empty, and the
                                // return keeps the dialog open with the field error showing.
                                if (sell_program.isChecked()) {
                                    if (str_schedule_date.equals("")) {

                                        schedule_date.setError(getString(R.string.error_field_required));
                                        return;
                                    }

                                }

                                String due_note = note_edit.getText().toString();
                                // Saves the note, date and hour together; with the switch off, the
                                // date and hour saved are the blanked field texts.
                                shopping_cart.setNote(due_note,str_schedule_date,str_schedule_hour);


                                dialog.dismiss();
                            }
                        });
                    }
                });

                dialog.show();
            }
        });


        final LinearLayout sell_details = (LinearLayout) findViewById(R.id.sell_details);
        final Button sell_details_view = (Button) findViewById(R.id.sell_details_view);
        sell_details_view.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view){
                // Toggles the details panel and swaps the top icon to match: arrow-down while it
                // is open, info while it is closed.
                if(sell_details.getVisibility() == View.GONE ){
                    sell_details.setVisibility(View.VISIBLE);
                    sell_details_view.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable._ic_arrow_down_red, 0, 0);
                } else {
                    sell_details.setVisibility(View.GONE);
                    sell_details_view.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable._ic_info_red, 0, 0);

                }
            }
        });


        ImageButton sell_scan = (ImageButton) findViewById(R.id.sell_scan);
        sell_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Without camera permission it asks for it under request code 2011, which
                // onRequestPermissionsResult matches. Otherwise it starts the scanner and closes
                // the product browser, using the same steps as the permission-granted path.
                if (CropHelper.needsCameraPermission(getApplicationContext())) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 2011);
                } else {
                    Intent intent = new Intent(getApplicationContext(), ActivityScan.class);
                    intent.putExtra("fromSell", 1);
                    startActivityForResult(intent,AppUtils.request_sell_scan);
                    eye_display = false;
                    productsList.clear();
                    mListAdapter.clear();
                    mListAdapter.notifyDataSetChanged();
                    sell_product_list_scroll.setVisibility(View.GONE);
                    sell_viewlist.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable._ic_eye_hide, 0, 0);
                }
           }

        });

        ImageButton btn_sell_quick_product = (ImageButton) findViewById(R.id.sell_quick_product);
        btn_sell_quick_product.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the browser, then opens the quick-item dialog with no product and both
                // flags true, so the name, quantity and price fields are all shown.
                eye_display = false;
                productsList.clear();
                mListAdapter.clear();
                mListAdapter.notifyDataSetChanged();
                sell_product_list_scroll.setVisibility(View.GONE);
                sell_viewlist.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable._ic_eye_hide, 0, 0);
                addQuickProduct(null,true,true, null);

            }
        });


        sell_product_filter = (CustomEditText) findViewById(R.id.sell_product_filter);

        // Index 0 is the left drawable and index 2 the right one; both are kept so that
        // changeViewType and loadViewType can swap only the right icon and put the left one back.
        Drawable[] compounds = sell_product_filter.getCompoundDrawables();
        sell_drawable_left = compounds[0];
        sell_drawable_right = compounds[2];


        sell_product_filter.setDrawableClickListener(new SwipeListener() {

            @Override
            public void onClick(SwipeListener.SwipeDirection target) {
                // The left icon closes the search. Setting empty text fires the TextWatcher, which
                // reloads page 1; removeProductList then clears that reload unless the list is in
                // eye mode. Any other icon switches between grid and list.
                if (target.name().equals("LEFT")) {

                        sell_product_filter.setText("");

                        sell_product_filter.setVisibility(View.GONE);
                        InputMethodManager imm_search = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm_search.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);

                        if(!eye_display) {
                            removeProductList();
                        }

                } else {
                        Log.e("DrawablePosition", "update view");
                        changeViewType();
                }
            }


        });



            // Every keystroke resets to page 1 and runs the search again on the UI thread with the
            // whole current text.
            sell_product_filter.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {


                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    currentPage = 1;
                    loadProductsListPage(s.toString());


                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });








        // Read once at start-up; the list is empty unless products use at least two category
        // names, and an empty list hides the spinner below.
        ArrayList<String> categories = getCategories();

        category_selected = (Spinner) findViewById(R.id.category_selected);
        category_selected_adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item_select, categories);
        category_selected_adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        category_selected.setAdapter(category_selected_adapter);

        // Changing the category restarts paging at page 1 and keeps the current search text.
        category_selected.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                currentPage = 1;
                loadProductsListPage(sell_product_filter.getText().toString());



            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        if(category_selected_adapter.getCount()>0){
            category_selected.setVisibility(View.VISIBLE);

        } else {
            category_selected.setVisibility(View.GONE);
        }


        btn_sell_product_hide = (Button) findViewById(R.id.btn_sell_product_hide);


        final ImageButton btn_sell_product_filter = (ImageButton) findViewById(R.id.sell_search);
        // Shows the search field and keyboard. If the list is not already in eye mode, it also
        // opens the list with every product and hides the continue button while searching.
        btn_sell_product_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    sell_product_filter.setVisibility(View.VISIBLE);
                    sell_product_filter.setFocusableInTouchMode(true);
                    sell_product_filter.requestFocus();

                    InputMethodManager imm_search = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm_search.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                    if (!eye_display) {

                        sell_product_list_scroll.setVisibility(View.VISIBLE);
                        currentPage = 1;
                        loadProductsListPage("");
                        btn_sell_product_hide.setVisibility(View.GONE);

                    }

            }
        });

         // Hidden at start; the eye button shows it together with the list.
         sell_list = (Button) findViewById(R.id.sell_list);
         sell_list.setVisibility(View.GONE);
         sell_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeViewType();


            }
        });


         // The click listeners above only read these fields when they run, so setting them here is
         // early enough; loadProductListAnimator below needs recycler_product_list, sell_list and
         // sell_product_filter already set.
         sell_viewlist = (Button) findViewById(R.id.sell_viewlist);
         recycler_product_list = (RecyclerView) findViewById(R.id.sell_product_list);
         sell_product_list_scroll = (RelativeLayout) findViewById(R.id.sell_product_list_scroll);

        // Leaves browse mode: empties the list, hides it and resets the eye icon.
        btn_sell_product_hide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                productsList.clear();
                mListAdapter.clear();
                mListAdapter.notifyDataSetChanged();
                sell_product_list_scroll.setVisibility(View.GONE);
                sell_viewlist.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable._ic_eye_hide, 0, 0);
                sell_list.setVisibility(View.GONE);
               eye_display = false;
            }
        });


        // Toggles browse mode. On open, setSelection(0, true) resets the category to "all", and
        // loadProductListAnimator then rebuilds the adapter over the productsList already loaded.
        sell_viewlist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                productsList.clear();
                mListAdapter.clear();
                mListAdapter.notifyDataSetChanged();

                    if (sell_product_list_scroll.getVisibility() == View.GONE) {

                        currentPage = 1;
                        loadProductsListPage("");

                        sell_product_list_scroll.setVisibility(View.VISIBLE);
                        sell_viewlist.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable._ic_eye_display, 0, 0);
                        eye_display = true;


                        if (category_selected.getCount() > 0) {
                            category_selected.setSelection(0, true);
                        }

                        loadProductListAnimator();

                        sell_list.setVisibility(View.VISIBLE);
                        btn_sell_product_hide.setVisibility(View.VISIBLE);

                    } else {
                        sell_product_list_scroll.setVisibility(View.GONE);
                        sell_viewlist.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable._ic_eye_hide, 0, 0);
                        eye_display = false;
                        sell_list.setVisibility(View.GONE);
                    }

            }
        });

        btn_sell_print = (Button) findViewById(R.id.btn_sell_print);
        btn_sell_print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // When the cart has changes that are not saved, the user must confirm before
                // Transactions_ticket opens for this ticket id.
                if(shopping_cart.edited){
                    new AlertDialog.Builder(Tickets_ticket.this)
                            .setMessage("¿Imprimir sin guardar cambios?")
                            .setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {

                                    Intent intent = new Intent(Tickets_ticket.this, Transactions_ticket.class);
                                    intent.putExtra("ticket_id", ticket_id);
                                    startActivityForResult(intent, AppUtils.request_transaction_filter);

                                }
                            })
                            .setNegativeButton(getString(R.string.btn_no), null)
                            .show();
                } else {
                    Intent intent = new Intent(Tickets_ticket.this, Transactions_ticket.class);
                    intent.putExtra("ticket_id", ticket_id);
                    startActivityForResult(intent, AppUtils.request_transaction_filter);
                }
            }
        });





        btn_sell_print.setVisibility(View.VISIBLE);


        btn_sell_make = (Button) findViewById(R.id.btn_sell_make);

        Log.e("payment_s", ":"+shopping_cart.selected_payments.size());
        Log.e("payment_s", "----------");

        // Opens the multiple-payment screen when the cart already holds payments, and the
        // single-payment screen otherwise; both receive ticket_id, and request_sell_save brings
        // control back to onActivityResult.
        btn_sell_make.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Sell_Payment.class);
                if(shopping_cart.selected_payments.size()>0){
                    intent = new Intent(getApplicationContext(), Sell_PaymentMultiple.class);
                }
                intent.putExtra("ticket_id", ticket_id);
                startActivityForResult(intent,AppUtils.request_sell_save);

            }
        });



        // Builds the product adapter, layout and paging listener before any search runs, because
        // loadProductsListPage calls mListAdapter.
        loadProductListAnimator();




        recycler_cart = (RecyclerView) findViewById(R.id.sell_cart);
        // The cart adapter receives cartList as it is after initShoppingCart.
        mAdapter = new SellProductAdapter(cartList, null, this);
        LinearLayoutManager cartLayoutManager = new LinearLayoutManager(getApplicationContext());
        recycler_cart.setLayoutManager(cartLayoutManager);
        RecyclerViewUtils.refresh(recycler_cart);
        recycler_cart.setAdapter(mAdapter);
        recycler_cart.setItemAnimator(new DefaultItemAnimator());




        // Only left swipes are handled, and the drag directions are 0, so rows cannot be
        // reordered.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int position = viewHolder.getAdapterPosition();
                if (direction == ItemTouchHelper.LEFT) {
                    // Removes the swiped line, saves the list, recomputes totals, and then sets
                    // the adapter again so that every row is bound afresh.
                    mAdapter.notifyItemRemoved(position);
                    cartList.remove(position);
                    setSelectedProducts(cartList);
                    recalcTotal();

                    recycler_cart.setAdapter(null);
                    recycler_cart.setAdapter(mAdapter);



                }

            }


            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

                if(actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

                    View itemView = viewHolder.itemView;

                    Paint p = new Paint();
                    // For a left swipe, paints a 200-pixel rounded box at the row's right edge
                    // with the delete label and fades the row as it moves: a row 1000 wide dragged
                    // by -250 gets alpha 0.75.
                    if(dX > 0) {

                        c.drawRect(itemView.getLeft(), itemView.getTop(), dX, itemView.getBottom(), p);
                    } else {


                        RectF background = new RectF((float) itemView.getRight()-200, (float) itemView.getTop(), (float) itemView.getRight(), (float) itemView.getBottom());
                        c.drawRoundRect(background, 10, 10, p);
                        drawText(getString(R.string.btn_delete), c, background, p);


                    }


                    //calculate opacity based on dX
                    final float alpha = 1.0f - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
                    viewHolder.itemView.setAlpha(alpha);
                    // The translation is set here and super is not called during a swipe, so this
                    // code alone draws the row's offset.
                    viewHolder.itemView.setTranslationX(dX);



                } else {
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY,
                            actionState, isCurrentlyActive);
                }
            }




            // Centers the label on the box: x is the center minus half the text width, and y is
            // the center plus half the 30-pixel text size, because drawText places the baseline.
            private void drawText(String text, Canvas c, RectF button, Paint p) {
                float textSize = 30;
                p.setColor(Color.WHITE);
                p.setAntiAlias(true);
                p.setTextSize(textSize);

                float textWidth = p.measureText(text);
                c.drawText(text, button.centerX()-(textWidth/2), button.centerY()+(textSize/2), p);
            }


        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recycler_cart);
        // recalcTotal fills the totals from the loaded cart and turns the payment button on or off
        // depending on whether the cart is empty.
        loadSellProductCart();
        recalcTotal();

    }


    private void loadSellProductCart() {

    }

    /**
     * SessionManager.changeViewType returns the mode now in effect. "grid" gives 3 columns and
     * shows the list icon, anything else gives 1 column and the grid icon, so the icon always
     * shows the other mode.
     */
    public void changeViewType() {
        int is_grid = 3;
        String view_type = SessionManager.changeViewType(getApplicationContext());

        if(view_type.equals("grid")){

            sell_drawable_right = getResources().getDrawable( R.drawable._ic_list );
            is_grid = 3;
        } else {

            sell_drawable_right = getResources().getDrawable( R.drawable._ic_grid );
            is_grid = 1;
        }

        int h = sell_drawable_right.getIntrinsicHeight();
        int w =sell_drawable_right.getIntrinsicWidth();

        // setCompoundDrawables draws nothing for a drawable without bounds, so the intrinsic size
        // is set first.
        sell_drawable_right.setBounds( 0, 0, w, h );
        sell_product_filter.setCompoundDrawables(sell_drawable_left, null, sell_drawable_right, null);
        sell_list.setCompoundDrawables(null, sell_drawable_right, null, null);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getApplicationContext(), is_grid);
        recycler_product_list.setLayoutManager(gridLayoutManager);
        mListAdapter.setColumns(is_grid);

        recycler_product_list.setAdapter(null);
        recycler_product_list.setAdapter(mListAdapter);
        // loadProductListAnimator reads the stored mode again and installs its own layout manager
        // and adapter, replacing the ones set just above.
        loadProductListAnimator();
    }

    /**
     * Used by Back in eye mode: empties the list, leaves eye mode, clears and hides the search
     * field and keyboard.
     */
    public void hideSearch(){
        productsList.clear();
        sell_list.setVisibility(View.GONE);
        Log.e("btn_sell_product_hide", "7");
        sell_product_list_scroll.setVisibility(View.GONE);
        sell_viewlist.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable._ic_eye_hide, 0, 0);
        eye_display = false;
        sell_product_filter.setText("");
        sell_product_filter.setVisibility(View.GONE);
        InputMethodManager imm_search = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm_search.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 2);
        removeProductList();

    }
    /**
     * Groups the company's products by category name; COALESCE names the uncategorized group with
     * category_none. Sorting uses '' for that group, so it comes before named ones. Only with more
     * than one group is "all" added first, followed by each name, for example ["TODAS LAS
     * CATEGORÍAS", "- Sin asignar -", "Drinks"]; on any error the list returned holds whatever was
     * added before the failure.
     */
    public  ArrayList<String> getCategories() {

        ArrayList<String> categories = new ArrayList<>();
        DB = new AppDatabaseHelper(getApplicationContext());
        DB.open();
        Cursor C = null;
        try {
            SQLiteDatabase ldb = DB.getWritableDatabase();

            C = ldb.rawQuery("SELECT COALESCE((SELECT category from cnpr_categories where id_company = cnpr_products.id_company and id = cnpr_products.id_category),'" + category_none + "') from cnpr_products where id_company = '" + SessionManager.getValue(getApplicationContext(), "cid") + "' and active = 1 > 0 GROUP BY (SELECT category from cnpr_categories where id_company = cnpr_products.id_company and id = cnpr_products.id_category) ORDER BY COALESCE((SELECT category from cnpr_categories where id_company = cnpr_products.id_company and id = cnpr_products.id_category),'') ASC;", null);

            if (C.getCount() > 1) {
                if (C.moveToFirst()) {


                    categories.add(category_all);
                    do {
                        categories.add(C.getString(0));

                    } while (C.moveToNext());
                }
            }
            C.close();
            ldb.close();
        } catch (Exception e) {
            Log.e("update error", e.getMessage());
        } finally {
            if (C != null) {
                C.close();
            }
            DB.close();
        }

        return categories;

    }

    /**
     * Creates a new adapter over productsList each time with the column count from loadViewType.
     * The previous paging listener is removed first, so only one listener drives paging.
     */
    public void loadProductListAnimator(){



        mListAdapter = new SellProductsAdapter(productsList, null, this, null);

        int is_grid = loadViewType();


        mListAdapter.setColumns(is_grid);

        final GridLayoutManager gLayoutManager = new GridLayoutManager(Tickets_ticket.this, is_grid);
        recycler_product_list.setLayoutManager(gLayoutManager);

        RecyclerViewUtils.refresh(recycler_product_list);
        recycler_product_list.setAdapter(mListAdapter);
        RecyclerViewUtils.refresh(recycler_product_list);
        if (productScrollListener != null) {
            recycler_product_list.removeOnScrollListener(productScrollListener);
        }
        recycler_product_list.addOnScrollListener(productScrollListener = new EndlessScrollListener(gLayoutManager) {
            @Override
            public int getTotalPageCount() {
                return totalPage;
            }

            @Override
            public boolean isLastPage() {
                return isLastPage;
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }

            @Override
            public void loadMoreItems() {

                 // Moves to the next page and posts the load with no delay, so it runs after the
                 // current scroll callback returns; isLoading blocks new requests until that load
                 // ends.
                 if(currentPage <= totalPage) {

                    isLoading = true;
                    currentPage += 1;

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadProductsListPage(sell_product_filter.getText().toString());
                        }
                    }, 0);

                }
            }
        });


    }

    /**
     * The true flag is passed into SellCart as given. The client, lines and discount are copied
     * into fields, and cartList has to be set before mAdapter is built.
     */
    public void initShoppingCart(){

        shopping_cart = new SellCart(getApplicationContext(), ticket_id, true);
        selectedClient = shopping_cart.getSelectedClient();
        cartList = shopping_cart.getSelectedProducts();
        disc_type = shopping_cart.getSelectedDiscount_type();
        disc_quant = shopping_cart.getSelectedDiscount_quant();

    }

    /**
     * Builds one condition per space-separated word, each matching name or barcode; "red cap"
     * gives two ANDed pairs with args %red%, %red%, %cap%, %cap%. An empty filter splits to one
     * empty word, and "%%" matches any non-null name or barcode.
     */
    public void loadProductsListPage(String filter){

        String and_sql = "";
        // values bound to the "?" placeholders of and_sql, in order
        List<String> and_args = new ArrayList<>();
        String[] search = filter.split(" ");

        for (int i = 0; i < search.length; i++){
            and_sql = (and_sql.equals("") ? and_sql+"" : and_sql+" AND ")+" (name LIKE ? OR barcode LIKE ?)";
            and_args.add("%"+search[i]+"%");
            and_args.add("%"+search[i]+"%");
        }

        if(!and_sql.equals("")){
            and_sql = " AND ("+and_sql+")";
        }

        // filtro por categoría seleccionada
        TextView list_category = (TextView) category_selected.getSelectedView();
        if(list_category!=null){
            if(list_category.getText().toString().equals(category_none)){
                and_sql = and_sql+" AND (COALESCE((SELECT category from cnpr_categories where id_company = cnpr_products.id_company and id = cnpr_products.id_category),'') = '')";


            } else if (!list_category.getText().toString().equals(category_all) && !list_category.getText().toString().equals("")){
                and_sql = and_sql+" AND (COALESCE((SELECT category from cnpr_categories where id_company = cnpr_products.id_company and id = cnpr_products.id_category),'') = ?)";
                and_args.add(list_category.getText().toString());
            }
        }

        // One argument array serves both the count and the page query, because both append the
        // same and_sql.
        String[] selection_args = and_args.toArray(new String[0]);

        DB = new AppDatabaseHelper(getApplicationContext());
        DB.open();

        // A first page clears the list and adapter and counts the matching rows again, so that a
        // new filter or category does not keep old results or page totals.
        if(currentPage == 1) {
            productsList.clear();
            mListAdapter.clear();
            mListAdapter.notifyDataSetChanged();
            isLastPage = false;

            try {
                SQLiteDatabase ldb = DB.getWritableDatabase();

                Cursor C = ldb.rawQuery("SELECT count(id) as count from cnpr_products where  id_company = '" + SessionManager.getValue(getApplicationContext(), "cid") + "' and active = 1 "+and_sql, selection_args);

                if (C.moveToFirst()) {
                    do {
                        // Integer division plus one: 65 matches give 65/30+1 = 3, and no matches
                        // give 1.
                        totalPage = (C.getInt(0) / notes_limit) + 1;

                    } while (C.moveToNext());
                }
                C.close();
            } catch (Exception e) {
                Log.e("update error", e.getMessage());
            }
        }
        try{
            SQLiteDatabase ldb = DB.getWritableDatabase();

            // Sorts by name ignoring case and skips 30 rows per earlier page, so page 2 reads
            // OFFSET 30. The fourth column carries the category color, with white when there is
            // none.
            Cursor C  = ldb.rawQuery( "SELECT id, name, id_category,COALESCE((SELECT color from cnpr_categories where id = id_category),'#FFFFFF') as category, price, img,stock, stock_current from cnpr_products where  id_company = '"+SessionManager.getValue(getApplicationContext(), "cid")+"' and active = 1 "+and_sql+" ORDER BY lower(name) ASC LIMIT "+notes_limit+" OFFSET "+(notes_limit*(currentPage-1))+";",selection_args);

            if(C.moveToFirst()){
                do  {
                    Log.e("CATEGORY", C.getString(3));
                    // The Product constructor takes the image blob from column 5 before the price
                    // from column 4, so the argument order differs from the column order.
                    Product prd = new Product(  C.getString(0), C.getString(1), C.getString(2), C.getString(3), C.getBlob(5),C.getString(4),C.getInt(6), C.getDouble(7) );
                    productsList.add(prd);

                } while (C.moveToNext());
            }
            C.close();


        }catch(Exception e  ){
            Log.e("update error", e.getMessage());
        }


        DB.close();
        // Clears isLoading so the scroll listener can ask for the next page, saves the cart again,
        // and redraws the list with the rows added.
        isLoading = false;
        setSelectedProducts(cartList);

        mListAdapter.notifyDataSetChanged();


    }


    /**
     * Reads the stored "view_mode" without changing it and sets the icons the same way
     * changeViewType does; returns 3 columns for "grid" and 1 otherwise.
     */
    public int loadViewType(){

        int is_grid = 1;
        String view_type_check = SessionManager.getValue(getApplicationContext(), "view_mode");

        if(view_type_check.equals("grid")){

            sell_drawable_right = getResources().getDrawable( R.drawable._ic_list );
            is_grid = 3;
        } else {

            sell_drawable_right = getResources().getDrawable( R.drawable._ic_grid );
            is_grid = 1;
        }

        int h = sell_drawable_right.getIntrinsicHeight();
        int w =sell_drawable_right.getIntrinsicWidth();

        sell_drawable_right.setBounds( 0, 0, w, h );
        sell_product_filter.setCompoundDrawables(sell_drawable_left, null, sell_drawable_right, null);
        sell_list.setCompoundDrawables(null, sell_drawable_right, null, null);
        Log.e("VIEWMODE", ":"+is_grid);
        return is_grid;
    }

    /**
     * Back first closes an open product list; next, for an edited cart, it asks before clearing
     * SellCart's session values and closing; otherwise it closes at once.
     */
    @Override
    public void onBackPressed() {
        Log.e("EDITED", ":"+shopping_cart.edited);
        if(eye_display){
            hideSearch();
        } else if(shopping_cart.edited) {

            new AlertDialog.Builder(Tickets_ticket.this)
                    .setMessage(getString(R.string.order_close_confirm))
                    .setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {

                            shopping_cart.clear_session_var();

                             finish();

                        }
                    })
                    .setNegativeButton(getString(R.string.btn_no), null)
                    .show();

        } else{
           finish();
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.payment, menu);

        top_menu = menu;
        TextView client_add_text = (TextView) top_menu.findItem(R.id.menu_client_add).getActionView().findViewById(R.id.client_name);

        // Shows the client's name with the selected icon and border, or only the add icon when the
        // id is empty; the client-select result and the clear action repeat this logic.
        if( selectedClient.getId().equals("") ){
            client_add_text.setText("");
            client_add_text.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable._ic_user_add,0);
            client_add_text.setBackground(null);
        }  else {
            client_add_text.setText(selectedClient.getName());
            client_add_text.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable._ic_user_selected,0);
            client_add_text.setBackgroundResource(R.drawable.layout_border_white);
        }

        TextView output = (TextView) top_menu.findItem(R.id.menu_client_add).getActionView().findViewById(R.id.client_name);
        // Taps on the custom action view are passed to onOptionsItemSelected, so they open the
        // client picker like the menu item does.
        output.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(top_menu.findItem(R.id.menu_client_add));
            }
        });


        // Swaps the payment item for a blank 32 by 5 view, turns it off and removes its icon, so
        // it takes up space but cannot be used.
        View view = new View(this);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(32,5);


        view.setLayoutParams(lp);
        top_menu.findItem(R.id.menu_payment_add).setActionView(view);
        top_menu.findItem(R.id.menu_payment_add).setEnabled(false);
        top_menu.findItem(R.id.menu_payment_add).setIcon(null);

        top_menu.findItem(R.id.menu_sell_taxes).setVisible(true);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Client opens the picker. Drop asks first, then clears the session values, deletes the
        // ticket row from cnpr_sales, and closes even if the delete fails. Discount passes the
        // current type, amount and pre-discount subtotal.
        if(item.getItemId() == R.id.menu_client_add) {
            Intent intent = new Intent(this, Sell_ClientSelect.class);
            startActivityForResult(intent, AppUtils.request_sell_client_select);
        } else if(item.getItemId() == R.id.menu_order_drop) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.order_drop_confirm))
                    .setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {

                            shopping_cart.clear_session_var();
                            DB = new AppDatabaseHelper(getApplicationContext());
                            DB.open();
                            try{
                                DB.delete("cnpr_sales", ticket_id);
                            }catch(Exception e  ){
                                Log.e("update error", e.getMessage());
                            }
                            DB.close();
                            finish();

                        }
                    })
                    .setNegativeButton(getString(R.string.btn_no), null)
                    .show();


        } else if(item.getItemId() == R.id.menu_sell_discount) {

            Intent intent = new Intent(this, Sell_DiscountSelect.class);
            intent.putExtra("disc_type", disc_type);
            intent.putExtra("disc_quant", disc_quant);
            intent.putExtra("total", sell_total);
            startActivityForResult(intent,AppUtils.request_sell_discount_select);
        }

        // This second if chain checks other item ids, so at most one branch of the two chains runs
        // for a given item.
        if(item.getItemId() == R.id.menu_sell_clear) {

            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.sell_trash_confirm))
                    .setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {

                            // After clearAll empties the cart, the toolbar label is reset to the
                            // add-client icon, because the menu does not redraw itself.
                            clearAll();
                            TextView client_add_text = (TextView) top_menu.findItem(R.id.menu_client_add).getActionView().findViewById(R.id.client_name);
                            client_add_text.setText("");
                            client_add_text.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable._ic_user_add,0);
                            client_add_text.setBackground(null);
                        }
                    })
                    .setNegativeButton(getString(R.string.btn_no), null)
                    .show();

        } else if(item.getItemId() == R.id.menu_sell_taxes) {
            Intent intent = new Intent(this, Sell_Taxes.class);
            intent.putExtra("ticket_id", ticket_id);
            startActivityForResult(intent,AppUtils.request_sell_taxes);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }



    /**
     * Both strings must be numeric, because Integer.valueOf and Double.valueOf throw otherwise.
     * The values are stored and saved to SellCart before the totals are recomputed.
     */
    public void setDiscount(String discount_type, String discount_value){
        disc_type = Integer.valueOf(discount_type);
        disc_quant = Double.valueOf(discount_value);

        Log.e("select discount 2",discount_type+";"+discount_value);

        shopping_cart.setSelectedDiscount(disc_type, disc_quant);
        this.recalcTotal();
    }

    /**
     * Returns a whole-number discount for one cart line. Lines without an id, and accounts whose
     * subscription equals the default, get 0 without any query.
     */
    public int getDiscount(Product2 prd){

        int discount = 0;
        if(!prd.getId().equals("") && !AppUtils.getSuscription(getApplicationContext()).equals(AppUtils.default_suscription)) {

            DB = new AppDatabaseHelper(this);
            DB.open();

            Boolean no_price = true;
            try {
                SQLiteDatabase ldb = DB.getWritableDatabase();

                Cursor C = ldb.rawQuery("SELECT price from cnpr_products where  id_company = '" + SessionManager.getValue(this, "cid") + "' and active = 1 and id = '"+prd.getId()+"';", null);

                if (C.moveToFirst()) {
                    do {

                        // A tier is looked up only when the product has a stored price; a product
                        // sold at a price typed by hand gets no tier discount.
                        if (!C.getString(0).equals("")) {
                            no_price = false;
                        }

                    } while (C.moveToNext());
                }
                C.close();
            } catch (Exception e) {
                Log.e("getDiscount_error1", e.getMessage());
            }

            if(!no_price) {


                try {
                    SQLiteDatabase ldb = DB.getWritableDatabase();

                    // Picks the highest quantity threshold not above the line's quantity, using
                    // integer casts, and breaks ties by the larger discount. With tiers 5→10 and
                    // 10→15, a quantity of 7 gives 10, 12 gives 15, and 3 finds no row and keeps
                    // 0; 7.9 is compared as 7.
                    Cursor C = ldb.rawQuery("SELECT discount from cnpr_products_discount where CAST(quantity as int) <= CAST(" + prd.getQuantity() + " as int) and id_company = '" + SessionManager.getValue(this, "cid") + "' and id_product = '" + prd.getId() + "' order by CAST(quantity as int) DESC, CAST(discount as int) DESC LIMIT 1;", null);

                    if (C.moveToFirst()) {
                        do {
                            discount = C.getInt(0);

                     } while (C.moveToNext());

                    }
                    C.close();
                } catch (Exception e) {
                    Log.e("getDiscount_error2", e.getMessage());
                }
            }


            DB.close();
        }

        Log.e("getDiscount", prd.getQuantity()+" = "+prd.getPrice()+" = "+discount);


        return discount;
    }

    /**
     * Adds up each line's discounted price times its quantity into the subtotal, and the same for
     * lines with taxes_apply 1 into the taxable amount, then subtracts the order discount and adds
     * each active tax.
     */
    public void recalcTotal(){
        Log.e("RECALC", "TRUE");
        grant_total = 0.0;
        Double apply_taxes_amount = 0.0;

        // The payment button is only on while the cart has at least one line.
        if(cartList.size() == 0){
            btn_sell_make.setEnabled(false);
        } else {
            btn_sell_make.setEnabled(true);
        }
        Double total = 0.0;
        for (int i=0;i<cartList.size();i++) {

            total += cartList.get(i).getPriceWithDiscount() * cartList.get(i).getQuantity();
            Log.e("apply_taxes_amount_", ":"+cartList.get(i).getTaxes_apply());

            if(cartList.get(i).getTaxes_apply() == 1) {
                apply_taxes_amount += cartList.get(i).getPriceWithDiscount() * cartList.get(i).getQuantity();

            }
        }
        sell_total = total;

        Double discount = disc_quant;

        Log.e("DISCOUNT", disc_type+":"+disc_quant);

        TextView tax_percent = (TextView) findViewById(R.id.amount_discount_text);

        // With a percent discount, 10% of a 150.00 subtotal is 15.00 and the label shows the rate;
        // otherwise disc_quant is taken as the amount.
        if(disc_type == 1){
            discount = total * disc_quant * 0.01;
            tax_percent.setText(getText(R.string.sell_discount)+" ("+disc_quant+"%):");

        } else {
            discount = disc_quant;
            tax_percent.setText(getText(R.string.sell_discount)+":");
        }




        // Example: 100.00 taxable plus 50.00 untaxed, with 10% off, gives subtotal 150.00,
        // discount 15.00 and 135.00 here; the taxable base is 85.00, and one active 16% tax adds
        // 13.60 for a total of 148.60.
        grant_total = total  - discount;
        // The full order discount comes off the taxable amount even when part of the subtotal is
        // not taxed; the base does not go below zero (as in SellCart.getTotal).
        Double total_taxes = Math.max(0.0, apply_taxes_amount - discount);

        LinearLayout sell_products_taxes = (LinearLayout) findViewById(R.id.sell_details_more);
        // The tax rows are removed and built again on every call, so they always match the current
        // taxes and amounts.
        sell_products_taxes.removeAllViews();

        List<Tax> f_taxes = shopping_cart.getSelectedTaxes();

        for (int i = 0; i < f_taxes.size(); i++) {

            Log.e("Sell_Taxes", "find_order:"+f_taxes.get(i).getName() + " = " + f_taxes.get(i).getActive());

            // Only taxes marked active get a row and add to the total; each row pairs "name
            // (rate%)" with the amount.
            if(f_taxes.get(i).getActive() == 1) {


                LinearLayout ly_tax_row = new LinearLayout(this);
                ly_tax_row.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ly_tax_row.setWeightSum(2f);

                LinearLayout.LayoutParams params_weight = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params_weight.weight = 1f;

                TextView textBox = new TextView(this);

                textBox.setLayoutParams(params_weight);
                textBox.setText(f_taxes.get(i).getName() + " (" + f_taxes.get(i).getValue() + "%)");

                ly_tax_row.addView(textBox);


                TextView textBox2 = new TextView(this);
                textBox2.setLayoutParams(params_weight);
                textBox2.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_END);
                textBox2.setGravity(Gravity.RIGHT);

                Double amount_tax = f_taxes.get(i).getValue() * 0.01 * total_taxes;
                textBox2.setText(AppUtils.getMoneyFormat(String.valueOf(amount_tax), getApplicationContext()));
                textBox2.setTypeface(null, Typeface.BOLD);

                ly_tax_row.addView(textBox2);


                sell_products_taxes.addView(ly_tax_row);

                grant_total += amount_tax;
            }
        }


        TextView text_order_subtotal = (TextView) findViewById(R.id.amount_subtotal);
        text_order_subtotal.setText(AppUtils.getMoneyFormat( String.valueOf(total), getApplicationContext()));

        TextView text_order_discount = (TextView) findViewById(R.id.amount_discount);
        text_order_discount.setText(AppUtils.getMoneyFormat( String.valueOf(discount), getApplicationContext()));


        TextView text_order_total = (TextView) findViewById(R.id.sell_total);
        text_order_total.setText(AppUtils.getMoneyFormat( String.valueOf(grant_total), getApplicationContext()));

        // The continue button shows the same grand total so that it is visible while the product
        // list covers the summary.
        btn_sell_product_hide.setText(getString(R.string.sell_continue)+ " ("+AppUtils.getMoneyFormat( String.valueOf(grant_total), getApplicationContext())+")");

    }


    /**
     * Called from a tap in the list; outside eye mode it closes the search and list first, then
     * adds the product by id.
     */
    public void addProduct(CardView cardv, final String productID){



        if(!eye_display){
            sell_product_filter.setText("");
            sell_product_filter.setVisibility(View.GONE);

            InputMethodManager imm_search = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm_search.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            removeProductList();
        }
        addProductWithID(cardv, productID);

    }

    /**
     * Empties the browser and hides it, but does not change eye_display or the eye icon.
     */
    public void removeProductList(){
        productsList.clear();
        mListAdapter.clear();
        mListAdapter.notifyDataSetChanged();
        sell_product_list_scroll.setVisibility(View.GONE);
    }
    public void addProductWithID(CardView cardv, final String productID){


        DB = new AppDatabaseHelper(getApplicationContext());
        DB.open();


        ask_cant = false;
        ask_price = false;
        sellproductmodel = null;

        try{
            SQLiteDatabase ldb = DB.getWritableDatabase();

            // Looks up an active product by id without a company condition. A unit other than "1"
            // asks for a quantity, and an empty price asks for a price; if several rows match, the
            // last one read wins.
            Cursor C = ldb.rawQuery("SELECT id, name, price, unit, stock,cost, taxes_apply from cnpr_products where id = '"+productID+"' and active = 1;",null);
            if(C.moveToFirst()){
                do  {
                    if(!C.getString(3).equals("1")){
                        ask_cant = true;
                    }
                    if(C.getString(2).equals("")){
                        ask_price = true;
                    }

                    // New lines start at quantity 1.0; the unit, stock flag and cost come from the
                    // row.
                    sellproductmodel = new Product2(  C.getString(0), C.getString(1), C.getDouble(2), 1.0, C.getInt(3),C.getInt(4),C.getDouble(5) );

                    // A null taxes_apply counts as taxed, so only an explicit value other than 1
                    // marks the product untaxed.
                    if(C.getString(6) == null || C.getInt(6) == 1){
                        sellproductmodel.setTaxes_apply(1);
                    } else {
                        sellproductmodel.setTaxes_apply(0);
                    }

                } while (C.moveToNext());
            }
            C.close();

        }catch(Exception e){
            Log.e("clients_get_error", e.getMessage());
        }

        DB.close();


        // A product with no questions goes straight into the cart; otherwise the dialog asks only
        // for what is missing, and a missing product shows a toast.
        if(sellproductmodel != null) {


            if(!ask_cant && !ask_price){
                addToCart(sellproductmodel, cardv);

            } else {
                addQuickProduct(sellproductmodel,ask_cant,ask_price, cardv);
            }
        } else {
            Toast.makeText(getApplicationContext(), "No se encontro el artículo", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The quantity, name and price fields are shown according to the flags and whether prd is
     * null. Hidden fields are filled from prd, so prd may be null only when both flags are true,
     * as in the quick-add button.
     */
    public void addQuickProduct(final Product2 prd, boolean ask_cant, boolean ask_price, CardView cardv){

        AlertDialog.Builder builder = new AlertDialog.Builder(Tickets_ticket.this);
        builder.setTitle(getString(R.string.sell_quick));




        LinearLayout content_dialog = (LinearLayout) getLayoutInflater().inflate(R.layout._layout_dialog_custom, null);
        LinearLayout.LayoutParams params_cont = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams params_wrap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);


        final EditText input_quant = new EditText(this);
        input_quant.setInputType(InputType.TYPE_CLASS_NUMBER |InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input_quant.setSingleLine(true);
        input_quant.setGravity(Gravity.TOP | Gravity.LEFT);

        TextInputLayout quantityInputLayout = new TextInputLayout(this, null);
        quantityInputLayout.setLayoutParams(params_wrap);
        quantityInputLayout.addView(input_quant, params_cont);
        quantityInputLayout.setHint(getString(R.string.sell_quick_quantity));

        if(ask_cant) {
            input_quant.setText("1");

        } else {
            quantityInputLayout.setVisibility(View.GONE);
            input_quant.setText(prd.getQuantity().toString());

        }
        content_dialog.addView(quantityInputLayout);


        final EditText input_name = new EditText(this);
        input_name.setRawInputType(InputType.TYPE_CLASS_TEXT);
        input_name.setSingleLine(true);
        input_name.setGravity(Gravity.TOP | Gravity.LEFT);


        TextInputLayout nameInputLayout = new TextInputLayout(this, null);
        nameInputLayout.setLayoutParams(params_wrap);
        nameInputLayout.addView(input_name, params_cont);
        nameInputLayout.setHint(getString(R.string.sell_quick_name));

        if(prd != null) {
            nameInputLayout.setVisibility(View.GONE);
            input_name.setText(prd.getName());

        }
        content_dialog.addView(nameInputLayout);


        final CurrencyEditText input_price = new CurrencyEditText(this);

        input_price.setSingleLine(true);
        input_price.setGravity(Gravity.TOP | Gravity.LEFT);
        input_price.setVisibility(View.VISIBLE);

        TextInputLayout priceInputLayout = new TextInputLayout(this, null);
        priceInputLayout.setLayoutParams(params_wrap);
        priceInputLayout.addView(input_price, params_cont);
        priceInputLayout.setHint(getString(R.string.sell_quick_price));

        if(!ask_price){
            priceInputLayout.setVisibility(View.GONE);
            input_price.setText(prd.getPrice().toString());
        }
        content_dialog.addView(priceInputLayout);



        builder.setView(content_dialog);


        // Left empty on purpose: the real handler is attached to the button after show, so that a
        // failed check does not close the dialog.
        builder.setPositiveButton(getString(R.string.btn_add), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {




            }
        });

        builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);


                dialog.cancel();

                // Cancelling during continuous scanning opens the scanner again instead of
                // stopping.
                if(scan_next) {

                    Intent intent = new Intent(getApplicationContext(), ActivityScan.class);
                    intent.putExtra("fromSell", 1);
                    intent.putExtra("scanContinue", 1);
                    startActivityForResult(intent, AppUtils.request_sell_scan);

                }


            }
        });

        final AlertDialog dialog = builder.create();

        dialog.show();

        final Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                input_name.setError(null);
                input_price.setError(null);
                input_quant.setError(null);

                // Text that will not parse counts as 0, so the check below treats it like an empty
                // field. Fields are checked in order quantity, name, price; the price is read from
                // its formatted currency text through getDoubleFromMile.
                double quant_value;
                try {
                    quant_value = Double.valueOf(input_quant.getText().toString());
                } catch (NumberFormatException e) {
                    quant_value = 0;
                }
                if(FieldValidator.isEmpty(input_quant,"") || quant_value <= 0) {

                    input_quant.setError(getString(R.string.error_field_required));
                    input_quant.requestFocus();
                    return;
                } else if(FieldValidator.isEmpty(input_name,"")) {
                    input_name.setError(getString(R.string.error_field_required));
                    input_name.requestFocus();
                    return;

                } else if(input_price.getText().toString().equals("") || AppUtils.getDoubleFromMile(input_price.getText().toString()) <= 0) {
                    input_price.setError(getString(R.string.error_field_required));
                    input_price.requestFocus();
                    return;

                }


                Product2 sellproductelement_new;
                // For a looked-up product, only the fields that were asked for are overwritten. A
                // new item gets an empty id and zero unit and stock, so getDiscount returns 0 for
                // it and addToCart never merges it with other lines.
                if(prd != null){

                    sellproductelement_new = prd;
                    if(ask_cant){
                        sellproductelement_new.setQuantity(Double.valueOf(input_quant.getText().toString()));
                    }
                    if(ask_price){
                        sellproductelement_new.setprice(AppUtils.getDoubleFromMile(input_price.getText().toString()));
                    }

                } else {
                    sellproductelement_new = new Product2( input_name.getText().toString(), AppUtils.getDoubleFromMile(input_price.getText().toString()),Double.valueOf(input_quant.getText().toString()),0, 0, 0.0);
                }


                    addToCart(sellproductelement_new,cardv);


                    InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    dialog.dismiss();

            }
        });

        // Focuses the first visible field (name for a new item, then quantity, then price) and
        // forces the keyboard open.
        if(prd == null){
            input_name.setFocusableInTouchMode(true);
            input_name.requestFocus();
        } else {

            if(ask_cant){
                input_quant.setFocusableInTouchMode(true);
                input_quant.requestFocus();
            } else  if(ask_price){
                input_price.setFocusableInTouchMode(true);
                input_price.requestFocus();
            }

        }
        InputMethodManager imm = (InputMethodManager) getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);


    }


    /**
     * Adds a line or merges it into an existing one, then saves, redraws and recomputes totals. A
     * product with an id and stock flag 1 also reads the current stock of the session warehouse to
     * check against.
     */
    public void addToCart(Product2 sellproductelement_new, CardView cardv){

        Double max_quant = null;

        if((!sellproductelement_new.getId().equals("") && sellproductelement_new.getStock() == 1)){

            max_quant = Double.valueOf(AppUtils.getCurrentStock(getApplicationContext(),AppUtils.getWarehouseId(getApplicationContext()),sellproductelement_new.getId()));
        }

        Boolean finded = false;
        Double curr_quant = 0.0;
        for (int i=0;i<cartList.size();i++) {

            // Merges only lines with the same non-empty id and the same price, so one product sold
            // at 10.00 and at 12.00 stays two lines; the discount tier is looked up again for the
            // merged quantity.
            if (!cartList.get(i).getId().equals("") && cartList.get(i).getId().equals(sellproductelement_new.getId()) && cartList.get(i).getPrice().equals(sellproductelement_new.getPrice())) {
                finded = true;
                cartList.get(i).setQuantity(cartList.get(i).getQuantity() + sellproductelement_new.getQuantity());


                curr_quant = cartList.get(i).getQuantity();
                cartList.get(i).setDiscount(getDiscount(cartList.get(i)));

            }
        }
        Log.e("FINDED:","'"+finded+"'");
        if(!finded) {
            sellproductelement_new.setDiscount(getDiscount(sellproductelement_new));
            cartList.add(sellproductelement_new);

            curr_quant = sellproductelement_new.getQuantity();
        }

        if(cardv != null) {
            // Briefly enlarges the tapped card to 1.1 times and shrinks it back around its center
            // over 500 ms; scans pass no card and skip this.
            ScaleAnimation animScale = new ScaleAnimation(1.1f, 1.0f, 1.1f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animScale.setDuration(500);
            animScale.setFillAfter(true);

            cardv.startAnimation(animScale);
        }



        setSelectedProducts(cartList);
        mAdapter.notifyDataSetChanged();
        this.recalcTotal();


        // Continuous scanning shows what was added and opens the scanner again with the toast
        // flag.
        if(scan_next) {
            Toast.makeText(getApplicationContext(), "+"+sellproductelement_new.getQuantity()+" "+sellproductelement_new.getName() , Toast.LENGTH_SHORT).show();

            Intent intent = new Intent(getApplicationContext(), ActivityScan.class);
            intent.putExtra("fromSell", 1);
            intent.putExtra("scanContinue", 1);
            intent.putExtra("toast", 1);
            startActivityForResult(intent, AppUtils.request_sell_scan);

        }
        // Only warns: the quantity stays in the cart even when it is above the stock that was
        // read.
        if(max_quant != null && curr_quant > max_quant) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_unsifficient_stock_due) , Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Edits the quantity of the cart line at position. Whole units (unit 1) get an integer
     * keyboard and a rounded value such as "3"; other units keep decimals. The neutral button
     * deletes the line.
     */
    public void editProduct(final int position){

        AlertDialog.Builder builder = new AlertDialog.Builder(Tickets_ticket.this);
        builder.setTitle(getString(R.string.products_edit));


        LinearLayout content_dialog = (LinearLayout) getLayoutInflater().inflate(R.layout._layout_dialog_custom, null);
        LinearLayout.LayoutParams params_cont = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams params_wrap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);



        final EditText input_quant = new EditText(getApplicationContext());

        if(cartList.get(position).getUnit() == 1){
            input_quant.setInputType(InputType.TYPE_CLASS_NUMBER );
        } else {
            input_quant.setInputType(InputType.TYPE_CLASS_NUMBER |InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }


        input_quant.setSingleLine(true);
        input_quant.setGravity(Gravity.TOP | Gravity.LEFT);



        TextInputLayout quantityInputLayout = new TextInputLayout(this, null);
        quantityInputLayout.setLayoutParams(params_wrap);
        quantityInputLayout.addView(input_quant, params_cont);
        quantityInputLayout.setHint(getString(R.string.sell_quick_quantity));

        if(cartList.get(position).getUnit() == 1) {
            input_quant.setText(String.valueOf(Math.round(cartList.get(position).getQuantity())));
        } else {
            input_quant.setText(cartList.get(position).getQuantity().toString());
        }

        content_dialog.addView(quantityInputLayout);


        builder.setView(content_dialog);


        builder.setPositiveButton(getString(R.string.btn_save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 1);

                dialog.cancel();

            }
        });

        builder.setNeutralButton(getString(R.string.btn_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

               // Deletes the line the same way as a left swipe: notify, remove, save, recompute,
               // and set the adapter again.
               mAdapter.notifyItemRemoved(position);
               cartList.remove(position);
               setSelectedProducts(cartList);
               recalcTotal();
               recycler_cart.setAdapter(null);
               recycler_cart.setAdapter(mAdapter);

            }
        });

        final AlertDialog dialog = builder.create();

        dialog.show();

        // Attached after show so that an invalid quantity keeps the dialog open. On success it
        // sets the quantity, looks up the discount tier again, saves, warns when above stock, and
        // recomputes totals.
        final Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                input_quant.setError(null);


                double quant_value;
                try {
                    quant_value = Double.valueOf(input_quant.getText().toString());
                } catch (NumberFormatException e) {
                    quant_value = 0;
                }
                if(FieldValidator.isEmpty(input_quant,"") || quant_value <= 0) {

                    input_quant.setError(getString(R.string.error_field_required));
                    input_quant.requestFocus();
                    return;
                }




                cartList.get(position).setQuantity(Double.valueOf(input_quant.getText().toString()));
                cartList.get(position).setDiscount(getDiscount(cartList.get(position)));

                setSelectedProducts(cartList);


                mAdapter.notifyDataSetChanged();

                Double new_quant =  cartList.get(position).getQuantity();
                Log.e("ACTTT_QUANT", ":"+new_quant);

                Double max_quant = null;

                if(!cartList.get(position).getId().equals("") && cartList.get(position).getStock() == 1){

                    max_quant = Double.valueOf(AppUtils.getCurrentStock(getApplicationContext(),AppUtils.getWarehouseId(getApplicationContext()),cartList.get(position).getId()));
                }
                Log.e("ACTTT", max_quant+" = "+new_quant);

                if(max_quant != null && new_quant > max_quant) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_unsifficient_stock_due) , Toast.LENGTH_SHORT).show();
                }

                recalcTotal();

                dialog.dismiss();
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);


            }
        });


            input_quant.setFocusableInTouchMode(true);
            input_quant.requestFocus();

        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);

    }

    /**
     * SellCart's end runs first; then the lines are emptied and saved, the client is reset to a
     * new one, the discount goes to 0%, the taxes are reloaded from the defaults, and the cart is
     * bound again.
     */
    public void clearAll(){
        shopping_cart.end(this);
        cartList.clear();
        setSelectedProducts(cartList);

        setSelectedClient(new Client());
        setDiscount("1","0.0");
        shopping_cart.setSelectedTaxes(null);
        shopping_cart.loadSelectedTaxes(false);

        recalcTotal();
        recycler_cart.setAdapter(null);
        recycler_cart.setAdapter(mAdapter);
    }

    /**
     * Every change to the cart passes through here, so that SellCart holds the same lines as the
     * screen.
     */
    public void setSelectedProducts(List<Product2> sell_products_list_selected) {

        shopping_cart.setSelectedProducts(sell_products_list_selected);

    }

    /**
     * Updates the field and SellCart together; the toolbar label is updated by the callers.
     */
    public void setSelectedClient(Client client_sel){
        selectedClient = client_sel;
        shopping_cart.setSelectedClient(client_sel);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Code 2011 matches the camera request in onCreate, and 0 is
        // PackageManager.PERMISSION_GRANTED. On grant it starts the scanner and closes the
        // browser; a denial only shows a toast.
        if (2011 == requestCode && grantResults.length > 0 && grantResults[0] == 0) {
            Intent intent = new Intent(getApplicationContext(), ActivityScan.class);
            intent.putExtra("fromSell", 1);
            startActivityForResult(intent,AppUtils.request_sell_scan);
            eye_display = false;
            productsList.clear();
            mListAdapter.clear();
            mListAdapter.notifyDataSetChanged();
            sell_product_list_scroll.setVisibility(View.GONE);
            Log.e("btn_sell_product_hide", "2");
            sell_viewlist.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable._ic_eye_hide, 0, 0);

        } else {
            Toast.makeText(getApplicationContext(),  "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A picked client changes the current client object in place. The label is refreshed even
        // when the picker returns no data, so it always shows the client now held.
        if(requestCode == AppUtils.request_sell_client_select){
            if(data != null){
                if(data.hasExtra("client_name") && data.hasExtra("client_id") ) {

                    selectedClient.setName(data.getStringExtra("client_name"));
                    selectedClient.setId(data.getStringExtra("client_id"));
                    setSelectedClient(selectedClient);
                }
            }

            TextView client_add_text = (TextView) top_menu.findItem(R.id.menu_client_add).getActionView().findViewById(R.id.client_name);

            if( selectedClient.getId().equals("") ){
                client_add_text.setText("");
                client_add_text.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable._ic_user_add,0);
                client_add_text.setBackground(null);
            }  else {
                client_add_text.setText(selectedClient.getName());
                client_add_text.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable._ic_user_selected,0);
                client_add_text.setBackgroundResource(R.drawable.layout_border_white);
            }
        } else if(requestCode == AppUtils.request_sell_discount_select){

            // The discount screen returns both values as strings, which setDiscount parses.
            if(data != null){
                if(data.hasExtra("disc_type") && data.hasExtra("disc_quant") ) {

                    Log.e("select discount 1", data.getStringExtra("disc_type")+";"+data.getStringExtra("disc_quant"));

                    setDiscount(data.getStringExtra("disc_type"), data.getStringExtra("disc_quant"));
                }
            }
        } else if(requestCode == AppUtils.request_sell_save){

            // After the payment screen returns, the edited flag is read again from SellCart; a
            // "finish" value of "1" also closes this screen.
            shopping_cart.getEdited();

            if(data != null){
                if(data.hasExtra("finish") ) {
                    if(data.getStringExtra("finish").equals("1") ) {

                        finish();
                    }
                }
            }
        } else if(requestCode == AppUtils.request_sell_scan){

            // A successful scan needs both "codigo" and "scan_next"; "1" keeps scanning after this
            // product. Any other result code ends continuous scanning.
            if(resultCode == Activity.RESULT_OK){
                if(data != null){

                    String codigo = data.getStringExtra("codigo");

                    Boolean scan_next_test = data.getStringExtra("scan_next").equals("1");
                    scan_next = scan_next_test;

                    Log.e("CODIGO BARCODE",codigo);
                    addProductWithBarcode(codigo);


                }
            } else {
                scan_next = false;
            }



        } else if(requestCode == AppUtils.request_sell_taxes){


            // Reloads the ticket's tax selection from the tax screen and recomputes so the tax
            // rows match.
            shopping_cart.setSelectedTaxes(shopping_cart.loadSelectedTaxes(false));


            recalcTotal();

        }
    }


    /**
     * Looks up the scanned code as a barcode within the session company, using a bound argument;
     * despite the parameter name, the value is a barcode. It then follows the same question rules
     * as addProductWithID.
     */
    private void addProductWithBarcode(String productID){

        DB = new AppDatabaseHelper(getApplicationContext());
        DB.open();

        ask_cant = false;
        ask_price = false;
        sellproductmodel = null;

        try{
            SQLiteDatabase ldb = DB.getWritableDatabase();

            Cursor C = ldb.rawQuery("SELECT id, name, price, unit, stock, cost, taxes_apply from cnpr_products where barcode = ? and active = 1 and id_company = '"+SessionManager.getValue(this, "cid")+"';",new String[]{productID});
            if(C.moveToFirst()){
                do  {
                    if(!C.getString(3).equals("1")){
                        ask_cant = true;
                    }
                    if(C.getString(2).equals("")){
                        ask_price = true;
                    }

                    sellproductmodel = new Product2(  C.getString(0), C.getString(1), C.getDouble(2), 1.0, C.getInt(3),C.getInt(4),C.getDouble(5) );

                    if(C.getString(6) == null || C.getInt(6) == 1){
                        sellproductmodel.setTaxes_apply(1);
                    } else {
                        sellproductmodel.setTaxes_apply(0);
                    }

                } while (C.moveToNext());
            }
            C.close();

        }catch(Exception e){
            Log.e("clients_get_error", e.getMessage());
        }

        DB.close();

        // When the product is found, addToCart or the dialog decides whether to scan again. An
        // unknown code shows a toast and, during continuous scanning, opens the scanner again
        // right away.
        if(sellproductmodel != null){
            if(!ask_cant && !ask_price){
                addToCart(sellproductmodel, null);

            } else{
                addQuickProduct(sellproductmodel,ask_cant,ask_price,null);
            }

        } else{
            Toast.makeText(getApplicationContext(), getString(R.string.product_404), Toast.LENGTH_SHORT).show();
            if(scan_next){

                Intent intent = new Intent(getApplicationContext(), ActivityScan.class);
                intent.putExtra("fromSell", 1);
                intent.putExtra("scanContinue", 1);
                startActivityForResult(intent, AppUtils.request_sell_scan);

            }
        }


    }

}
