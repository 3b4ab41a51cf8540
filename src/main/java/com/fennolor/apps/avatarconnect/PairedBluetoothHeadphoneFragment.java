/*
 * Shows the speaker's paired Bluetooth headphones in a one-partition list and lets the user
 * connect, disconnect, rename or forget each one, or open discovery from a trailing add row.
 * onActivityCreated builds the adapter, fills it from a cursor made out of
 * BluetoothHeadphoneManager's paired list, and asks the remote manager for a fresh list. Between
 * onResume and onPause a broadcast receiver rebuilds the cursor or switches between the list and
 * the offline text, and a headphone listener turns disconnect callbacks into handler message 3. A
 * row tap starts a connection and remembers the previously connected address, so that message 3
 * can report the failure and ask to reconnect that address.
 */
package com.fennolor.apps.avatarconnect;

import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.apps.avatarconnect.widget.pinnedheaderlistview.PinnedHeaderListAdapter;
import com.fennolor.apps.avatarconnect.widget.pinnedheaderlistview.PinnedHeaderListView;
import com.fennolor.lib.protocolmgr.definitions.Models.BluetoothHeadphone;
import com.fennolor.lib.protocolmgr.definitions.Models.BluetoothHeadphoneState;
import com.fennolor.logic.sbxapplogic.Managers.BluetoothHeadphoneManager;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

import java.util.ArrayList;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

public class PairedBluetoothHeadphoneFragment extends Fragment implements AdapterView.OnItemClickListener {
    private static final String TAG = "AvatarConnect.PairedBluetoothHeadsetFragment";
    private static final int[] headerTitles = { R.string.my_device };
    private View connectionView = null;
    private ImageView headphoneIcon = null;
    private TextView headphoneName = null;
    private View statusView = null;
    private ImageView statusIcon = null;
    private TextView statusText = null;
    private AnimatorSet showAnimator = null;
    private AnimatorSet hideAnimator = null;
    private Ringtone ringtone = null;
    /**
     * Static, so it is shared by every instance of this fragment; set in onActivityCreated and
     * read by updateOfflineVisibility.
     */
    private static SbxDevice currentDevice = null;
    private AlertDialog alertDialog;
    private TextView offlineText = null;
    private AlertDialog renameDialog;
    private Button renameButton = null;
    private PinnedHeaderListView connectionList = null;
    private ConnectionListAdapter connectionAdapter = null;
    private SbxDeviceManager deviceManager = null;
    /**
     * Set to true when a row tap starts a connection, and cleared when the handler processes
     * message 3 or 5; message 3 shows the failure dialog only while this is true.
     */
    private boolean connectPending = false;
    /**
     * Address bytes of the headphone that was connected when a tap started a new connection; it is
     * assigned only when the manager reports a connected state at tap time, and nothing in this
     * class resets it.
     */
    private byte[] pendingAddress = null;
    private boolean nameLengthLimited = false;
    /**
     * The last headphone tapped to connect; its name fills the connection-failed message.
     */
    private BluetoothHeadphone selectedHeadphone = null;

    /**
     * Tracks whether headphoneReceiver is registered, so repeated onResume or onPause calls
     * register or unregister it only once.
     */
    private boolean receiverRegistered = false;

