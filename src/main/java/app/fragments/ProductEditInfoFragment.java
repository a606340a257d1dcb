/*
 * Creates or edits one product row in the local cnpr_products table through a form, and records
 * stock movements for the current warehouse. onCreateView binds the widgets and picks
 * product_create_action when product_id is empty, or product_edit_action otherwise, as
 * product_action; for an existing id it fills the form through product_get. The save button runs
 * product_exec_action, which checks the name and posts product_action 200 ms later; that runnable
 * builds ContentValues from the widgets, writes them and goes back. The stock buttons open
 * updateStock, which writes a movement row at once and keeps current_stock and
 * current_stock_origin in step, while image, barcode and category values return through
 * onActivityResult and onRequestPermissionsResult.
 */
package app.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.util.AppDatabaseHelper;
import app.util.AppUtils;
import app.util.SessionManager;
import validation.FieldValidator;
import mx.garnevan.cropper.CropHelper;
import mx.garnevan.cropper.CropImageView;
import mx.garnevan.cropper.CropOptions;
import mx.garnevan.pos.Activities.ActivityScan;
import mx.garnevan.pos.Activities.Products.Products_EditActivity_CategorySelect;
import mx.garnevan.pos.R;

import static android.app.Activity.RESULT_OK;

/**
 * State is kept in public fields that the runnables, listeners and dialogs below read and write
 * directly, so widget fields must be bound in onCreateView before any of them run.
 */
public class ProductEditInfoFragment extends Fragment {
    public String TAG = "fproducts_edit_info";

    /**
     * Guards against a second save while one is pending. It is cleared again when validation or
     * the save fails; on success the save button is hidden and the runnable leaves the screen.
     */
    public boolean mAuthTask = false;
    /**
     * Empty means create mode; any other value is the id of the row to load and update, and it is
     * also written as id_product with each stock movement. onCreateView reads it, so it has to be
     * assigned before the view is created.
     */
    public String product_id = "";
    public Button btn_product_save;
    public Switch product_unit;
    public Switch product_taxes_switch;
    public Switch product_web_switch;
    public EditText product_sku;
    public EditText product_name;
    public EditText product_price;
    public EditText product_cost;
    public EditText product_category;
    public EditText product_description;
    public EditText product_barcode;
    public TextInputLayout product_stock_min_lay;
    public RelativeLayout product_stock_current_lay;
    public EditText product_stock_current;
    public Switch product_wholesale_switch;
    public TextInputLayout wholesale_price_lay;
    public EditText wholesale_price;
    public TextInputLayout wholesale_quantity_lay;
    public EditText wholesale_quantity;
    public ImageView product_ImageView;
    public Switch product_stock_switch;
    public Button product_stock_less;
    public Button product_stock_more;
    public View rootView;

    /**
     * Request code that onActivityResult matches to send a gallery pick on to the crop step.
     */
    private final int GALLERY_ACTIVITY_CODE = 200;
    private final int CAMERA_ACTIVITY_CODE = 400;
    private AppDatabaseHelper database;
    /**
     * A new Handler is made on each accepted save from inside the click handler, so it is bound to
     * the main thread and the posted runnable may touch the widgets and show toasts.
     */
    public Handler updateHandler;
    /**
     * Holds a picked image while the storage permission request with code 0 is pending;
     * onRequestPermissionsResult crops it and sets this back to null.
     */
    private Uri mCropImageUri;

    /**
     * Both are set from the loaded row or from the category picker result, and category_id is
     * passed through database.getCorrectId before it is stored.
     */
    public String category_id = "";
    public String category_name = "";

    /**
     * Count shown for the current warehouse. updateStock changes it after each recorded movement
     * and refuses a removal larger than it.
     */
    public Double current_stock = 0.0;
    /**
     * Count as stored in the warehouse, updated after each recorded movement. Turning the stock
     * switch off puts the display and
     * current_stock back to this value.
     */
    public Double current_stock_origin = 0.0;

    /**
     * A Fragment needs a public no-argument constructor so the framework can recreate it;
     * product_id then has to be set again before the view is built.
     */
    public ProductEditInfoFragment() {
    }

