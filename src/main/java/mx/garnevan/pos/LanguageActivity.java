/*
 * Shows the rows of the sys_lang table as a spinner of upper-cased language names, with the
 * selected language (or the default one when none is selected) placed first. Picking an entry
 * calls AppUtils.changeLang with false and reloads the screen's three texts from their string
 * resources. The button calls changeLang again with true for the chosen entry, then opens
 * LogInActivity and finishes this one. Back asks for confirmation and then sends the user to the
 * home screen instead of closing the activity.
 */
package mx.garnevan.pos;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import base.BaseActivity;

import app.util.AppDatabaseHelper;

import app.util.AppUtils;

public class LanguageActivity extends BaseActivity {
	/**
	 * Builds the spinner entries and returns an empty array when the table has no rows. If the
	 * query throws, the exception is only logged and whatever was filled so far is returned. Trace
	 * with rows en, es, fr and sel_lang es: EN goes to slot 1, ES to slot 0 and FR to slot 2,
	 * giving [ES, EN, FR]. With sel_lang de, FR arrives when cont equals 3 and fills slot 0,
	 * giving [FR, EN, ES].
	 */
	public String[] getLangs(){
		String[] languages = {};
		AppDatabaseHelper dbHelper;
		SQLiteDatabase db;
		dbHelper = new AppDatabaseHelper(getBaseContext());
		dbHelper.open();
		try {
			db = dbHelper.getWritableDatabase();
	        Cursor cursor = db.rawQuery("SELECT abbr, lang from sys_lang;",null);
	        try {
	        int cont=1;
	        if(cursor.moveToFirst()) {
	        	String sel_lang = AppUtils.getSelectedLang(this);
	        	if(sel_lang.equals(""))
	        		sel_lang = AppUtils.getDefaultLang(getBaseContext());
		        languages = new String[cursor.getCount()];
		        // When no row's abbr equals sel_lang, the last row takes this slot.
		        languages[0] = "";
		        // The selected language always goes first, the others follow in query order.
	            do {
	            	String abbr = cursor.getString(0);
	        		String lang = cursor.getString(1);
	        		// cont is the next free slot, counted from 1; once it reaches the array length
	        		// every other slot is full, so the row must go to slot 0.
	        		if(abbr.equals(sel_lang) || cont == languages.length){
	        			languages[0] = lang.toUpperCase();
	        		} else {
	        			languages[cont] = lang.toUpperCase();
	        			cont++;
	        		}
	            } while (cursor.moveToNext());
	        }
	        } finally {
	        	cursor.close();
	        }
	    } catch(Exception ex){
	    	Log.e("update error", ex.getMessage());
	    }
		dbHelper.close();
		return languages;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.getDefaultLang(getBaseContext());
        setContentView(R.layout.activity_language);
        final Spinner dropdown = (Spinner)findViewById(R.id.account_lang);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item_lang, getLangs());
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        final TextView appDesc = (TextView) findViewById(R.id.app_description);
        final TextView langInst = (TextView) findViewById(R.id.change_lang_instruction);
        final Button btnLangChange = (Button) findViewById(R.id.btn_change_lang);
        btnLangChange.setOnClickListener(new View.OnClickListener(){
        	@Override
            public void onClick(View v) {
        		AppUtils.changeLang(getBaseContext(), String.valueOf(dropdown.getSelectedItem().toString()), true);
        		Intent i = new Intent(LanguageActivity.this,LogInActivity.class);
        		startActivity(i);
				finish();
        	}
        });
        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            	// The value passed is the upper-cased display name built by getLangs, not the abbr
            	// column.
            	AppUtils.changeLang(getBaseContext(), String.valueOf(parent.getItemAtPosition(pos)), false);
            	appDesc.setText(R.string.app_description);
            	langInst.setText(R.string.change_lang_instruction);
            	btnLangChange.setText(R.string.change_lang_select);
            }

			public void onNothingSelected(AdapterView<?> parent) { }
        });
        // The adapter is attached after the listener, so the spinner's initial selection report
        // for position 0, the selected language, already reaches changeLang.
        dropdown.setAdapter(adapter);
	}
	@Override
	public void onBackPressed(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.dialog_close_app_msg);
		builder.setCancelable(true);
		builder.setPositiveButton(
		        R.string.dialog_close_app_yes, 
		        new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		        minimizeApp();
		    }
		});
		builder.setNegativeButton(
				R.string.dialog_close_app_no, null);
		AlertDialog alert11 = builder.create();
		alert11.show();
    }
	public void minimizeApp(){
    	Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
    }
}
