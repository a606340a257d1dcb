/*
 * Runs the point-of-sale sell screen: a searchable, paged product list read from the local SQLite
 * catalog, a cart of Product2 lines, and live totals with a cart-wide discount and the selected
 * taxes. Products reach the cart in three ways: a tap on a listed card (addProduct), a barcode
 * returned by the scanner through onActivityResult, or the quick-entry dialog. Each path ends in
 * addToCart, which merges duplicate lines, looks up quantity discounts, writes the list back to
 * the SellCart and calls recalcTotal. The cart, discount and client are mirrored into
 * shopping_cart, which initShoppingCart loads before any view reads cartList. Checkout starts
 * Sell_Payment with grant_total; on return the client is reloaded and MainActivity may sync the
 * order.
 */
package app.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

import app.adapters.SellProductAdapter;
import app.adapters.SellProductsAdapter;
import app.models.Client;
import app.models.Product;
import app.models.Product2;
import app.models.Tax;
import validation.FieldValidator;
import ui.RecyclerViewUtils;
import app.util.AppDatabaseHelper;
import app.util.AppUtils;
import app.util.CurrencyEditText;
import app.util.EndlessScrollListener;
import app.util.SellCart;
import app.util.SessionManager;
import mx.garnevan.cropper.CropHelper;
import mx.garnevan.pos.Activities.ActivityScan;
import mx.garnevan.pos.Activities.Sell.Sell_Payment;
import mx.garnevan.pos.Helper.CustomEditText;
import mx.garnevan.pos.Helper.SwipeListener;
import mx.garnevan.pos.MainActivity;
import mx.garnevan.pos.R;

/**
 * Both list adapters are built with this fragment as an argument, and most fields are public, so
 * other classes can read and change the screen state directly.
 */
public class SellFragment extends Fragment  {

    private static final String TAG = "fsell";
    public Button sell_viewlist;
    public Button sell_list;
    public RelativeLayout sell_product_list_scroll;
    public String shop_id = "";

    public RecyclerView recycler_product_list;
    public CustomEditText sell_product_filter;

    public Spinner category_selected;
    public ArrayAdapter <String> category_selected_adapter;

    public RecyclerView recycler_cart;

    /**
     * Set from shopping_cart in initShoppingCart, by setSelectedClient, and again after the
     * payment screen returns.
     */
    public Client selectedClient = null;
    private SellProductAdapter mAdapter;
    private SellProductsAdapter mListAdapter;

    /**
     * Final amount after the cart discount and all active taxes; recalcTotal rebuilds it from
     * zero, and it is what Sell_Payment receives as "total".
     */
    public Double grant_total = 0.0;
    /**
     * Subtotal of all lines (price with discount times quantity) before the cart-wide discount and
     * taxes.
     */
    public Double sell_total = 0.0;

    /**
     * Selects how disc_quant is read in recalcTotal: 1 means a percentage of the subtotal, and any
     * other value means a fixed amount subtracted as is.
     */
    public int disc_type = 1;
    public Double disc_quant = 0.0;
    public Drawable sell_drawable_left,sell_drawable_right;
    public Button btn_sell_make;
    public Button btn_sell_product_hide,btn_sell_print;
    /**
     * When true, the scanner is started again with "scanContinue" after each scanned code is
     * handled, whether the item was added, not found, or its dialog was cancelled.
     */
    public boolean scan_next = false;
    /**
     * Result of the latest barcode or id lookup; it is reset to null before each query, so null
     * afterwards means no active product matched.
     */
    public Product2 sellproductmodel;

    public SellCart shopping_cart;
    /**
     * Each query method creates and opens a new helper here and closes it when it finishes.
     */
    private AppDatabaseHelper DB;

    /**
     * Page size of the product list: used for LIMIT and OFFSET and to derive totalPage from the
     * row count.
     */
    private int notes_limit = 30;

    /**
     * True while the product list was opened with the eye button and should stay open; false when
     * the list only shows search results, which close once a product is picked.
     */
    private boolean eye_display = false;

    /**
     * Paging state shared with the EndlessScrollListener; currentPage must be set back to 1 before
     * a new search so loadProductsListPage clears the list and recounts pages.
     */
    private int currentPage = 1;
    private int totalPage;
    private boolean isLoading;
    private boolean isLastPage;
    /**
     * Replaced in initShoppingCart by the list held in shopping_cart; after each change
     * setSelectedProducts hands it back to the cart.
     */
    private List<Product2> cartList = new ArrayList<>();
    private List<Product> productsList = new ArrayList<>();

    private View rootView;

    private EndlessScrollListener productScrollListener;

    /**
     * Both labels act as spinner values that loadProductsListPage compares against: the first
     * turns the category filter off, the second selects products with no category, and it is also
     * the COALESCE fallback in getCategories.
     */
    public String category_all = "TODAS LAS CATEGORÍAS";
    public String category_none = "- Sin asignar -";

    /**
     * Set by the lookup methods: the quantity is asked when the product's unit is not "1", and the
     * price when its stored price is empty.
     */
    public Boolean ask_cant = false;
    public Boolean ask_price = false;

    public SellFragment() {
    }


    private void loadSellProductCart(){
    }

