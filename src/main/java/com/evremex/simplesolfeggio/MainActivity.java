/*
 * Hosts the app's screens in the activity's content area: on first creation it adds MainFragment
 * there, and the options menu's settings item swaps in SettingFragment. Any other menu item goes
 * to the superclass handler.
 */
package com.evremex.simplesolfeggio;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * 起動アクティビティ
 * メイン画面を表示し、メニューから設定画面を開く
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragments itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new MainFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_settings) {
            // On the back stack, so that Back returns to the main screen.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingFragment())
                    .addToBackStack(null)
                    .commit();
            return true;
        }
        // Items not handled here keep the default handling.
        return super.onOptionsItemSelected(item);
    }
}