    /**
     * Set once in onCreateView to product_create_action or product_edit_action;
     * product_exec_action posts whichever one it holds.
     */
    public Runnable product_action;
    /**
     * Updates the row with id product_id from the current widget values, then leaves through
     * onBackPressed. Any exception closes the database and calls onSaveFailed, which brings back
     * the save button so the user can try again.
     */
    public Runnable product_edit_action = new Runnable() {
        public void run() {
            Log.e(TAG, "client_edit_action");
            // A fresh helper is opened on each run and closed on both the success and the failure
            // exit.
            database = new AppDatabaseHelper(rootView.getContext());
            database.open();
            try {

                // The result replaces the field itself, so a later save passes the value that was
                // already returned back into getCorrectId.
                category_id = database.getCorrectId("cnpr_categories", category_id);

                ContentValues values = new ContentValues();

                // An empty price is stored as an empty string. Otherwise a leading or trailing dot
                // is padded with a zero in the widget itself, so ".5" becomes "0.5" and "12."
                // becomes "12.0", and the padded text is what gets saved.
                if (product_price.getText().toString().equals("")) {
                    values.put("price", "");
                } else {
                    if (product_price.getText().toString().startsWith(".")) {
                        product_price.setText("0" + product_price.getText());
                    }
                    if (product_price.getText().toString().endsWith(".")) {
                        product_price.setText(product_price.getText() + "0");
                    }
                    values.put("price", String.valueOf(product_price.getText()));
                }
                values.put("sku", String.valueOf(product_sku.getText()));
                values.put("name", String.valueOf(product_name.getText()));
                values.put("cost", String.valueOf(product_cost.getText()));

                values.put("id_category", String.valueOf(category_id));

                values.put("description", String.valueOf(product_description.getText()));
                values.put("barcode", String.valueOf(product_barcode.getText()));

                // Each switch is stored as the integer 1 when checked and 0 when not.
                if (product_unit.isChecked()) {
                    values.put("unit", 1);
                } else {
                    values.put("unit", 0);
                }

                if (product_stock_switch.isChecked()) {
                    values.put("stock", 1);
                } else {
                    values.put("stock", 0);
                }
                // The minimum stock is read through the TextInputLayout's inner EditText and saved
                // as typed, empty text included.
                values.put("stock_min", String.valueOf(product_stock_min_lay.getEditText().getText()));
                values.put("active", 1);
                // The shown drawable is scaled to 200x200 without filtering, whatever its aspect
                // ratio, and stored as PNG bytes. With no drawable the column is set to null, so
                // deleting the picture clears it on save. A drawable that is not a BitmapDrawable
                // throws here and ends in onSaveFailed.
                if (product_ImageView.getDrawable() != null) {
                    Bitmap immagex = ((BitmapDrawable) product_ImageView.getDrawable()).getBitmap();
                    Bitmap res = Bitmap.createScaledBitmap(immagex, 200, 200, false);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    res.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] byteArray = baos.toByteArray();
                    values.put("img", byteArray);
                } else {
                    values.putNull("img");
                }
                if (product_taxes_switch.isChecked()){
                    values.put("taxes_apply",1);
                } else {
                    values.put("taxes_apply",0);
                }

                if (product_web_switch.isChecked()){
                    values.put("web",1);
                } else {
                    values.put("web",0);
                }

                // The row is matched by product_id only, and the value returned by update is only
                // written to the log.
                long res2 = database.update("cnpr_products", " id = '" + product_id + "' ", values);
                Log.e("CNPR_PRODUCTS_UPDATE", ":" + res2);
            } catch (Exception e) {
                Log.e("update_error", e.getMessage());
                database.close();
                onSaveFailed();
                return;
            }
            database.close();
            // On success the save button stays hidden, as product_exec_action left it, and the
            // fragment leaves the screen.
            getActivity().onBackPressed();
        }
    };

    /**
     * Inserts a new row built the same way as the edit, plus the user and company ids from the
     * session and a creation timestamp. Failure handling matches the edit: close, onSaveFailed,
     * return.
     */
    public Runnable product_create_action = new Runnable() {
        public void run() {
            Log.e(TAG, "client_create_action");
            database = new AppDatabaseHelper(rootView.getContext());
            database.open();
            try {

                category_id = database.getCorrectId("cnpr_categories", category_id);
                //CREAR PRODUCTO
                ContentValues values = new ContentValues();
                // uid and cid come from SessionManager; product_get filters by the same cid, so a
                // created row can be loaded again only under that company.
                values.put("id_user", String.valueOf(SessionManager.getValue(getContext(), "uid")));
                values.put("id_company", String.valueOf(SessionManager.getValue(getContext(), "cid")));
                // Timestamp in local time as year-month-day hours:minutes:seconds, formatted with
                // the device's default locale and time zone.
                String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
                values.put("db_date", timestamp);

                values.put("sku", String.valueOf(product_sku.getText()));
                values.put("name", String.valueOf(product_name.getText()));
                if (product_price.getText().toString().equals("")) {
                    values.put("price", "");
                } else {
                    if (product_price.getText().toString().startsWith(".")) {
                        product_price.setText("0" + product_price.getText());
                    }
                    if (product_price.getText().toString().endsWith(".")) {
                        product_price.setText(product_price.getText() + "0");
                    }
                    values.put("price", String.valueOf(product_price.getText()));
                }
                values.put("cost", String.valueOf(product_cost.getText()));

                values.put("id_category", String.valueOf(category_id));

                values.put("description", String.valueOf(product_description.getText()));
                values.put("barcode", String.valueOf(product_barcode.getText()));

                if (product_unit.isChecked()) {
                    values.put("unit", 1);
                } else {
                    values.put("unit", 0);
                }

                if (product_stock_switch.isChecked()) {
                    values.put("stock", 1);
                } else {
                    values.put("stock", 0);
                }
                values.put("stock_min", String.valueOf(product_stock_min_lay.getEditText().getText()));
                values.put("active", 1);
                if (product_ImageView.getDrawable() != null) {
                    Bitmap immagex = ((BitmapDrawable) product_ImageView.getDrawable()).getBitmap();
                    Bitmap res = Bitmap.createScaledBitmap(immagex, 200, 200, false);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    res.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] byteArray = baos.toByteArray();
                    values.put("img", byteArray);
                } else {
                    values.putNull("img");
                }

                values.put("active", 1);
                if (product_taxes_switch.isChecked()){
                    values.put("taxes_apply",1);
                } else {
                    values.put("taxes_apply",0);
                }

                if (product_web_switch.isChecked()){
                    values.put("web",1);
                } else {
                    values.put("web",0);
                }

                // The id or result that insert returns is only logged, together with the company
                // id.
                String res2 = database.insert("cnpr_products", values);
                Log.e("CNPR_PRODUCTS_INSERT", ":" + res2 + ":" + SessionManager.getValue(getContext(), "cid"));
            } catch (Exception e) {
                Log.e("update_error", e.getMessage());
                database.close();
                onSaveFailed();
                return;
            }
            database.close();
            getActivity().onBackPressed();

        }
    };

    private void client_edit() {
        Log.e("Client", "edit");
    }

    /**
     * Undoes what product_exec_action did before posting: clears the busy flag and re-enables and
     * shows the save button. It runs on the main thread because both runnables are posted to a
     * Handler made there.
     */
    private void onSaveFailed() {
        Toast.makeText(getActivity(), "The product could not be saved", Toast.LENGTH_LONG).show();
        mAuthTask = false;
        btn_product_save.setEnabled(true);
        btn_product_save.setVisibility(View.VISIBLE);
    }

    /**
     * Returns 0 for text that is not a number, so the dialog treats it like a non-positive amount;
     * for example "." or "-" gives 0 and is rejected. Only NumberFormatException is caught, and a
     * null string would throw a NullPointerException.
     */
    private double parseQuantity(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Handles the save button. It sets the busy flag and disables the button first, so a second
     * tap returns early, then clears old errors and requires a name. On failure the flag and
     * button are restored and focus moves to the name; otherwise the button is hidden and
     * product_action is posted.
     */
    private void product_exec_action() {

        Log.e("Client", "create");

        if (mAuthTask) {
            return;
        }
        mAuthTask = true;
        btn_product_save.setEnabled(false);

        // Reset errors.
        product_name.setError(null);
        product_price.setError(null);
        product_cost.setError(null);
        product_category.setError(null);
        product_description.setError(null);
        product_barcode.setError(null);
        product_stock_min_lay.getEditText().setError(null);
        product_stock_current.setError(null);
        product_unit.setError(null);

        boolean cancelled = false;
        View focusView = null;

        // Check if product has name.
        if (TextUtils.isEmpty(product_name.getText().toString())) {
            product_name.setError(getString(R.string.error_field_required));
            focusView = product_name;
            cancelled = true;
        }
        if (cancelled) {
            // Hay un error con un campo
            focusView.requestFocus();
            mAuthTask = false;
            btn_product_save.setEnabled(true);
        } else {
            btn_product_save.setVisibility(View.GONE);
            updateHandler = new Handler();
            // The runnable runs on this same thread 200 ms later, after the current click handler
            // has returned.
            updateHandler.postDelayed(product_action, 200);
        }
    }

    /**
     * Fills the form from the row that has product_id and the session company id; if no row
     * matches, every field keeps its default. Any exception is logged, and the database is still
     * closed after the catch.
     */
    private void product_get() {
        Log.e("PRODUCT_GET", "TRUE");
        database = new AppDatabaseHelper(rootView.getContext());
        database.open();
        try {

            // Columns are read by position, so the numbered notes in this query must stay in step
            // with the indices passed to the getters below. The category name comes from a
            // subquery on cnpr_categories and is null when no category has that id.
            Cursor c = database.getWritableDatabase().rawQuery("SELECT " +
                    "name, " + //0
                    "price," + //1
                    "id_category,"+ //2
                    "(SELECT category from cnpr_categories where id = id_category) as category," + //3
                    "description," + //4
                    "barcode, " + //5
                    "unit ," + //6
                    "stock," + //7
                    "stock_min," + //8
                    "stock_current," + //9
                    "img," + //10
                    "sku," + //11
                    "cost," + //12
                    "taxes_apply," + //13
                    "web" + //14
                    " from " +
                    "cnpr_products where id = ? and id_company = ?;",
                    new String[]{product_id, String.valueOf(SessionManager.getValue(getContext(), "cid"))});

            try {
            if (c.moveToFirst()) {
                // Each matched row overwrites the widgets, so with more than one match the last
                // one is what the form shows.
                do {
                    product_name.setText(c.getString(0));
                    product_price.setText(c.getString(1));
                    category_id = c.getString(2);
                    category_name = c.getString(3);
                    product_category.setText(category_name);
                    product_description.setText(c.getString(4));
                    product_barcode.setText(c.getString(5));

                    Log.e("UNIT", ":" + c.getString(6));

                    // Writing "1".equals keeps a null column from throwing; any value other than
                    // "1" leaves the switch off.
                    if ("1".equals(c.getString(6))) {
                        product_unit.setChecked(true);
                    } else {
                        product_unit.setChecked(false);
                    }

                    // The plus and minus buttons are enabled or disabled to match the stock
                    // switch, the same way the switch's click listener does.
                    if (c.getString(7).equals("1")) {
                        product_stock_switch.setChecked(true);
                        product_stock_less.setEnabled(true);
                        product_stock_more.setEnabled(true);
                    } else {
                        product_stock_switch.setChecked(false);
                        product_stock_less.setEnabled(false);
                        product_stock_more.setEnabled(false);
                    }

                    product_stock_min_lay.getEditText().setText(c.getString(8));

                    // The count comes from AppUtils.getCurrentStock for the current warehouse and
                    // is parsed as a double; non-numeric text throws into the catch. The same
                    // value goes into current_stock_origin so the stock switch can restore it.
                    current_stock = Double.parseDouble(AppUtils.getCurrentStock(getContext(), AppUtils.getWarehouseId(getContext()), product_id));
                    current_stock_origin = current_stock;
                    product_stock_current.setText(String.valueOf(current_stock));
                    product_sku.setText(String.valueOf(c.getString(11)));

                    product_cost.setText(c.getString(12));

                    // Taxes and web default to on: null, an empty string or 1 checks the switch,
                    // and any other number clears it. For example, null turns it on and 0 turns it
                    // off.
                    if (c.getString(13) == null || c.getString(13).equals("") || c.getInt(13) == 1) {
                        product_taxes_switch.setChecked(true);
                    } else {
                        product_taxes_switch.setChecked(false);
                    }

                    if (c.getString(14) == null || c.getString(14).equals("") || c.getInt(14) == 1) {
                        product_web_switch.setChecked(true);
                    } else {
                        product_web_switch.setChecked(false);
                    }

                    // A stored blob is decoded back into a bitmap; when the column is null the
                    // image view keeps its current drawable.
                    if (c.getBlob(10) != null) {
                        byte[] b = c.getBlob(10);
                        Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(b));
                        product_ImageView.setImageBitmap(bitmap);
                    }

                } while (c.moveToNext());
            }
            } finally {
                c.close();
            }
        } catch (Exception e) {
            Log.e(TAG + "_ERR", e.getMessage());
        }
        database.close();
    }


    /**
     * Opens a system image picker; its result reaches onActivityResult under
     * GALLERY_ACTIVITY_CODE.
     */
    private void choosePhotoFromGallary() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, GALLERY_ACTIVITY_CODE);
    }

    /**
     * Starts the cropper with guidelines shown, auto zoom and a 1:1 aspect ratio, so the square
     * crop keeps its proportions when the save scales it to 200x200.
     */
    private void startCropImageActivity(Uri imageUri) {
        CropHelper.CropRequestBuilder requestBuilder = CropHelper.newRequest(imageUri);
        CropImageView.Guidelines guidelines = CropImageView.Guidelines.ON;
        CropOptions options = requestBuilder.options;
        options.guidelines = guidelines;
        options.autoZoom = true;
        requestBuilder.setAspectRatio(1, 1);
        requestBuilder.start(getActivity());
    }


    /**
     * Shows a dialog asking for a quantity to add, when add is true, or to remove. A valid value
     * writes one row to cnpr_warehouse_movements, with quantity_in or quantity_out for the current
     * warehouse. The new count goes into current_stock and current_stock_origin at once, so the
     * movement is stored right away and does not wait for the product save.
     */
    private void updateStock(final Boolean add) {
        AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
        if (add) {
            builder.setTitle(getString(R.string.product_stock_add));
        } else {
            builder.setTitle(getString(R.string.product_stock_remove));
        }

        final LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout._layout_dialog_custom, null);

        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        final LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final EditText input_quantity = new EditText(rootView.getContext());
        // Whole units allow only digits; otherwise a decimal point is also allowed. Neither type
        // sets the signed flag, so the keyboard offers no minus sign.
        if (product_unit.isChecked()) {
            input_quantity.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            input_quantity.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
        }
        input_quantity.setSingleLine(true);
        input_quantity.setGravity(Gravity.TOP | Gravity.LEFT);

        final TextInputLayout new_input_quantity = new TextInputLayout(rootView.getContext(), null);
        new_input_quantity.setLayoutParams(params2);
        new_input_quantity.addView(input_quantity, params);
        new_input_quantity.setHint(getString(R.string.product_quantity));
        view.addView(new_input_quantity);

        builder.setView(view);

        builder.setPositiveButton(getString(R.string.btn_save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //NO DEFINIR AQUI EL CLICK LISTENER SINO SE CIERRA LA VENTANA AUTOMATICAMENTE SIN VALIDAR
            }
        });
        builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager imm2 = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm2.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
                dialog.cancel();
            }
        });

        // getButton returns the positive button only once the dialog is shown, which is why the
        // validating listener is attached after show().
        final AlertDialog dialog = builder.create();
        dialog.show();
        Button buttonb = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        buttonb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                input_quantity.setError(null);
                // Checks run in this order: empty, not above zero, then for a removal more than
                // current_stock. Example with current_stock 5: removing 7 shows the
                // insufficient-stock error and keeps the dialog open, while removing 5 is accepted
                // and leaves 0.
                if (!FieldValidator.isEmpty(input_quantity, "")) {
                    if (parseQuantity(input_quantity.getText().toString()) <= 0) {
                        input_quantity.setError(getString(R.string.error_field_required));
                        input_quantity.requestFocus();
                    } else {

                        if (!add) {
                            // By this point parseQuantity has already accepted the text, so
                            // Double.valueOf cannot fail on it.
                            if (Double.valueOf(input_quantity.getText().toString()) > current_stock) {
                                input_quantity.setError(getString(R.string.error_unsifficient_stock));
                                input_quantity.requestFocus();
                                return;
                            }
                        }

                        // AppUtils.fixStock is called for this product before the movement row is
                        // inserted.
                        String warehouse_id = AppUtils.getWarehouseId(getContext());
                        Log.e("SET_WAREHOUSE", ":" + warehouse_id);
                        AppUtils.fixStock(getContext(), product_id);

                        // The quantity is stored as the typed text, not the parsed double, so
                        // "2.50" is saved exactly as written.
                        ContentValues values = new ContentValues();
                        values.put("id_warehouse", warehouse_id);
                        values.put("id_product", product_id);
                        // GUARDAR LA CANTIDAD
                        if (add) {
                            current_stock = current_stock + Double.valueOf(input_quantity.getText().toString());
                            values.put("quantity_in", input_quantity.getText().toString());
                        } else {
                            current_stock = current_stock - Double.valueOf(input_quantity.getText().toString());
                            values.put("quantity_out", input_quantity.getText().toString());
                        }
                        // This opens its own helper instance, replacing the shared database field,
                        // and closes it right after the single insert.
                        database = new AppDatabaseHelper(rootView.getContext());
                        database.open();
                        database.insert("cnpr_warehouse_movements", values);
                        database.close();
                        // current_stock_origin follows the new count, so turning the stock switch
                        // off afterwards does not undo a movement that is already written.
                        current_stock_origin = current_stock;

                        product_stock_current.setText(String.valueOf(current_stock));
                        dialog.dismiss();

                        InputMethodManager imm2 = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm2.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }
                } else {
                    input_quantity.setError(getString(R.string.error_field_required));
                    input_quantity.requestFocus();
                }
            }
        });

        // The field is focused and the soft keyboard is forced open so the user can type at once;
        // both dialog buttons toggle it again when they close the dialog.
        input_quantity.setFocusableInTouchMode(true);
        input_quantity.requestFocus();
        InputMethodManager imm = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Scales bm to exactly newWidth by newHeight through a Matrix, so a 400x200 bitmap asked for
     * 100x100 gets factors 0.25 and 0.5. It recycles the input, so the caller must not use bm
     * afterwards.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // CREAR MATRIZ PARA MANIPULAR
        Matrix matrix = new Matrix();
        // REDIMENSIONAR BITMAP
        matrix.postScale(scaleWidth, scaleHeight);

        // Crear Bitmap completamente nuevo
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);
        bm.recycle();
        return resizedBitmap;
    }

    /**
     * True only when the whole text matches Android's built-in email address pattern.
     */
    public boolean isEmailValid(CharSequence email) {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Routes by request code. A gallery pick goes to cropping, after a storage permission request
     * if the cropper reports one is needed. A result under code 203 is read as a crop result and,
     * on RESULT_OK, its URI is shown. A scan fills the barcode from the "codigo" extra, and the
     * category picker sets category_id and category_name. The image is written to the database
     * only when the product is saved.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        if (requestCode == GALLERY_ACTIVITY_CODE && resultCode == RESULT_OK) {
            Uri imageUri = CropHelper.getPickResultUri(getActivity(), result);
            // Reading the picked image may need the storage permission.
            if (CropHelper.needsStoragePermission(getActivity(), imageUri)) {
                // request permissions and handle the result in onRequestPermissionsResult()
                mCropImageUri = imageUri;
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            } else {
                startCropImageActivity(imageUri);
            }
        } else if (requestCode == 203) {
            CropImageView.CropResult result1 = CropHelper.getActivityResult(result);
            if (resultCode == RESULT_OK) {
                product_ImageView.setImageURI(result1.uri);
            }
        } else if (requestCode == AppUtils.request_product_edit_scan) {
            if (resultCode == RESULT_OK) {
                if (result != null) {
                    String codigo = result.getStringExtra("codigo");
                    product_barcode.setText(codigo);
                }
            }
        } else if (requestCode == AppUtils.request_product_edit_category) {
            if (resultCode == RESULT_OK) {
                if (result != null) {
                    category_id = result.getStringExtra("category_id");
                    category_name = result.getStringExtra("category_name");
                    product_category.setText(category_name);
                }
            }
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("fproducts_edit", "info");
        rootView = inflater.inflate(R.layout.fproducts_edit_info, container, false);
        product_ImageView = (ImageView) rootView.findViewById(R.id.product_ImageView);
        product_barcode = (EditText) rootView.findViewById(R.id.product_barcode);
        product_stock_min_lay = (TextInputLayout) rootView.findViewById(R.id.product_stock_min_lay);
        product_unit = (Switch) rootView.findViewById(R.id.product_unit);

        product_taxes_switch = (Switch) rootView.findViewById(R.id.product_taxes_switch);
        product_web_switch = (Switch) rootView.findViewById(R.id.product_web_switch);

        product_stock_current_lay = (RelativeLayout) rootView.findViewById(R.id.product_stock_current_lay);
        product_stock_current = (EditText) rootView.findViewById(R.id.product_stock_current);

        // In create mode there is no product id for movements yet, so the current-stock label and
        // row are hidden.
        if (product_id.equals("")) {
            TextView product_stock_current_label = (TextView) rootView.findViewById(R.id.product_stock_current_label);
            product_stock_current_label.setVisibility(View.GONE);
            product_stock_current_lay.setVisibility(View.GONE);
        }

        product_wholesale_switch = (Switch) rootView.findViewById(R.id.product_wholesale_switch);
        wholesale_price_lay = (TextInputLayout) rootView.findViewById(R.id.wholesale_price_lay);
        wholesale_quantity_lay = (TextInputLayout) rootView.findViewById(R.id.wholesale_quantity_lay);

        // Only shows or hides the wholesale price and quantity layouts to match the switch.
        product_wholesale_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (product_wholesale_switch.isChecked()) {
                    wholesale_price_lay.setVisibility(View.VISIBLE);
                    wholesale_quantity_lay.setVisibility(View.VISIBLE);
                } else {
                    wholesale_price_lay.setVisibility(View.GONE);
                    wholesale_quantity_lay.setVisibility(View.GONE);
                }
            }
        });

        product_stock_switch = (Switch) rootView.findViewById(R.id.product_stock_switch);
        product_stock_less = (Button) rootView.findViewById(R.id.product_stock_less);
        product_stock_more = (Button) rootView.findViewById(R.id.product_stock_more);

        // Plus and minus both open the quantity dialog; they are enabled only while the stock
        // switch is on.
        product_stock_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateStock(true);
            }
        });

        product_stock_less.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateStock(false);
            }
        });

        // Turning tracking off disables the buttons and resets the shown count to the stored
        // value. Turning it on only enables the buttons.
        product_stock_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (product_stock_switch.isChecked()) {
                    product_stock_less.setEnabled(true);
                    product_stock_more.setEnabled(true);
                } else {
                    product_stock_less.setEnabled(false);
                    product_stock_more.setEnabled(false);
                    product_stock_current.setText(String.valueOf(current_stock_origin));
                    current_stock = current_stock_origin;
                }
            }
        });

        product_category = (EditText) rootView.findViewById(R.id.product_category);
        LinearLayout product_category_select = (LinearLayout) rootView.findViewById(R.id.product_category_select);


        // When the camera permission is needed, it is requested with request_sell_scan;
        // onRequestPermissionsResult then starts the scanner under request_product_edit_scan, the
        // same code used when permission is already granted.
        ImageButton client_action_barcode_scan = (ImageButton) rootView.findViewById(R.id.product_barcode_scan);
        client_action_barcode_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CropHelper.needsCameraPermission(getContext())) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, AppUtils.request_sell_scan);
                } else {
                    Intent sendIntent = new Intent(rootView.getContext(), ActivityScan.class);
                    startActivityForResult(sendIntent, AppUtils.request_product_edit_scan);
                }
            }
        });
        // Clearing the drawable means the next save writes a null img column.
        ImageButton client_action_picture_delete = (AppCompatImageButton) rootView.findViewById(R.id.client_action_picture_delete);
        client_action_picture_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                product_ImageView.setImageDrawable(null);
            }
        });
        // Requests the camera permission with code 2011 when the cropper says it is needed;
        // otherwise it starts the cropper's image chooser from the activity.
        ImageButton client_action_picture_change = (AppCompatImageButton) rootView.findViewById(R.id.client_action_picture_change);
        client_action_picture_change.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                if (CropHelper.needsCameraPermission(getActivity())) {
                                                                    // request permissions and handle the result in onRequestPermissionsResult()
                                                                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 2011);
                                                                } else {
                                                                    // no permissions required or already granted, can start the image chooser
                                                                    CropHelper.startPickImageChooser(getActivity());
                                                                }
                                                            }
                                                        }
        );

        product_sku = (EditText) rootView.findViewById(R.id.product_sku);
        product_name = (EditText) rootView.findViewById(R.id.product_name);
        product_price = (EditText) rootView.findViewById(R.id.product_price);
        product_cost = (EditText) rootView.findViewById(R.id.product_cost);
        product_description = (EditText) rootView.findViewById(R.id.product_description);
        product_barcode = (EditText) rootView.findViewById(R.id.product_barcode);

        btn_product_save = (Button) rootView.findViewById(R.id.btn_product_save);

        // Both branches attach the same save listener; the only difference between them is which
        // runnable goes into product_action.
        if (product_id.equals("")) {
            product_action = product_create_action;
            btn_product_save.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    product_exec_action();
                }
            });
        } else {
            product_action = product_edit_action;
            btn_product_save.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    product_exec_action();
                }
            });
        }

        // Stock tracking starts off, with both buttons disabled and the count at current_stock;
        // product_get may then turn them on for an existing product.
        product_stock_switch.setChecked(false);
        product_stock_less.setEnabled(false);
        product_stock_more.setEnabled(false);
        product_stock_current.setText(String.valueOf(current_stock));

        if (!product_id.equals("")) {
            product_get();
        }

        // Without the menu_products_edit permission the screen is read-only: inputs and switches
        // are disabled, the save, stock, picture and scan buttons are hidden, and the category row
        // gets no click listener.
        if (!AppUtils.hasPermission(getContext(), "menu_products_edit")) {

            product_stock_switch.setEnabled(false);
            product_stock_current.setEnabled(false);

            product_taxes_switch.setEnabled(false);
            product_web_switch.setEnabled(false);

            product_stock_min_lay.setEnabled(false);
            btn_product_save.setVisibility(View.GONE);
            product_stock_less.setVisibility(View.GONE);
            product_stock_more.setVisibility(View.GONE);
            client_action_picture_change.setVisibility(View.GONE);
            client_action_picture_delete.setVisibility(View.GONE);
            client_action_barcode_scan.setVisibility(View.GONE);

            product_sku.setEnabled(false);
            product_name.setEnabled(false);
            product_price.setEnabled(false);
            product_cost.setEnabled(false);
            product_description.setEnabled(false);
            product_barcode.setEnabled(false);
            product_category.setEnabled(false);

            product_unit.setEnabled(false);

        } else {
            product_category_select.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent sendIntent = new Intent(rootView.getContext(), Products_EditActivity_CategorySelect.class);
                    sendIntent.putExtra("category_name", category_name);
                    sendIntent.putExtra("category_id", category_id);
                    // Iniciar la siguiente actividad
                    startActivityForResult(sendIntent, AppUtils.request_product_edit_category);
                }
            });
        }
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A pending crop URI is checked first, for the storage request (code 0). Any denial, or a
        // code not listed here, ends in the toast.
        if (requestCode == 0 && mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The URI is cleared after use, so a later code-0 result does not crop the same image
            // again.
            startCropImageActivity(mCropImageUri);
            mCropImageUri = null;
        } else if (2011 == requestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            CropHelper.startPickImageChooser(getActivity());
        } else if (requestCode == AppUtils.request_sell_scan && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The scanner is started under request_product_edit_scan so its result reaches the
            // barcode branch of onActivityResult.
            Intent sendIntent = new Intent(rootView.getContext(), ActivityScan.class);
            startActivityForResult(sendIntent, AppUtils.request_product_edit_scan);
        } else {
            Toast.makeText(getActivity(), "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show();
        }

    }

}