    /**
     * Inflates the layout, restores the cart, wires every button, builds the product list, then
     * the cart list, and finally draws the totals. The order matters: loadProductListAnimator
     * needs sell_product_filter and sell_list already found, and it creates mListAdapter, which
     * several click handlers clear.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fsell, container, false);
        // Must run right after inflation, since it uses rootView, and before the cart adapter is
        // built from cartList further down.
        initShoppingCart();
        final LinearLayout sell_details = rootView.findViewById(R.id.sell_details);
        final Button sell_details_view = rootView.findViewById(R.id.sell_details_view);

        sell_details_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the details panel and swaps the button icon to match its new state.
                if(sell_details.getVisibility() == View.GONE){
                    sell_details.setVisibility(View.VISIBLE);
                    sell_details_view.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable._ic_arrow_down_red, 0, 0);
                }else{
                    sell_details.setVisibility(View.GONE);
                    sell_details_view.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable._ic_info_red, 0, 0);
                }
            }
        });

        ImageButton sell_scan = rootView.findViewById(R.id.sell_scan);
        sell_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When CropHelper reports the permission is still needed, the camera is requested
                // with code 2011, which onRequestPermissionsResult checks before starting the
                // scanner; otherwise the scanner starts now.
                if (CropHelper.needsPermission(getActivity())){
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 2011);
                }else{
                    Intent editIntent = new Intent(rootView.getContext(), ActivityScan.class);
                    // The scanned code comes back in onActivityResult under request_sell_scan.
                    editIntent.putExtra("fromSell", 1);
                    startActivityForResult(editIntent,AppUtils.request_sell_scan);
                    // Closes the product list and resets the eye state so the list is not left
                    // open behind the scanner.
                    eye_display = false;

                    productsList.clear();
                    mListAdapter.clear();
                    mListAdapter.notifyDataSetChanged();
                    Log.e("btn_sell_product_hide","3");
                    sell_product_list_scroll.setVisibility(View.GONE);
                    sell_viewlist.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable._ic_eye_hide, 0, 0);
                }
            }
        });

        ImageButton sell_quick_product = rootView.findViewById(R.id.sell_quick_product);
        sell_quick_product.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eye_display = false;
                productsList.clear();
                mListAdapter.clear();
                mListAdapter.notifyDataSetChanged();
                Log.e("btn_sell_product_hide","4");
                sell_product_list_scroll.setVisibility(View.GONE);
                sell_viewlist.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable._ic_eye_hide, 0, 0);
                // A null product with both flags true opens the dialog for a free-form item, with
                // the quantity, name and price fields all shown.
                addQuickProduct(null,true,true,null);
            }
        });
        sell_product_filter = rootView.findViewById(R.id.sell_product_filter);

        // getCompoundDrawables returns left, top, right, bottom; the left and right icons are kept
        // so loadViewType and changeViewType can swap only the right one.
        Drawable[] drawables = sell_product_filter.getCompoundDrawables();
        sell_drawable_left = drawables[0];
        sell_drawable_right = drawables[2];

        // The filter reports which of its two icons was tapped.
        sell_product_filter.setDrawableClickListener(new SwipeListener() {
            public void onClick(SwipeListener.SwipeDirection target) {
                // The left icon clears and hides the search; clearing the text fires
                // onTextChanged, which reloads page 1. Unless the list was opened with the eye
                // button, removeProductList then empties and hides it. The other icon toggles grid
                // and list view.
                if(target.name().equals("LEFT")) {
                    sell_product_filter.setText("");
                    sell_product_filter.setVisibility(View.GONE);

                    InputMethodManager imm = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);

                    if(!eye_display){
                        removeProductList();
                    }
                }else{
                    Log.e("DrawablePosition","update view");
                    changeViewType();
                }


            }
        });

        sell_product_filter.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke restarts paging, so the count is redone and the list is replaced
                // rather than appended to.
                currentPage = 1;
                loadProductsListPage(s.toString());
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
            public void afterTextChanged(Editable s) {}
        });

        btn_sell_product_hide = rootView.findViewById(R.id.btn_sell_product_hide);
        ImageButton sell_search = rootView.findViewById(R.id.sell_search);
        sell_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sell_product_filter.setVisibility(View.VISIBLE);
                sell_product_filter.setFocusableInTouchMode(true);
                sell_product_filter.requestFocus();
                InputMethodManager imm = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                // If the list is not already pinned open by the eye button, the first page of all
                // products is shown and the continue button is hidden while searching.
                if(!eye_display)
                {
                    sell_product_list_scroll.setVisibility(View.VISIBLE);
                    currentPage = 1;
                    loadProductsListPage("");
                    btn_sell_product_hide.setVisibility(View.GONE);
                }
            }
        });

        // getCategories reads through rootView, so it must come after inflation; it returns an
        // empty list unless the products span at least two category groups.
        ArrayList<String> categories = getCategories();
        category_selected = rootView.findViewById(R.id.category_selected);
        category_selected_adapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item_select, categories);
        category_selected_adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        category_selected.setAdapter(category_selected_adapter);

        // A new category restarts paging with the current filter text.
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

        // The spinner appears only when getCategories returned entries, that is, when at least two
        // category groups exist.
        if(category_selected_adapter.getCount() > 0)
            category_selected.setVisibility(View.VISIBLE);
        else
            category_selected.setVisibility(View.GONE);

        sell_list = rootView.findViewById(R.id.sell_list);
        // The view-type button stays hidden until the eye button opens the list.
        sell_list.setVisibility(View.GONE);
        sell_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeViewType();
            }
        });

        sell_viewlist = rootView.findViewById(R.id.sell_viewlist);

        recycler_product_list = rootView.findViewById(R.id.sell_product_list);
        sell_product_list_scroll = rootView.findViewById(R.id.sell_product_list_scroll);

        // Closes the product list, restores the closed eye icon and clears eye_display so later
        // picks close the search again.
        btn_sell_product_hide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    productsList.clear();
                    mListAdapter.clear();
                    mListAdapter.notifyDataSetChanged();
                    Log.e("btn_sell_product_hide","5");
                    sell_product_list_scroll.setVisibility(View.GONE);
                    sell_viewlist.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable._ic_eye_hide, 0, 0);
                    sell_list.setVisibility(View.GONE);
                    eye_display = false;
            }
        });

        sell_viewlist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Eye button toggle: a hidden list is loaded from page 1 and opened, and a visible
                // list is emptied and hidden; the icon, sell_list and eye_display follow the new
                // state.
                productsList.clear();
                if(sell_product_list_scroll.getVisibility() == View.GONE)
                {
                    currentPage = 1;
                    loadProductsListPage("");

                    sell_product_list_scroll.setVisibility(View.VISIBLE);
                    sell_viewlist.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable._ic_eye_display, 0, 0);
                    eye_display = true;
                    // Resets the filter to the first spinner entry, which getCategories fills with
                    // the all-categories label.
                    if(category_selected.getCount() > 0)
                        category_selected.setSelection(0,true);

                    // Rebuilds the list adapter, layout manager and scroll listener for the saved
                    // view type.
                    loadProductListAnimator();

                    sell_list.setVisibility(View.VISIBLE);

                    btn_sell_product_hide.setVisibility(View.VISIBLE);
                }else{
                    productsList.clear();
                    mListAdapter.clear();
                    mListAdapter.notifyDataSetChanged();
                    Log.e("btn_sell_product_hide","6");
                    sell_product_list_scroll.setVisibility(View.GONE);
                    sell_viewlist.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable._ic_eye_hide, 0, 0);
                    eye_display = false;
                    sell_list.setVisibility(View.GONE);
                }
            }
        });
        btn_sell_print = rootView.findViewById(R.id.btn_sell_print);
        btn_sell_print.setVisibility(View.GONE);
        btn_sell_make = rootView.findViewById(R.id.btn_sell_make);

        btn_sell_make.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends grant_total to Sell_Payment; the result comes back under
                // request_sell_save. recalcTotal keeps this button disabled while the cart is
                // empty.
                Intent intent = new Intent(rootView.getContext(), Sell_Payment.class);

                intent.putExtra("total", grant_total);
                startActivityForResult(intent,AppUtils.request_sell_save);
            }
        });
        // Creates mListAdapter; it must run before any handler above can call
        // mListAdapter.clear().
        loadProductListAnimator();

        recycler_cart = rootView.findViewById(R.id.sell_cart);
        // The cart adapter shows cartList, which initShoppingCart has already replaced with the
        // cart's stored products.
        mAdapter = new SellProductAdapter(cartList, this,null);

        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(rootView.getContext());
        recycler_cart.setLayoutManager(mLayoutManager);
        RecyclerViewUtils.disableAnimations(recycler_cart);
        recycler_cart.setAdapter(mAdapter);
        recycler_cart.setItemAnimator(new DefaultItemAnimator());

        // Swiping a cart row to the left removes it from the cart
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT)
        {
            // Returning false rejects every drag move, so rows can only be swiped.
            @Override
            public boolean onMove(RecyclerView recyclerView,
                                  RecyclerView.ViewHolder viewHolder,
                                  RecyclerView.ViewHolder target)
            {
                return false;
            }
            // Centres the label in the given rectangle: x is centerX minus half the measured
            // width, and the baseline is centerY plus half the text size. For a 200-wide rectangle
            // centred at 900 and text 80 wide, drawing starts at x = 860.
            private void drawText(String text, Canvas c, RectF button, Paint p) {
                float textSize = 30;
                p.setColor(Color.WHITE);
                p.setAntiAlias(true);
                p.setTextSize(textSize);

                float textWidth = p.measureText(text);
                // Placing the baseline half a text size below the centre roughly centres the
                // glyphs vertically.
                c.drawText(text, button.centerX()-(textWidth/2), button.centerY()+(textSize/2), p);
            }

            @Override
                public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                        float dX, float dY, int actionState, boolean isCurrentlyActive)
                {
                    // While swiping, a background is drawn by hand and the row is moved and faded
                    // here instead of by super; other action states use the default drawing.
                    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE)
                    {
                        View itemView = viewHolder.itemView;
                        Paint p = new Paint();
                        if (dX > 0) {
                            c.drawRect(itemView.getLeft(), itemView.getTop(), dX, itemView.getBottom(), p);
                        } else {
                            // A 200-pixel rounded block at the row's right edge, drawn with the
                            // Paint's default colour, carries the delete label.
                            RectF background = new RectF((float) itemView.getRight()- 200  , (float) itemView.getTop(), (float) itemView.getRight(), (float) itemView.getBottom());

                            c.drawRoundRect(background,10,10, p);
                            drawText(getString(R.string.btn_delete), c, background, p);
                        }


                        // Opacity falls with the swipe distance: a row 1080 wide dragged by -540
                        // has alpha 1 - 540/1080 = 0.5.
                        final float alpha = 1.0f - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
                        viewHolder.itemView.setAlpha(alpha);
                        viewHolder.itemView.setTranslationX(dX);
                    }
                    else
                    {
                        super.onChildDraw(c, recyclerView, viewHolder, dX,
                                dY, actionState, isCurrentlyActive);
                    }
                }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i)
            {
                // Read before the row is removed, because removal changes the positions of the
                // rows after it.
                int adapterPosition = viewHolder.getAdapterPosition();

                if (i == ItemTouchHelper.LEFT)
                {
                    // The line is taken out of cartList, the cart is saved back to shopping_cart
                    // and the totals are redrawn.
                    mAdapter.notifyItemRemoved(adapterPosition);
                    cartList.remove(adapterPosition);
                    setSelectedProducts(cartList);
                    recalcTotal();

                    // Re-attaching the adapter makes every remaining row bind again with its new
                    // position.
                    recycler_cart.setAdapter(null);
                    recycler_cart.setAdapter(mAdapter);
                }
            }
        };
        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(recycler_cart);

        loadSellProductCart();
        recalcTotal();
        return rootView;

    }

    /**
     * Looks up an active product of the session's company by barcode and builds a cart line with
     * quantity 1. Products that need a quantity or price go to the dialog, others straight to
     * addToCart. When nothing matches, a toast is shown and, during continuous scanning, the
     * scanner is started again.
     */
    private void addProductWithBarcode(String barcode){
        DB = new AppDatabaseHelper(rootView.getContext());
        DB.open();
        ask_price = ask_cant = false;
        sellproductmodel = null;
        try {
                SQLiteDatabase db = DB.getWritableDatabase();
                // Both values are bound as arguments; the company id comes from the session value
                // "cid".
                Cursor c = db.rawQuery("SELECT id, name, price, unit, stock, cost, taxes_apply from cnpr_products where barcode = ? and active = 1 and id_company = ?;", new String[]{barcode, SessionManager.getValue(getContext(),"cid")});
                if (c.moveToFirst()) {
                do {
                    // When several rows share the barcode, the loop keeps the last one as
                    // sellproductmodel.
                    if(!c.getString(3).equals("1"))
                        ask_cant = true;
                    if(c.getString(2).equals(""))
                        ask_price = true;

                    sellproductmodel = new Product2(
                            c.getString(0),
                            c.getString(1),
                            c.getDouble(2),
                            1.0,
                            c.getInt(3),
                            (int) c.getInt(4),
                            c.getDouble(5)
                    );


                    // A NULL taxes_apply counts as taxed; only a non-null value other than 1 makes
                    // the line untaxed.
                    if(c.getString(6) == null || c.getInt(6) == 1)
                        sellproductmodel.setTaxes_apply(1);
                    else
                        sellproductmodel.setTaxes_apply(0);
                } while (c.moveToNext());
            }

            c.close();
        }catch(Exception e){
            Log.e("clients_get_error",e.getMessage());
        }
        // Closed before the dialog or addToCart runs, because getDiscount opens its own helper on
        // the same field.
        DB.close();
        // A lookup that failed with an exception leaves sellproductmodel null unless a row was
        // already built, and falls through to the not-found branch.
        if(sellproductmodel != null){
            if(ask_cant || ask_price)
                addQuickProduct(sellproductmodel,ask_cant,ask_price,null);
            else
                addToCart(sellproductmodel,null);
        }else {
            Toast.makeText(rootView.getContext(),this.getString(R.string.product_404), Toast.LENGTH_SHORT).show();
            // Keeps continuous scanning going after a code that matched nothing.
            if(scan_next){
                Intent editIntent = new Intent(rootView.getContext(), ActivityScan.class);
                editIntent.putExtra("fromSell", 1);
                editIntent.putExtra("scanContinue", 1);
                startActivityForResult(editIntent,AppUtils.request_sell_scan);
            }
        }
    }

