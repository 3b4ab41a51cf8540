/*
 * Routes toolbar menu clicks to the fragment's onOptionsItemSelected; fragment must be assigned
 * before any click.
 */
package com.fennolor.apps.avatarconnect;

import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

class DolbyFragmentMenuItemClickListener implements Toolbar.OnMenuItemClickListener {
	 DolbyFragment fragment;
    @Override
    public boolean onMenuItemClick(MenuItem item) {

        return fragment.onOptionsItemSelected(item);
    }
}
