package base;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's base activity: an AppCompatActivity whose support action bar is handed out as a
 * SupportActionBar (null while the activity has none).
 */
public class BaseActivity extends AppCompatActivity {

    private SupportActionBar supportActionBar;

    @Override
    public SupportActionBar getSupportActionBar() {
        ActionBar actionBar = super.getSupportActionBar();
        if (actionBar == null) return null;
        if (supportActionBar == null || supportActionBar.getDelegate() != actionBar) {
            supportActionBar = new SupportActionBar(actionBar);
        }
        return supportActionBar;
    }
}