    /**
     * Adds a product by id with its card for the tap animation.
     */
    public void addProduct(CardView card,String id) {
        // When the list is only showing search results, the search is cleared and closed and the
        // list emptied before the product is added.
        if(!eye_display)
        {
            sell_product_filter.setText("");
            sell_product_filter.setVisibility(View.GONE);
            InputMethodManager imm = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);

            removeProductList();
        }
        addProductWithID(card,id);
    }

    /**
     * Same lookup and routing as addProductWithBarcode, but by product id; a miss shows a toast
     * and never restarts the scanner.
     */
    public void addProductWithID(CardView card_view,String id) {
        DB = new AppDatabaseHelper(rootView.getContext());
        DB.open();
        Log.e("apply_taxes_amount", "widhtID:"+id);
        ask_price = ask_cant = false;
        sellproductmodel = null;
        try {
                SQLiteDatabase db = DB.getWritableDatabase();
                Cursor c = db.rawQuery("SELECT id, name, price, unit, stock, cost, taxes_apply from cnpr_products where id = ? and active = 1 and id_company = ?;", new String[]{id, SessionManager.getValue(getContext(),"cid")});
                if (c.moveToFirst()) {
                do {
                    if(!c.getString(3).equals("1"))
                        ask_cant = true;
                    if(c.getString(2).equals(""))
                        ask_price = true;

                    sellproductmodel = new Product2(
                            c.getString(0),
                            c.getString(1),
                            c.getDouble(2),
                            1.0,
                            c.getInt(3),
                            (int) c.getInt(4),
                            c.getDouble(5)
                    );


                    if(c.getString(6) == null || c.getInt(6) == 1)
                        sellproductmodel.setTaxes_apply(1);
                    else
                        sellproductmodel.setTaxes_apply(0);

                    Log.e("apply_taxes_amount_val",c.getString(6)+":"+sellproductmodel.getTaxes_apply());
                } while (c.moveToNext());
            }

            c.close();
        }catch(Exception e){
            Log.e("clients_get_error",e.getMessage());
        }
        DB.close();
        if(sellproductmodel != null){
            if(ask_cant || ask_price)
                addQuickProduct(sellproductmodel,ask_cant,ask_price,card_view);
            else
                addToCart(sellproductmodel,card_view);
        }else {
           Toast.makeText(rootView.getContext(),"No se encontro el artículo", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a dialog with quantity, name and price fields and shows each one only when it must be
     * asked: quantity when ask_quant, name when product2 is null, price when ask_price. Hidden
     * fields are pre-filled from product2 so validation passes, which means product2 must be
     * non-null whenever either flag is false.
     */
    public void addQuickProduct(Product2 product2,boolean ask_quant,boolean ask_price,CardView card_view){
        AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());

        builder.setTitle(getString(R.string.sell_quick));


        // Set up the input
        LinearLayout Layout = (LinearLayout)getLayoutInflater().inflate(R.layout._layout_dialog_custom, null);

        LinearLayout.LayoutParams layoutParamsFull = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams layoutParamsContent = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        final EditText input_quantity = new EditText(rootView.getContext());
        input_quantity.setInputType(InputType.TYPE_CLASS_NUMBER |InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input_quantity.setSingleLine(true);
        input_quantity.setGravity(Gravity.TOP | Gravity.LEFT);
        TextInputLayout input_quantity_layout = new TextInputLayout(rootView.getContext(), null);
        input_quantity_layout.setLayoutParams(layoutParamsContent);
        input_quantity_layout.addView(input_quantity,layoutParamsFull);
        input_quantity_layout.setHint(getString(R.string.sell_quick_quantity));

        // A new quantity starts at 1; a hidden one carries the product's own quantity.
        if(ask_quant){
            input_quantity.setText("1");
        }else{
            input_quantity_layout.setVisibility(View.GONE);
            input_quantity.setText(product2.getQuantity().toString());
        }

        Layout.addView(input_quantity_layout);

        final EditText input_product = new EditText(rootView.getContext());
        input_product.setRawInputType(InputType.TYPE_CLASS_TEXT);
        input_product.setSingleLine(true);
        input_product.setGravity(Gravity.TOP | Gravity.LEFT);
        TextInputLayout input_product_layout = new TextInputLayout(rootView.getContext(), null);
        input_product_layout.setLayoutParams(layoutParamsContent);
        input_product_layout.addView(input_product,layoutParamsFull);
        input_product_layout.setHint(getString(R.string.sell_quick_name));

        // Catalog products already have a name, so the name field is filled and hidden.
        if(product2 != null){
            input_product_layout.setVisibility(View.GONE);
            input_product.setText(product2.getName());
        }
        Layout.addView(input_product_layout);

        final CurrencyEditText input_price = new CurrencyEditText(rootView.getContext());
        input_price.setSingleLine(true);
        input_price.setGravity(Gravity.TOP | Gravity.LEFT);

        input_price.setVisibility(View.VISIBLE);

        TextInputLayout input_price_layout = new TextInputLayout(rootView.getContext(), null);
        input_price_layout.setLayoutParams(layoutParamsContent);
        input_price_layout.addView(input_price,layoutParamsFull);
        input_price_layout.setHint(getString(R.string.sell_quick_price));

        // A hidden price field is filled from the product's price so the price check still passes.
        if(!ask_price){
            input_price_layout.setVisibility(View.GONE);
            input_price.setText(product2.getPrice().toString());
        }
        Layout.addView(input_price_layout);

        builder.setView(Layout);

        // Set up the buttons
        builder.setPositiveButton(getString(R.string.btn_add), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        // Cancelling hides the keyboard and, during continuous scanning, returns to the scanner so
        // the next item can be read.
        builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager imm = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                dialog.cancel();
                if(scan_next){
                    Intent editIntent = new Intent(rootView.getContext(), ActivityScan.class);
                    editIntent.putExtra("fromSell", 1);
                    editIntent.putExtra("scanContinue", 1);
                    startActivityForResult(editIntent,AppUtils.request_sell_scan);
                }
            }
        });

        // Create the dialog and bind the event.
        final AlertDialog dialog = builder.create();
        dialog.show();

        // The positive button's listener is replaced after show(), so a failed check returns early
        // and the dialog stays open instead of closing on every click.
        Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                input_product.setError(null);
                input_price.setError(null);
                input_quantity.setError(null);



                // Text that does not parse, such as "." or "", becomes 0 so the check below
                // rejects it.
                double quantity_value;
                try {
                    quantity_value = Double.valueOf(input_quantity.getText().toString());
                } catch (NumberFormatException e) {
                    quantity_value = 0;
                }
                // Quantity must be present and greater than zero.
                if(FieldValidator.textEquals(input_quantity,"") || quantity_value <= 0) {
                    input_quantity.setError(getString(R.string.error_field_required));
                    input_quantity.requestFocus();
                    return;
                }

                if(FieldValidator.textEquals(input_product,"")){
                    input_product.setError(getString(R.string.error_field_required));
                    input_product.requestFocus();
                    return;
                }

                // The price must be non-empty and above zero after AppUtils.getDoubleFromMile
                // reads it.
                if(input_price.getText().toString().equals("") || AppUtils.getDoubleFromMile(input_price.getText().toString()) <= 0){
                    input_price.setError(getString(R.string.error_field_required));
                    input_price.requestFocus();
                    return;
                }

                // A catalog product gets only the asked fields overwritten; without a product a
                // new line is built from the typed name, price and quantity, which has an empty
                // id.
                Product2 model = product2;
                if(model != null){
                    if(ask_quant)
                        model.setQuantity(Double.valueOf(input_quantity.getText().toString()));
                    if(ask_price)
                        model.setprice(AppUtils.getDoubleFromMile(input_price.getText().toString()));
                }else
                    model = new Product2(input_product.getText().toString(),AppUtils.getDoubleFromMile(input_price.getText().toString()),Double.valueOf(input_quantity.getText().toString()),0,0,0.0);


                addToCart(model,card_view);

                InputMethodManager imm = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                dialog.dismiss();
            }
        });

        // Focus goes to the first field the user must fill, in the order name, quantity, price.
        if(product2 == null){
            input_product.setFocusableInTouchMode(true);
            input_product .requestFocus();
        }else if(ask_quant){
            input_quantity.setFocusableInTouchMode(true);
            input_quantity.requestFocus();
        }else if(ask_price){
            input_price.setFocusableInTouchMode(true);
            input_price.requestFocus();
        }

        // Forces the keyboard open for the focused field.
        InputMethodManager imm = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
    }

    /**
     * Adds a line or merges it into an existing one, refreshes the cart and totals, and warns when
     * the cart quantity exceeds stock. The product is added even when stock is short; the toast is
     * only a warning.
     */
    public void addToCart(Product2 product2,CardView card) {
        //Comprobamos si existe el producto con el mismo precio
        Boolean finded = false;
        Double cart_quant = 0.0;
        Double stock = null;

        // Stock is checked only for catalog products whose stock flag is 1, using the current
        // stock of the active warehouse.
        if(!product2.getId().equals("")){
            if(product2.getStock() == 1){
                stock = Double.valueOf(AppUtils.getCurrentStock(getContext(), AppUtils.getWarehouseId(getContext()), product2.getId()));
            }
        }

        // Lines without an id are never merged, so each quick item stays its own line.
        for (int i = 0; i < cartList.size(); i++) {
            if(!cartList.get(i).getId().equals("")){
                // A line merges only when both id and price match: with id 7 at 10.0 and quantity
                // 2, adding 3 at 10.0 gives quantity 5, while adding at 12.0 creates a second
                // line.
                if(cartList.get(i).getId().equals(product2.getId()) && cartList.get(i).getPrice().equals(product2.getPrice())){
                    finded = true;
                    cartList.get(i).setQuantity(cartList.get(i).getQuantity() + product2.getQuantity());
                    cart_quant = cartList.get(i).getQuantity();
                    // The discount tier is looked up again for the merged quantity, since a bigger
                    // quantity can reach a higher tier.
                    cartList.get(i).setDiscount(getDiscount(cartList.get(i)));
                }
            }
        }

        Log.e("FINDED:","'"+finded+"'");
        // A new line gets its own tier discount before it is appended.
        if(!finded) {
            product2.setDiscount(getDiscount(product2));
            cartList.add(product2);
            cart_quant = product2.getQuantity();
        }

        // The tapped card scales from 110% to 100% around its centre over 500 ms.
        if(card != null){
            ScaleAnimation scaleAnimation = new ScaleAnimation(1.1f, 1.0f, 1.1f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(500);
            scaleAnimation.setFillAfter(true);
            card.startAnimation(scaleAnimation);
        }

        // The whole list is written back to the cart before the adapter and totals are refreshed.
        setSelectedProducts(cartList);

        mAdapter.notifyDataSetChanged();

        recalcTotal();

        // During continuous scanning a toast confirms what was added and the scanner is started
        // again with the "toast" extra.
        if(scan_next){
            Toast.makeText(getContext(),"+"+product2.getQuantity() +" "+ product2.getName(), Toast.LENGTH_SHORT).show();
            Intent editIntent = new Intent(rootView.getContext(), ActivityScan.class);
            editIntent.putExtra("fromSell", 1);
            editIntent.putExtra("scanContinue", 1);
            editIntent.putExtra("toast", 1);
            startActivityForResult(editIntent,AppUtils.request_sell_scan);
        }

        // cart_quant is the merged line's total, so with stock 4, a line of 3 plus 2 more gives 5
        // and shows the warning.
        if(stock != null && cart_quant > stock){
            Toast.makeText(getContext(),getString(R.string.error_unsifficient_stock_due), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Returns the quantity-tier discount for a catalog product, or 0. Lookups run only for
     * products with an id, when the subscription differs from AppUtils.default_suscription, and
     * when the product has a non-empty stored price. The tier chosen is the highest quantity not
     * above the line's quantity; ties go to the larger discount.
     */
    public int getDiscount(Product2 product2) {


        int discount = 0;
        // Quick items (empty id) skip both queries and return 0.
        if(!product2.getId().equals("") && !AppUtils.getSuscription(getContext()).equals(AppUtils.default_suscription)){
            SQLiteDatabase db;

            DB = new AppDatabaseHelper(rootView.getContext());
            DB.open();
            Boolean no_price = true;
            try {
                db = DB.getWritableDatabase();
                Cursor c = db.rawQuery("SELECT price from cnpr_products where  id_company = ? and active = 1 and id = ?;", new String[]{SessionManager.getValue(getContext(), "cid"), product2.getId()});
                // Any row with a non-empty price enables the tier lookup.
                if (c.moveToFirst()) {
                    do {
                        if(!c.getString(0).equals(""))
                            no_price = false;
                    } while (c.moveToNext());
                }
                c.close();
            }catch(Exception e){
                Log.e("getDiscount_error1",e.getMessage());
            }

            // Both quantities are cast to int, so 7.9 compares as 7. With tiers 5 -> 10 and 10 ->
            // 15, a quantity of 7 returns 10, 12 returns 15 and 3 returns 0.
            if(!no_price){
                try {
                    db = DB.getWritableDatabase();
                    // LIMIT 1 means the loop below reads at most one row.
                    Cursor c = db.rawQuery("SELECT discount from cnpr_products_discount where CAST(quantity as int) <= CAST("+product2.getQuantity()+" as int) and id_company = ? and id_product = ? order by CAST(quantity as int) DESC, CAST(discount as int) DESC LIMIT 1;", new String[]{SessionManager.getValue(getContext(), "cid"), product2.getId()});
                    if (c.moveToFirst()) {
                        do {
                            discount = c.getInt(0);
                        } while (c.moveToNext());
                    }

                    c.close();
                } catch (Exception e) {
                    Log.e("getDiscount_error2", e.getMessage());
                }
            }

            DB.close();
        }
        Log.e("getDiscount", product2.getQuantity()+" = "+product2.getPrice()+" = "+discount );
        return discount;
    }

    /**
     * Closes the search and the product list together and resets the eye state.
     */
    public void hideSearch() {
        productsList.clear();
        sell_list.setVisibility(View.GONE);
        Log.e("btn_sell_product_hide","7");
        sell_product_list_scroll.setVisibility(View.GONE);
        sell_viewlist.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable._ic_eye_hide, 0, 0);
        eye_display = false;

        sell_product_filter.setText("");
        sell_product_filter.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);

        removeProductList();
    }

    /**
     * Empties and hides the list but leaves the eye icon and eye_display unchanged.
     */
    public void removeProductList() {
        productsList.clear();
        mListAdapter.clear();
        mListAdapter.notifyDataSetChanged();
        Log.e("btn_sell_product_hide","1");
        sell_product_list_scroll.setVisibility(View.GONE);
    }

    /**
     * Ends the current cart session and resets products, client, discount and taxes.
     */
    public void clearAll() {
        // Runs first so the resets below apply to the cart's fresh state.
        shopping_cart.end(getContext());
        cartList.clear();
        setSelectedProducts(cartList);
        setSelectedClient(new Client());
        // Type 1 with 0.0 is a 0% discount; setDiscount also saves it and recalculates.
        setDiscount("1","0.0");
        shopping_cart.setSelectedTaxes(null);
        shopping_cart.loadSelectedTaxes(false);
        recalcTotal();

        // Re-attaching the adapter rebinds all rows after the list was emptied.
        recycler_cart.setAdapter(null);
        recycler_cart.setAdapter(mAdapter);
    }

    /**
     * Opens a dialog to change the quantity of the cart line at position, or delete it with the
     * neutral button. Saving re-reads the discount tier, saves the cart, warns when stock is short
     * and redraws totals.
     */
    public void editProduct(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());

        builder.setTitle(getString(R.string.products_edit));
        // Set up the input
        LinearLayout Layout = (LinearLayout)getLayoutInflater().inflate(R.layout._layout_dialog_custom, null);

        LinearLayout.LayoutParams layoutParamsFull = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams layoutParamsContent = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        final EditText input_quantity = new EditText(rootView.getContext());
        // Lines whose unit is 1 take whole numbers only; others allow decimals.
        if(cartList.get(position).getUnit()==1)
            input_quantity.setInputType(InputType.TYPE_CLASS_NUMBER);
        else
            input_quantity.setInputType(InputType.TYPE_CLASS_NUMBER |InputType.TYPE_NUMBER_FLAG_DECIMAL);

        input_quantity.setSingleLine(true);
        input_quantity.setGravity(Gravity.TOP | Gravity.LEFT);
        TextInputLayout input_quantity_layout = new TextInputLayout(rootView.getContext(), null);
        input_quantity_layout.setLayoutParams(layoutParamsContent);
        input_quantity_layout.addView(input_quantity,layoutParamsFull);
        input_quantity_layout.setHint(getString(R.string.sell_quick_quantity));

        // Whole-number lines show the rounded quantity, so 2.0 appears as "2".
        if(cartList.get(position).getUnit()==1)
            input_quantity.setText(String.valueOf(Math.round( cartList.get(position).getQuantity())));
        else
            input_quantity.setText(cartList.get(position).getQuantity().toString());

        Layout.addView(input_quantity_layout);

        builder.setView(Layout);

        // Set up the buttons
        builder.setPositiveButton(getString(R.string.btn_save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager imm = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 1);

                dialog.cancel();
            }
        });

        // Deleting follows the same steps as a swipe: remove, save to the cart, recalculate and
        // rebind.
        builder.setNeutralButton(getString(R.string.btn_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mAdapter.notifyItemRemoved(position);
                cartList.remove(position);
                setSelectedProducts(cartList);
                recalcTotal();

                recycler_cart.setAdapter(null);
                recycler_cart.setAdapter(mAdapter);

            }
        });

        // Create the dialog and bind the event.
        final AlertDialog dialog = builder.create();
        dialog.show();

        Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // As in the quick dialog, the listener replaced after show() keeps the dialog open while
        // the quantity is invalid.
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                input_quantity.setError(null);



                // Unparsable text becomes 0 and is rejected by the check below.
                double quantity_value;
                try {
                    quantity_value = Double.valueOf(input_quantity.getText().toString());
                } catch (NumberFormatException e) {
                    quantity_value = 0;
                }
                if(FieldValidator.textEquals(input_quantity,"") || quantity_value <= 0) {
                    input_quantity.setError(getString(R.string.error_field_required));
                    input_quantity.requestFocus();
                    return;
                }


                // The validated value is parsed again and stored on the line.
                cartList.get(position).setQuantity(Double.valueOf(input_quantity.getText().toString()));
                // A changed quantity can move the line into another discount tier.
                cartList.get(position).setDiscount(getDiscount(cartList.get(position)));

                setSelectedProducts(cartList);
                mAdapter.notifyDataSetChanged();
                Double stock = null;
                Double cart_stock = cartList.get(position).getQuantity();
                Log.e("ACTTT_QUANT", ":"+cart_stock);
                // Stock is compared only for catalog lines whose stock flag is 1.
                if(!cartList.get(position).getId().equals(""))
                    if(cartList.get(position).getStock() == 1)
                        stock = Double.valueOf(AppUtils.getCurrentStock(rootView.getContext(),AppUtils.getWarehouseId(getContext()),cartList.get(position).getId()));

                Log.e("ACTTT", stock+" = "+cart_stock);
                // The new quantity is kept even when it exceeds stock; the toast only warns.
                if(stock != null && cart_stock > stock){
                    Toast.makeText(getContext(),getString(R.string.error_unsifficient_stock_due), Toast.LENGTH_SHORT).show();
                }

                recalcTotal();
                dialog.dismiss();

                InputMethodManager imm = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
            }
        });

        input_quantity.setFocusableInTouchMode(true);
        input_quantity.requestFocus();

        InputMethodManager imm = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
    }

    /**
     * Rebuilds every total from cartList and shows them. The subtotal sums price with discount
     * times quantity; the taxable base sums the same for lines with taxes_apply 1. The cart
     * discount is taken off, then each active tax adds its percentage of the base. Tax rows are
     * rebuilt on each call.
     */
    public void recalcTotal() {
        Log.e("RECALC","TRUE");
        grant_total = 0.0;
        Double total = 0.0;
        Double tax_base = 0.0;
        // Checkout is enabled only while the cart has at least one line.
        if(cartList.size() == 0)
            btn_sell_make.setEnabled(false);
        else
            btn_sell_make.setEnabled(true);
        // Example: a line at 50 x 2 taxed and a line at 100 x 1 untaxed give a subtotal of 200 and
        // a taxable base of 100.
        for(int i = 0;i < cartList.size();i++){
            total = total + (cartList.get(i).getPriceWithDiscount() * cartList.get(i).getQuantity());
            Log.e("apply_taxes_amount_",":"+cartList.get(i).getTaxes_apply());
            if(cartList.get(i).getTaxes_apply() == 1)
                tax_base = tax_base + (cartList.get(i).getPriceWithDiscount()*cartList.get(i).getQuantity());
        }
            Log.e("apply_taxes_amount", ":"+tax_base);
        sell_total = total;
        Log.e("DISCOUNT", disc_type+":"+disc_quant);
        // For any type other than 1 the discount is the fixed amount itself: with 15 off a
        // subtotal of 100, all taxed, the total before tax is 85, the base is 85 and a 16% tax
        // adds 13.6, giving 98.6.
        Double disc_total = disc_quant;

        TextView amount_discount_text = rootView.findViewById(R.id.amount_discount_text);
        // Type 1 reads disc_quant as a percentage: 10 on a subtotal of 250 gives 25, and the label
        // shows the percentage.
        if(disc_type == 1) {
            disc_total = total * disc_quant * 0.01;
            amount_discount_text.setText(getText(R.string.sell_discount)+ " (" + disc_quant + "%):");
        }else
            amount_discount_text.setText(getText(R.string.sell_discount)+":");

        // Taxes are added onto this value in the loop below.
        grant_total = total - disc_total;
        // The whole discount is taken off the taxable base, which does not go below zero. Example: subtotal 200 with 150 taxable
        // and a 10% discount gives a discount of 20, a grand total before taxes of 180 and a tax
        // base of 130. A 16% tax then adds 20.8, for a total of 200.8.
        tax_base = Math.max(0.0, tax_base - disc_total);

        LinearLayout sell_details_more = rootView.findViewById(R.id.sell_details_more);
        // Old tax rows are removed first so repeated calls do not stack them.
        sell_details_more.removeAllViews();
        List<Tax> taxes = shopping_cart.getSelectedTaxes();

        // Taxes come from shopping_cart, so clearAll and the cart's tax selection decide which
        // rows appear.
        for(int i = 0;i < taxes.size();i++){
            Double tax_amount = 0.0;
            // Inactive taxes add no row and leave tax_amount at 0.
            if(taxes.get(i).getActive() == 1){
                LinearLayout taxes_amount_linear = new LinearLayout(getContext());

                RelativeLayout.LayoutParams layoutParamsContent = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                taxes_amount_linear.setLayoutParams(layoutParamsContent);

                taxes_amount_linear.setWeightSum(2);

                LinearLayout.LayoutParams view_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                view_params.weight = 1;

                TextView taxes_name = new TextView(getContext());
                taxes_name.setLayoutParams(view_params);
                taxes_name.setText(taxes.get(i).getName()+" (" + taxes.get(i).getValue() + "%)");
                taxes_amount_linear.addView(taxes_name);

                TextView taxes_amount = new TextView(getContext());
                taxes_amount.setLayoutParams(view_params);
                taxes_amount.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_END);
                taxes_amount.setGravity(Gravity.RIGHT);

                // Each tax is a percentage of the discounted taxable base: 8% of 50 is 4.0.
                tax_amount = taxes.get(i).getValue() * 0.01 * tax_base;
                taxes_amount.setText(AppUtils.getMoneyFormat(String.valueOf(tax_amount), getContext()));
                taxes_amount.setTypeface(null, Typeface.BOLD);
                taxes_amount_linear.addView(taxes_amount);
                sell_details_more.addView(taxes_amount_linear);
            }

            // Inactive taxes add 0 here because tax_amount stays at its initial value.
            grant_total = grant_total + tax_amount;
        }

        TextView amount_subtotal = rootView.findViewById(R.id.amount_subtotal);
        amount_subtotal.setText(AppUtils.getMoneyFormat(String.valueOf(total),getContext()));

        TextView amount_discount = rootView.findViewById(R.id.amount_discount);
        amount_discount.setText(AppUtils.getMoneyFormat(String.valueOf(disc_total),getContext()));

        TextView sell_total = rootView.findViewById(R.id.sell_total);
        sell_total.setText(AppUtils.getMoneyFormat(String.valueOf(grant_total),getContext()));

        // The continue button also shows the grand total.
        btn_sell_product_hide.setText(getString(R.string.sell_continue)+" ("+AppUtils.getMoneyFormat(String.valueOf(grant_total),getContext())+")");
    }

    /**
     * Returns the spinner entries: one per distinct category of the company's active products,
     * with products lacking a category grouped under category_none. Entries are sorted by category
     * name, uncategorized first. When there is only one group, or none, the list stays empty and
     * the spinner is hidden.
     */
    public ArrayList<String> getCategories() {
        ArrayList<String> cat = new ArrayList<String>();

        DB = new AppDatabaseHelper(rootView.getContext());
        DB.open();
        try {


            SQLiteDatabase db = DB.getWritableDatabase();
            // The COALESCE placeholder receives category_none and the second receives the company
            // id.
            Cursor c = db.rawQuery("SELECT COALESCE((SELECT category from cnpr_categories where id_company = cnpr_products.id_company and id = cnpr_products.id_category),?) from cnpr_products where id_company = ? and active = 1 > 0 GROUP BY (SELECT category from cnpr_categories where id_company = cnpr_products.id_company and id = cnpr_products.id_category) ORDER BY COALESCE((SELECT category from cnpr_categories where id_company = cnpr_products.id_company and id = cnpr_products.id_category),'') ;", new String[]{category_none, SessionManager.getValue(getContext(), "cid")});

            // A single group gives nothing to choose from, so the all-categories entry is added
            // only with two or more.
            if (c.getCount() > 1) {
                if (c.moveToFirst()) {
                    cat.add(category_all);
                    do {
                        cat.add(c.getString(0));
                    } while (c.moveToNext());
                }
            }

            c.close();
            db.close();
        }catch(Exception e){
            Log.e("update error",e.getMessage());
        }
        DB.close();

        return cat;
    }

    /**
     * Reads the saved "view_mode": "grid" gives 3 columns, any other value 1. The right icon shows
     * the mode a tap switches to, and the column count is returned to the caller.
     */
    public int loadViewType() {
        int view_columns = 0;
        // Any saved value other than "grid", including none, counts as list mode.
        if(SessionManager.getValue(getContext(),"view_mode").equals("grid")){
            sell_drawable_right = getResources().getDrawable( R.drawable._ic_list );
            view_columns = 3;
        }
        else {
            view_columns = 1;
            sell_drawable_right = getResources().getDrawable(R.drawable._ic_grid);
        }

        // setCompoundDrawables draws with the drawable's own bounds, so they are set to its
        // intrinsic size first.
        int h = sell_drawable_right.getIntrinsicHeight();
        int w = sell_drawable_right.getIntrinsicWidth();

        sell_drawable_right.setBounds( 0, 0, w, h );

        // The same icon goes to the filter's right side and to the top of the sell_list button.
        sell_product_filter.setCompoundDrawables(sell_drawable_left, null, sell_drawable_right, null);
        sell_list.setCompoundDrawables(null, sell_drawable_right, null, null);
        Log.e("VIEWMODE",":"+view_columns);
        return view_columns;
    }

    /**
     * Stores the new view mode through SessionManager and applies its icon and column count.
     */
    public void changeViewType() {
        int view_columns = 0;
        // The returned value decides the new mode: "grid" gives 3 columns, anything else 1.
        if(SessionManager.changeViewType(getContext()).equals("grid")) {
            sell_drawable_right = getResources().getDrawable(R.drawable._ic_list);
            view_columns = 3;
        }
        else {
            view_columns = 1;
            sell_drawable_right = getResources().getDrawable(R.drawable._ic_grid);
        }

        int h = sell_drawable_right.getIntrinsicHeight();
        int w = sell_drawable_right.getIntrinsicWidth();

        sell_drawable_right.setBounds( 0, 0, w, h );

        sell_product_filter.setCompoundDrawables(sell_drawable_left, null, sell_drawable_right, null);
        sell_list.setCompoundDrawables(null, sell_drawable_right, null, null);

        //Creamos los column
        GridLayoutManager layoutManager = new GridLayoutManager(rootView.getContext(), view_columns);

        //Mostramos
        recycler_product_list.setLayoutManager(layoutManager);

        mListAdapter.setColumns(view_columns);

        // Re-attaching the adapter rebinds every card for the new column count.
        recycler_product_list.setAdapter(null);
        recycler_product_list.setAdapter(mListAdapter);

        // Rebuilds adapter, layout manager and scroll listener from the saved mode, so the state
        // set above is replaced by the one read there.
        loadProductListAnimator();
    }

    /**
     * Creates a new product adapter over productsList with the saved column count and a grid
     * manager, then attaches the endless-scroll listener that loads further pages.
     */
    public void loadProductListAnimator() {
        // The adapter shares productsList, which loadProductsListPage fills.
        mListAdapter = new SellProductsAdapter(productsList, SellFragment.this,null,null);

        int columns = loadViewType();
        mListAdapter.setColumns(columns);

        final GridLayoutManager manager = new GridLayoutManager(rootView.getContext(), columns);

        recycler_product_list.setLayoutManager(manager);

        RecyclerViewUtils.disableAnimations(recycler_product_list);

        recycler_product_list.setAdapter(mListAdapter);

        RecyclerViewUtils.disableAnimations(recycler_product_list);
        // The previous listener is removed first so only one paging listener stays attached.
        if(productScrollListener != null)
            recycler_product_list.removeOnScrollListener(productScrollListener);
        // The listener reads isLoading, isLastPage and totalPage from the fragment and calls
        // loadMoreItems near the end of the list.
        productScrollListener = new EndlessScrollListener(manager) {
            @Override
            public boolean isLoading() {
                return isLoading;
            }

            @Override
            public boolean isLastPage() {
                return (boolean)isLastPage;
            }

            @Override
            public int getTotalPageCount() {
                return totalPage;
            }

            @Override
            public void loadMoreItems() {
                // Pages are counted as rows / 30 + 1 in integer division, so 65 products give 3
                // pages; loading stops once currentPage passes that count.
                if(currentPage <= totalPage){
                    isLoading=true;
                    currentPage++;
                    // Posting with a zero delay runs the load after the current scroll callback
                    // returns.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadProductsListPage(sell_product_filter.getText().toString());
                        }
                    },0);
                }
            }
        };
        recycler_product_list.addOnScrollListener(productScrollListener);
    }

    /**
     * Loads one page of the company's active products into productsList, filtered by the search
     * words and the selected category. Page 1 clears the list and recounts totalPage; later pages
     * append rows.
     */
    public void loadProductsListPage(String search){


        // Each space-separated word must match name, description or barcode: "red cup" gives two
        // groups joined by AND and six arguments. An empty search still yields one empty word,
        // whose pattern "%%" matches any non-null value.
        String[] array = search.split(" ");
        String likeSQL = "";
        // Search terms and category are bound as query arguments
        List<String> likeArgs = new ArrayList<>();

        // Each word adds one parenthesised group and three bound patterns, so placeholders and
        // arguments stay in the same order.
        for (int i = 0;i < array.length;i++) {
            if(likeSQL.equals(""))
                likeSQL += "";
            else
                likeSQL += " AND ";

            likeSQL += " (name LIKE ? OR description LIKE ? OR barcode LIKE ?)";
            likeArgs.add("%"+array[i]+"%");
            likeArgs.add("%"+array[i]+"%");
            likeArgs.add("%"+array[i]+"%");
        }

        // The groups are wrapped once so they combine with the company and active conditions by
        // AND.
        if(!likeSQL.equals(""))
            likeSQL = " AND (" + likeSQL + ")";

        // No category filter is added when the spinner has no selected view, for example while it
        // is empty.
        TextView category_text = (TextView) category_selected.getSelectedView();

        // The uncategorized label selects products whose category resolves to empty; the all label
        // or an empty text adds no condition; any other name is bound as a further argument.
        if(category_text != null)
            if(category_text.getText().toString().equals(category_none))
                likeSQL += " AND (COALESCE((SELECT category from cnpr_categories where id_company = cnpr_products.id_company and id = cnpr_products.id_category),'') = '')";
            else if(!category_text.getText().toString().equals(category_all) && !category_text.getText().toString().equals("")) {
                likeSQL += " AND (COALESCE((SELECT category from cnpr_categories where id_company = cnpr_products.id_company and id = cnpr_products.id_category),'') = ?)";
                likeArgs.add(category_text.getText().toString());
            }



        DB = new AppDatabaseHelper(rootView.getContext());
        DB.open();

        // The company id is the first placeholder in both queries, followed by the word patterns
        // and then the category.
        List<String> queryArgs = new ArrayList<>();
        queryArgs.add(SessionManager.getValue(getContext(),"cid"));
        queryArgs.addAll(likeArgs);
        String[] selectionArgs = queryArgs.toArray(new String[0]);

        SQLiteDatabase db;
        // Only page 1 clears the list and counts matching rows.
        if(currentPage == 1){
            productsList.clear();
            isLastPage = false;
            try {
                db = DB.getWritableDatabase();
                Cursor c = db.rawQuery("SELECT count(id) as count from cnpr_products where  id_company = ? and active = 1 " +likeSQL, selectionArgs);
                if (c.moveToFirst()) {
                    do {
                        // Example: 65 rows with a page size of 30 gives 65 / 30 + 1 = 3.
                        totalPage = (c.getInt(0) / notes_limit) +1;
                    } while (c.moveToNext());
                }
                c.close();
            }catch(Exception e){
                Log.e("update error",e.getMessage());
            }
        }

        try {

            db = DB.getWritableDatabase();
            // OFFSET is (currentPage - 1) * 30, so page 3 starts at row 60; rows are sorted by
            // lower-case name.
            Cursor c = db.rawQuery("SELECT id, name, id_category,COALESCE((SELECT color from cnpr_categories where id = id_category),'#FFFFFF') as category, price, img,stock, stock_min from cnpr_products where  id_company = ? and active = 1 "+likeSQL+" ORDER BY lower(name) ASC LIMIT "+notes_limit+" OFFSET "+((currentPage-1)*notes_limit)+";", selectionArgs);
            if (c.moveToFirst()) {
                do {
                     Log.e("CATEGORY",c.getString(3));
                    Product itemObj = new Product(c.getString(0),c.getString(1),c.getString(2),c.getString(3),  c.getBlob(5), c.getString(4),c.getInt(6),c.getDouble(7));
                    productsList.add(itemObj);
                } while (c.moveToNext());
            }
            c.close();
        }catch(Exception e){
            Log.e("update error",e.getMessage());
        }
        DB.close();

        // Clearing the flag lets the scroll listener request the next page.
        isLoading = false;
        setSelectedProducts(cartList);
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Takes the discount type and amount as strings, for example "1" and "10.0"; text that does
     * not parse throws NumberFormatException. Stores them in the cart and recalculates.
     */
    public void setDiscount(String type,String quant) {

        disc_type = Integer.valueOf(type);
        disc_quant = Double.valueOf(quant);
        Log.e("select discount 2",type+";"+quant);
        // Saved in shopping_cart so initShoppingCart restores the discount with the cart.
        shopping_cart.setSelectedDiscount(disc_type,disc_quant);

        recalcTotal();
    }

    /**
     * Keeps the fragment field and the cart's stored client in step.
     */
    public void setSelectedClient(Client client) {
        selectedClient = client;
        shopping_cart.setSelectedClient(client);
    }

    /**
     * Builds the SellCart from the context and restores client, products and discount from it.
     */
    public void initShoppingCart() {
        shopping_cart = new SellCart(rootView.getContext());
        selectedClient = shopping_cart.getSelectedClient();
        // cartList becomes the list held by the cart, and later edits are handed back through
        // setSelectedProducts.
        cartList = shopping_cart.getSelectedProducts();
        disc_type = shopping_cart.getSelectedDiscount_type() ;
        disc_quant = shopping_cart.getSelectedDiscount_quant();
    }

    public void setSelectedProducts(List<Product2> products2) {
        shopping_cart.setSelectedProducts(products2);
    }

    /**
     * Code 2011 matches the camera request made by the scan button; a grant runs the same steps as
     * a scan click.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty result array or a denial shows the cancel toast.
        if (2011 == requestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Intent editIntent = new Intent(rootView.getContext(), ActivityScan.class);
            editIntent.putExtra("fromSell", 1);
            startActivityForResult(editIntent, AppUtils.request_sell_scan);
            eye_display = false;

            productsList.clear();
            mListAdapter.clear();
            mListAdapter.notifyDataSetChanged();
            sell_product_list_scroll.setVisibility(View.GONE);
            Log.e("btn_sell_product_hide","2");
            sell_viewlist.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable._ic_eye_hide, 0, 0);
        } else {
            Toast.makeText(getActivity(), "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Handles the scanner's barcode and the payment screen's return.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == AppUtils.request_sell_scan) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    String barcode = data.getStringExtra("codigo");
                    // The scanner returns the code in "codigo"; a "scan_next" value of "1" keeps
                    // continuous scanning on.
                    scan_next = data.getStringExtra("scan_next").equals("1") ? (boolean) true : false;
                    Log.e("CODIGO BARCODE", barcode);

                    addProductWithBarcode(barcode);
                }
            }else{
                // Leaving the scanner without a result ends continuous scanning.
                scan_next = false;
            }
        }

        // The client is reloaded and MainActivity refreshed whatever the result code; only an OK
        // result with "ticket" equal to "1" also calls syncUpOrder.
        if (requestCode == AppUtils.request_sell_save) {
            // Reloads the client from the cart so the screen shows the client the payment step
            // left selected.
            selectedClient = shopping_cart.reloadSelectedClient(getContext());
            MainActivity main = (MainActivity) getActivity();
            main.reloadClientSell();
            // Only an OK result with a "ticket" extra can trigger the order sync.
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.hasExtra("ticket")) {
                    String ticket = data.getStringExtra("ticket");
                    Log.e("ticket", ticket);
                    if(ticket.equals("1"))
                        main.syncUpOrder();
                }
            }
        }
    }
}