    @SuppressLint("HandlerLeak")
    public final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    // Message 2 only hides the progress dialog and leaves connectPending
                    // unchanged.
                    MainActivity.hideProgressDialog(getActivity());
                    break;
                case 3:
                    // connection attempt failed: report it and reconnect the previously connected headphone
                    if (connectPending) {
                        showConnectionFailedDialog();
                        // Null when no headphone was reported connected at any tap, so there is
                        // nothing to reconnect; the call reuses the 0 argument that onItemClick
                        // sends to start a connection.
                        if (pendingAddress != null) {
                            deviceManager.getRemoteManager().setHeadphoneConnection(pendingAddress, 0);
                        }
                    }
                    // Cleared even when no dialog was shown, so a later disconnect callback
                    // without a new tap produces no dialog.
                    connectPending = false;
                    break;
                case 5:
                    // Message 5 ends the pending attempt without a dialog and hides the progress
                    // dialog.
                    connectPending = false;
                    MainActivity.hideProgressDialog(getActivity());
                    break;
                default:
                    break;
            }
        }
    };

    private BroadcastReceiver headphoneReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An output target change can move the speaker into or out of Bluetooth-only output,
            // so only the list/offline visibility is recomputed.
            if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_OUTPUT_TARGET")) {
                Log.debug(TAG, "[mBroadcastListener] recv ACTION_REFRESH_OUTPUT_TARGET.");
                updateOfflineVisibility();
            } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_BLUETOOTH_HEADPHONE_LIST")) {
                Log.debug(TAG, "[mBroadcastListener] recv ACTION_REFRESH_BLUETOOTH_HEADPHONE_LIST.");
                // The cursor is rebuilt from the manager's current paired list first, then the
                // adapter is told to redraw.
                refreshHeadphoneList();
                connectionAdapter.notifyDataSetChanged();
            }
        };
    };

    /**
     * Builds one row per paired headphone with _id numbered from 0, then appends a sentinel
     * ".AddSpeaker" row with null address and state. For example, two headphones give ids 0 and 1
     * plus the add row with id 2, so the cursor count is 3. If iterating the list throws, for
     * instance on a null list, the error is printed and the add row is still appended, so the
     * cursor has at least one row.
     */
    private Cursor buildCursor(ArrayList<BluetoothHeadphone> list) {
        int id = 0;
        MatrixCursor m = new MatrixCursor(new String[] { "_id", "DeviceName", "DeviceAddress", "DeviceState" });

        try {
            Iterator<BluetoothHeadphone> iterator = list.iterator();
            while (iterator.hasNext()) {
                BluetoothHeadphone headphone = iterator.next();
                m.addRow(new Object[] { id++, headphone.getDeviceName(), headphone.getBluetoothAddress(),
                    headphone.getState() });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // id already equals the number of headphone rows here, so the add row always takes the
        // next id.
        m.addRow(new Object[] { id, ".AddSpeaker", null, null });
        return m;
    }

    /**
     * Shows a one-button dialog after a failed connection; the message line is set only when
     * selectedHeadphone is known, otherwise the dialog has just a title.
     */
    private void showConnectionFailedDialog() {
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            if (selectedHeadphone != null) {
            	builder.setMessage(getString(R.string.connection_failed_instruction, selectedHeadphone.getDeviceName()));
            }
            builder.setTitle(getString(R.string.connection_failed));
            builder.setCancelable(true);
            builder.setPositiveButton(getResources().getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

            alertDialog = builder.create();
            // Button colors are applied after show() because AlertDialog creates its buttons when
            // it is shown, and getButton returns null before that.
            alertDialog.show();
            // build button color
            Button dialogButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (dialogButton != null) {
                dialogButton.setTextColor(getResources().getColor(R.color.pop_up_dialog_button_color));
            }
            // No negative button is set for this dialog, so getButton returns null and the null
            // check skips the coloring.
            Button dialogCancelButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (dialogCancelButton != null) {
                dialogCancelButton.setTextColor(getResources().getColor(R.color.pop_up_dialog_button_color));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the user to confirm removing a paired headphone; the actual removal request is sent
     * only from the positive button.
     */
    private void showForgetDialog(final BluetoothHeadphone headphone) {
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // An empty device name falls back to the Bluetooth address in the message, the same
            // rule showRenameDialog uses for its prefill.
            if (headphone.getDeviceName().equalsIgnoreCase("")) {
                builder.setMessage(getString(R.string.forget_device_description, headphone.getBluetoothAddress()));
            } else {
                builder.setMessage(getString(R.string.forget_device_description, headphone.getDeviceName()));
            }
            builder.setTitle(getString(R.string.forget_this_device));
            builder.setCancelable(true);
            builder.setPositiveButton(getResources().getString(R.string.forget), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The index is looked up at click time with indexOf, which compares by equals
                    // and returns -1 if the list no longer contains this headphone; the address
                    // bytes are sent along with it.
                    deviceManager.getRemoteManager().removeHeadphone(BluetoothHeadphoneManager.Companion.getPairedHeadphoneList().indexOf(headphone), headphone.getAddressBytes());
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(getResources().getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

            alertDialog = builder.create();
            alertDialog.show();
            // build button color
            Button dialogButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (dialogButton != null) {
                dialogButton.setTextColor(getResources().getColor(R.color.pop_up_dialog_button_color));
            }
            Button dialogCancelButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (dialogCancelButton != null) {
                dialogCancelButton.setTextColor(getResources().getColor(R.color.pop_up_dialog_button_color));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the general connection overflow menu resource, hides the items that do not apply to
     * headphones, and dispatches the remaining three to the disconnect, rename and forget paths.
     */
    private void showOverflowMenu(final BluetoothHeadphone headphone, View view) {
        try {
            PopupMenu popup = new PopupMenu(getActivity(), view);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.connection_overflow_menu, popup.getMenu());
            MenuItem disconnect = popup.getMenu().findItem(R.id.disconnect);
            MenuItem rename = popup.getMenu().findItem(R.id.rename);
            MenuItem forget = popup.getMenu().findItem(R.id.forget);
            // for Bluetooth headphone, these features are hidden: auto-calibrate, calibrate, add
            // subwoofer and details.
            MenuItem autoCalibrate = popup.getMenu().findItem(R.id.auto_calibrate);
            MenuItem calibrate = popup.getMenu().findItem(R.id.calibrate);
            MenuItem addSubwoofer = popup.getMenu().findItem(R.id.add_subwoofer);
            MenuItem details = popup.getMenu().findItem(R.id.details);
            autoCalibrate.setVisible(false);
            calibrate.setVisible(false);
            addSubwoofer.setVisible(false);
            details.setVisible(false);

            // Disconnect is offered only for the headphone whose state is connected; connecting
            // and other states hide it.
            disconnect.setVisible((headphone.getState() == BluetoothHeadphoneState.connected) ? true : false);
            rename.setVisible(true);
            forget.setVisible(true);
            popup.show();
            // The listener is attached after show(); items can only be clicked later, so every
            // click still reaches it.
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.disconnect:
                            disconnectHeadphone(headphone);
                            break;
                        case R.id.rename:
                            showRenameDialog(headphone);
                            break;
                        case R.id.forget:
                            forgetHeadphone(headphone);
                            break;
                        default:
                            break;
                    }

                    // Returning true for every item, including unknown ones, marks the click as
                    // handled.
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces partition 0's cursor with one rebuilt from the manager's list; when the adapter was
     * never created, the cursor is built and not used.
     */
    private void refreshHeadphoneList() {
        Cursor cursor = buildCursor(BluetoothHeadphoneManager.Companion.getPairedHeadphoneList());
        if (connectionAdapter != null) {
            connectionAdapter.changeCursor(0, cursor);
        }
    }

    private void disconnectHeadphone(final BluetoothHeadphone headphone) {
        // Sends the headphone's address with 1, while the connect paths send 0.
        deviceManager.getRemoteManager().setHeadphoneConnection(headphone.getAddressBytes(), 1);
    }

    /**
     * Runs once from onActivityCreated. No result is read here; the list on screen changes only
     * when buildCursor runs again on the refresh broadcast.
     */
    private void initDeviceState() {
        if (deviceManager != null) {
            deviceManager.getRemoteManager().selectHeadphone(0xFF);
            deviceManager.getRemoteManager().requestHeadphoneList();
        }
    }

    private void forgetHeadphone(final BluetoothHeadphone headphone) {
        showForgetDialog(headphone);
    }

    /**
     * Called from onResume, when getActivity() is attached. The flag is set after the check so a
     * second call does nothing.
     */
    private void registerHeadphoneReceiver() {
        if (!receiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_OUTPUT_TARGET");
            intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_BLUETOOTH_HEADPHONE_LIST");
            getActivity().registerReceiver(headphoneReceiver, intentFilter);
        }
        receiverRegistered = true;
    }

    /**
     * Opens an edit dialog prefilled with the headphone's name, or with its address when the name
     * is empty. The OK button sends the trimmed name to the remote manager as UTF-8 bytes.
     */
    private void showRenameDialog(final BluetoothHeadphone headphone) {
        try {
            final View dialogview = View.inflate(getActivity(), R.layout.rename_connection_edittext, null);
            final EditText editText = (EditText) dialogview.findViewById(R.id.edittext_rename);
            final ImageButton clearTextButton = (ImageButton) dialogview.findViewById(R.id.btn_clear_text);
            if (headphone.getDeviceName().equalsIgnoreCase("")) {
                editText.setText(headphone.getBluetoothAddress());
            } else {
                editText.setText(headphone.getDeviceName());
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getResources().getString(R.string.rename_source_title));
            builder.setCancelable(true);
            builder.setView(dialogview);
            editText.requestFocus();
            // reject line breaks in the name
            InputFilter filter = new InputFilter() {
                // Returns "" (drop the input) only when the inserted text as a whole is contained
                // in "\n", and null (keep it unchanged) otherwise. Typing "a" gives
                // "\n".contains("a") false and is kept; pressing enter inserts "\n" and is
                // dropped. A paste of "a\nb" is not contained in "\n" and is kept.
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    String orignalStr = "";
                    if (source != null) {
                        orignalStr = "" + source;
                    }

                    String remain = "\n";
                    if (source != null && remain.contains(orignalStr))
                        return "";
                    else
                        return null;
                }
            };
            // setFilters replaces whatever filter array the view had, so this newline filter is
            // the only one on the field.
            editText.setFilters(new InputFilter[] { filter });

            if (editText != null) {
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        try {
                            if (renameButton != null) {
                                // OK is enabled only when the text has a non-whitespace character;
                                // for example "  " trims to empty and disables and greys the
                                // button. renameButton is null until beforeTextChanged has fetched
                                // it, so the prefill set earlier changes nothing here.
                                renameButton.setEnabled(!TextUtils.isEmpty(s) && !s.toString().trim().isEmpty());
                                if (TextUtils.isEmpty(s) || (s.toString().trim().length() == 0)) {
                                    renameButton.setTextColor(getResources().getColor(R.color.grey));
                                } else {
                                    renameButton.setTextColor(getResources().getColor(R.color.pop_up_dialog_button_color));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        Log.debug(TAG, "[beforeTextChanged] s.length() : "+s.length()+" count : "+count+" s : "+s);

                        // The positive button exists only after renameDialog has been shown, so it
                        // is fetched on the first edit rather than while the dialog is built.
                        // beforeTextChanged runs before onTextChanged, so the button is ready for
                        // the check that follows.
                        if (renameDialog != null)
                            renameButton = renameDialog.getButton(AlertDialog.BUTTON_POSITIVE);

                        // The toast needs both a pre-change length of at least 19 characters and
                        // nameLengthLimited being true.
                        if (s.length() >= 19) {
                            if (nameLengthLimited)
                                Toast.makeText(getActivity(), getString(R.string.max_custom_name_length), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

            }

            if (clearTextButton != null) {
                clearTextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (editText != null) {
                            // Clearing the text fires the watcher above, which disables and greys
                            // the OK button.
                            editText.setText("");
                            editText.setError(null);
                        }
                    }
                });
            }
            builder.setPositiveButton(getResources().getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            // Leading and trailing spaces are trimmed before encoding. The success
                            // toast is shown right after the call returns and does not wait for
                            // any reply from the device. An encoding or remote-call exception is
                            // only printed.
                            String deviceName = editText.getText().toString().trim();
                            deviceManager.getRemoteManager().renameHeadphone(headphone.getAddressBytes(), deviceName.getBytes("UTF-8"));
                            Toast.makeText(getActivity(), getString(R.string.rename_sucess), Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            builder.setNegativeButton(getResources().getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
            renameDialog = builder.create();
            renameDialog.show();
            // Styling is applied after show() for the same reason the other dialogs color their
            // buttons after showing.
            MainActivity.applyDialogStyle(renameDialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of registerHeadphoneReceiver; the flag prevents unregistering a receiver that is not
     * registered, which would make unregisterReceiver throw.
     */
    private void unregisterHeadphoneReceiver() {
        if (receiverRegistered) {
            getActivity().unregisterReceiver(headphoneReceiver);
        }
        receiverRegistered = false;
    }

    /**
     * Adapter with one partition. Header text comes from headerTitles, indexed by partition
     * number, and each row is bound by its position against BluetoothHeadphoneManager's paired
     * list.
     */
    private class ConnectionListAdapter extends PinnedHeaderListAdapter {
        private LayoutInflater inflater;

        /**
         * Must be set through setHeaderTitles before the list queries getPinnedHeaderCount or
         * binds a header, otherwise those calls dereference null.
         */
        private int[] headerTitles;

        public ConnectionListAdapter(Context context) {
            super(context);

            setPinnedPartitionHeadersEnabled(true);

            inflater = LayoutInflater.from(context);
        }

        public void setHeaderTitles(int[] headerTitles) {
            this.headerTitles = headerTitles;
        }

        @Override
        protected View newHeaderView(Context context, int partition, Cursor cursor, ViewGroup parent) {
            return inflater.inflate(R.layout.connection_title_item, null);
        }

        @Override
        protected void bindHeaderView(View view, int partition, Cursor cursor) {
            try {
                TextView titleText = (TextView) view.findViewById(R.id.connection_title);
                if (titleText != null) {
                    // With the single partition 0 this shows the first title; an index past the
                    // array end would throw and only be printed.
                    titleText.setText(headerTitles[partition]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected View newView(Context context, int partition, Cursor cursor, int position, ViewGroup parent) {
            // Inflate the layout
            View item = inflater.inflate(R.layout.connection_item, null);

            return item;
        }

        @Override
        protected void bindView(View view, int partition, Cursor cursor, final int position) {
            try {
                ProgressBar iconProgressBar = (ProgressBar) view.findViewById(R.id.connection_progressbar);
                ImageView icon = (ImageView) view.findViewById(R.id.connection_icon);
                TextView deviceName = (TextView) view.findViewById(R.id.connection_speakername);
                TextView description = (TextView) view.findViewById(R.id.connection_speakerdescription);
                ImageView overflowButton = (ImageView) view.findViewById(R.id.imageButton_connection_overflow_menu);
                // the row after the paired headphones is the "add new device" entry
                BluetoothHeadphone headphone = BluetoothHeadphoneManager.Companion.getPairedHeadphoneList().size() > position ? BluetoothHeadphoneManager.Companion.getPairedHeadphoneAt(position) : null;
                if (headphone == null) {
                    if (overflowButton != null) {
                        overflowButton.setVisibility(View.GONE);
                    }
                    if (icon != null) {
                        icon.setImageResource(R.drawable.ic_add);
                        if (iconProgressBar != null) {
                            iconProgressBar.setVisibility(ProgressBar.INVISIBLE);
                            icon.setVisibility(ImageView.VISIBLE);

                        }

                    }
                    if (deviceName != null) {
                        deviceName.setText(getString(R.string.add_new_bluetooth_device));
                        deviceName.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                        deviceName.setTextColor(getResources().getColor(R.color.white));
                    }
                    if (description != null) {
                        if (false) {
                            description.setText(null);
                            description.setVisibility(View.VISIBLE);
                        } else {
                            description.setText(null);
                            description.setVisibility(View.GONE);
                        }
                    }
                } else {
                    if (overflowButton != null) {
                        overflowButton.setVisibility(View.VISIBLE);
                    }
                    if (icon != null) {
                        icon.setImageResource(R.drawable.svg_ic_bluetooth_normal);
                        if (iconProgressBar != null) {
                            iconProgressBar.setVisibility(ProgressBar.INVISIBLE);
                            icon.setVisibility(ImageView.VISIBLE);

                        }

                    }
                    if (deviceName != null) {
                        deviceName.setText(headphone.getDeviceName());

                        deviceName.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                        deviceName.setTextColor(getResources().getColor(R.color.grey));
                    }
                    if (description != null) {
                        // Only the connected state switches to the white text, selected icon and
                        // medium typeface; connecting and every other state keep the grey text and
                        // normal icon set above, and differ only in the description string.
                        if (headphone.getState() == BluetoothHeadphoneState.connected) {
                            deviceName.setTextColor(getResources().getColor(R.color.white));
                            icon.setImageResource(R.drawable.svg_ic_bluetooth_selected);
                            deviceName.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                            description.setText(getString(R.string.connected));
                        } else if (headphone.getState() == BluetoothHeadphoneState.connecting) {
                            description.setText(getString(R.string.connecting));
                        } else {
                            description.setText(getString(R.string.disconnected));
                        }
                        description.setVisibility(View.VISIBLE);
                    }
                }
                // For the add row, clickedHeadphone is null, but that row's overflow button is
                // hidden, so the listener cannot normally fire.
                final BluetoothHeadphone clickedHeadphone = headphone;
                if (overflowButton != null) {
                    overflowButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.debug(TAG, "overflow item : " + position);
                            showOverflowMenu(clickedHeadphone, view);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getPinnedHeaderCount() {
            // Equals the titles array length, one for the single my_device header.
            return headerTitles.length;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        deviceManager = AppServices.getInstance().getDeviceManager();
        // currentDevice must be set before onResume runs, because updateOfflineVisibility reads
        // it; the fragment lifecycle calls onActivityCreated before onResume.
        currentDevice = deviceManager.getDevice();

        // Get the connections list and set the adapter.
        offlineText = (TextView) getView().findViewById(R.id.bluetooth_headphone_offline_text);
        connectionList = (PinnedHeaderListView) getView().findViewById(R.id.connection_list);
        if (connectionList != null) {
            connectionList.enablePinnedHeader(false);

            connectionAdapter = new ConnectionListAdapter(getContext());
            // Titles are set before setAdapter, so header queries made while the adapter is
            // attached find a non-null array.
            connectionAdapter.setHeaderTitles(headerTitles);
            connectionAdapter.addPartition(true, true);
            connectionList.setAdapter(connectionAdapter);
            connectionList.setOnItemClickListener(this);

        }

        // The initial list comes from the manager's current data; initDeviceState then requests a
        // refresh.
        Cursor cursor = buildCursor(BluetoothHeadphoneManager.Companion.getPairedHeadphoneList());
        if (connectionAdapter != null) {
            connectionAdapter.changeCursor(0, cursor);
        }

        initDeviceState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.error(TAG, "[onCreate]");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.error(TAG, "[onCreateView]");
        View view = inflater.inflate(R.layout.fragment_paired_bluetooth_headphone, container, false);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // The partition header occupies list position 0, so pos 1 maps to paired headphone 0. With
        // two paired headphones, pos 3 gives position 2, which is not less than the size 2, and
        // opens discovery.
        int position = pos - 1;   // adjust for header
        if (position >= BluetoothHeadphoneManager.Companion.getPairedHeadphoneList().size()) {
            MainActivity.showFragment(getActivity(), -1, new BluetoothHeadphoneDiscoveryFragment(),
                BluetoothHeadphoneDiscoveryFragment.class.getName(), R.string.bluetooth_headphones);
        } else {
            BluetoothHeadphone headphone = BluetoothHeadphoneManager.Companion.getPairedHeadphoneAt(position);
            // Tapping the headphone that is already connected sends nothing.
            if (headphone.getState() != BluetoothHeadphoneState.connected) {
                connectPending = true;
                // When some headphone is connected, its address is saved so a failed attempt can
                // reconnect it. It is looked up in getPairedHeadphones() by
                // getCurrentHeadphoneAddress().
                if (BluetoothHeadphoneManager.Companion.getState() == BluetoothHeadphoneState.connected) {
                    pendingAddress = BluetoothHeadphoneManager.Companion.getPairedHeadphones().get(
                        BluetoothHeadphoneManager.Companion.getCurrentHeadphoneAddress()).getAddressBytes();
                }

                selectedHeadphone = headphone;
                // The result is not returned here. A disconnect callback while connectPending is
                // true leads to message 3 and the failure dialog.
                deviceManager.getRemoteManager().setHeadphoneConnection(headphone.getAddressBytes(), 0);
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // Both the receiver and the listener are removed so that no update reaches the views while
        // the fragment is paused.
        unregisterHeadphoneReceiver();
        // onResume sets the listener again.
        BluetoothHeadphoneManager.Companion.setHeadphoneListener(null);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Order: receiver first, then an immediate visibility check, because a broadcast missed
        // while paused is not replayed, and then the listener.
        registerHeadphoneReceiver();

        updateOfflineVisibility();

        registerHeadphoneListener();
    }

    private void registerHeadphoneListener() {
        // Replaces any listener already set on the manager. Only onDisconnected takes action; the
        // other callbacks are empty or only log.
        BluetoothHeadphoneManager.Companion.setHeadphoneListener(new BluetoothHeadphoneManager.BluetoothHeadphoneListener() {
            @Override
            public void onPairedCountChanged() {
            }

            @Override
            public void onStateChanged(@NotNull BluetoothHeadphoneState state) {

            }

            @Override
            public void onConnected() {
                Log.debug(TAG, "device connected");
            }

            @Override
            public void onDisconnected() {

                // A zero delay still queues message 3, so it is handled on the handler's thread
                // after this callback returns, and it reports failure only if a tap set
                // connectPending.
                handler.sendEmptyMessageDelayed(3, 0);
                Log.debug(TAG, "connection failed");
            }
        });
    }

    private void updateOfflineVisibility() {
        // Either view can be null if the layout lookup failed; this method then does nothing.
        if (offlineText == null || connectionList == null) {
            return;
        }

        // The list is shown only while the speaker plays to Bluetooth headphones alone (active
        // output mask 16, BT_OUT); any other output shows the offline text. currentDevice must be non-null, which holds once onActivityCreated has
        // run.
        if (currentDevice.activeOutputMask != 16L) {
            offlineText.setVisibility(TextView.VISIBLE);
            connectionList.setVisibility(PinnedHeaderListView.GONE);
        } else {
            offlineText.setVisibility(TextView.GONE);
            connectionList.setVisibility(PinnedHeaderListView.VISIBLE);
        }
    }
}
