/*
 * Shows the card's transaction history as a list, in the reverse of the order the card returns it,
 * with each row's place looked up in a table of location names. On view creation it waits for the
 * SIM manager to connect, either directly or through serviceConnected. loadHistory then reads the
 * location table and the card history on a worker thread and fills the list on the UI thread. The
 * table comes from location.csv in the session data directory when that file opens, otherwise from
 * a bundled raw resource. The OK button, an empty history and a card error all lead back to the
 * host's customer home screen through RabbitCallback.onStart.
 */
package com.qualenor.screen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.sahasbhop.flog.FLog;
import com.brirotec.mpay.R;
import com.brirotec.util.ActivityUtil;
import com.brirotec.util.WebViewUtil;
import com.qualenor.RabbitCallback;
import com.qualenor.RabbitSimManager;
import com.qualenor.TransactionId;
import com.qualenor.exception.QualeNorException;
import com.qualenor.struct.HistoryRecord;
import th.co.zaltefen.mpay.DialogHelper;
import th.co.zaltefen.mpay.SessionManager;
import th.co.zaltefen.mpay.ui.ProgressMessageDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.simalliance.openmobileapi.SEService;

public class HistoryFragment extends Fragment implements SEService.CallBack {

    private RabbitSimManager simManager;
    /**
     * Set in onAttach. The activity hosts dialogs and row inflation; the application context
     * supplies strings, fonts and resources.
     */
    private Activity activity;
    private Context context;

    /**
     * Keys are deviceId:locationId as built by locationKey, and values are location names.
     * loadHistory replaces the whole map, and the adapter reads it.
     */
    private Map<String, String> locationNames;
    private BaseAdapter adapter;
    private ProgressMessageDialog progressDialog;
    /**
     * The host activity, checked in onAttach and used to return to the customer home screen.
     */
    private RabbitCallback navigator;
    private ListView historyList;

    /**
     * Copied from the fragment arguments in onCreateView and passed back unchanged when returning
     * to the main screen. Both stay null when there are no arguments.
     */
    private String customerId;
    private String mobileNo;

    /**
     * Splits one CSV line into fields. Each match is either a run of characters that are neither
     * comma nor quote, or a whole quoted section, so commas inside quotes stay in the field; the
     * quote marks are then removed. For a,"b,c",d this yields a, b,c and d. Empty fields produce
     * no match, so a,,b yields only a and b, and later fields shift left.
     */
    private List<String> parseCsvLine(String line) {
        List<String> values = new ArrayList<String>();
        Pattern regex = Pattern.compile("([^,\"]|\"[^\"]*\")+");
        Matcher regexMatcher = regex.matcher(line);
        while (regexMatcher.find()) {
            values.add((regexMatcher.group(0).replace("\"", "")));
        }

        return values;
    }


    /**
     * Hands the two arguments back to the host. In RabbitMainActivity, onStart shows the customer
     * home screen with them.
     */
    private void returnToMain() {
        Bundle args = new Bundle();
        args.putString("com.qualenor.extra_customer_id", customerId);
        args.putString("com.qualenor.extra_mobile_no", mobileNo);
        navigator.onStart(args);
    }

    /**
     * Builds the location map one line at a time. Blank lines are skipped, and lines that parse to
     * fewer than five fields are logged and skipped. An IOException ends reading early but still
     * returns the entries gathered so far. The reader is always closed in finally, and errors from
     * close are ignored. A later line with the same key overwrites an earlier one.
     */
    private Map<String, String> readLocations(Reader reader) {

        BufferedReader br = new BufferedReader(reader);
        String line = null;
        Map<String, String> map = new HashMap<String, String>();
        List<String> record = null;

        try {

            while ((line = br.readLine()) != null) {

                if (line.trim().length() == 0) {
                    continue;
                }

                record = parseCsvLine(line);
                if (record.size() < 5) {
                    FLog.n("Read record failed: %s", record);
                    continue;
                }
                putLocation(map, record);
            }

        } catch (IOException e) {
            FLog.m("Error", e);
        } finally {
            try {
                br.close();
            } catch (IOException e) {
            }
        }
        return map;
    }

    /**
     * Joins the two ids with a colon, so device D1 and location 7 give D1:7. putLocation and the
     * adapter must both build keys here for lookups to match.
     */
    private String locationKey(String deviceId, String locationId) {
        return String.format("%s:%s", deviceId, locationId);
    }

    /**
     * Shows the progress dialog and the loading state on the calling thread, then does the file
     * and card reads on a new thread. Results are posted back through ActivityUtil.runOnUiThread
     * because the list and the dialogs are view objects.
     */
    private void loadHistory() {
        FLog.b("ENTER");

        WebViewUtil.setLoading(activity, true);

        // Guarded so that a dialog already on screen is not shown a second time.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        new Thread() {

            @Override
            public void run() {
                FLog.b("Loading..");

                try {

                    String sessionDir = SessionManager.getInstance().getDataDir();
                    File locationFile = new File(sessionDir, "location.csv");
                    InputStreamReader fr = null;

                    // The session file wins when it exists and opens. A FileNotFoundException
                    // falls back to the bundled resource, just as a missing file does.
                    if (locationFile.exists()) {
                        try {
                            fr = new FileReader(locationFile);
                        } catch (FileNotFoundException e) {
                            fr = null;
                        }
                        if (fr != null) {
                            FLog.b("Read CSV from file");
                        }
                    }

                    if (fr == null) {
                        fr = new InputStreamReader(context.getResources().openRawResource(R.raw.location));
                        FLog.b("Read CSV from raw resource");
                    }

                    // BufferedReader can read both linux (\n) and windows (\r\n) line endings
                    locationNames = readLocations(fr);
                    // readHistory may throw QualeNorException, handled below. The location table
                    // is read first, so the map is replaced even when the card read fails.
                    List<HistoryRecord> _history = simManager.readHistory();

                    // reverse order
                    final List<HistoryRecord> reversed = new ArrayList<HistoryRecord>();
                    // Copies the list backwards: records [r0, r1, r2] are shown as [r2, r1, r0].
                    for (int i = _history.size() - 1; i >= 0; i--) {
                        reversed.add(_history.get(i));
                    }

                    ActivityUtil.runOnUiThread(HistoryFragment.this, new Runnable() {
                        @Override
                        public void run() {
                            // A new adapter is set on each load. An empty history shows a message
                            // whose button returns to the main screen instead of leaving an empty
                            // list.
                            if (!reversed.isEmpty()) {
                                adapter = new HistoryAdapter(reversed);
                                historyList.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            } else {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                Dialog dialog = DialogHelper.showMessageDialog(activity, context.getString(R.string.rabbit_no_history), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        returnToMain();

                                    }
                                });
                                dialog.show();
                            }

                            // Runs on both branches and clears the loading state set at the start
                            // of loadHistory.
                            WebViewUtil.setLoading(activity, false);
                        }
                    });

                } catch (QualeNorException e) {
                    // Only QualeNorException is caught here. The user sees a generic error, and
                    // its button returns to the main screen.
                    FLog.m("Error", e);

                    ActivityUtil.runOnUiThread(HistoryFragment.this, new Runnable() {

                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            WebViewUtil.setLoading(activity, false);
                            Dialog dialog = DialogHelper.showMessageDialog(activity, context.getString(R.string.error_rabbit_unknown_error), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    FLog.b("Back to main");
                                    returnToMain();
                                }
                            });
                            dialog.show();

                        }
                    });

                }
            }
        }.start();

        FLog.b("EXIT");
    }

    /**
     * Stores one record. Field 0 is the device id, field 2 the location id and field 4 the name,
     * so the record [D1, x, 7, y, Central] maps D1:7 to Central. Fields 1 and 3 are not used, and
     * null or short records are ignored.
     */
    private void putLocation(Map<String, String> map, List<String> record) {

        if (record == null || record.size() < 5) {
            return;
        }

        String deviceId = record.get(0);
        String locationId = record.get(2);
        String locationName = record.get(4);

        String key = locationKey(deviceId, locationId);
        map.put(key, locationName);

    }

    /**
     * Keeps the activity and its application context for later use. The host must implement
     * RabbitCallback; otherwise attachment fails with ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        this.context = activity.getApplicationContext();

        if (!(activity instanceof RabbitCallback)) {
            throw new ClassCastException();
        }

        navigator = (RabbitCallback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts empty so that getView has a map to query before any table has been read.
        locationNames = new HashMap<String, String>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FLog.b("ENTER");
        // Inflate the layout for this fragment
        SessionManager.getInstance().applySavedLanguage(this.getActivity());
        View view = inflater.inflate(R.layout.activity_rabbit_history, container, false);

        // Not cancelable, so it stays up until loadHistory or onStop dismisses it.
        progressDialog = new ProgressMessageDialog(this.activity);
        progressDialog.setMessage(context.getString(R.string.message_progress));
        progressDialog.setCancelable(false);

        historyList = (ListView) view.findViewById(R.id.list_history);

        TextView textView = null;

        textView = (TextView) view.findViewById(R.id.text_title);
        ActivityUtil.setFont(context, textView, ActivityUtil.FontStyle.HEADER);

        textView = (TextView) view.findViewById(R.id.text_subtitle);
        ActivityUtil.setFont(context, textView, ActivityUtil.FontStyle.NORMAL);

        textView = (TextView) view.findViewById(R.id.text_date);
        ActivityUtil.setFont(context, textView, ActivityUtil.FontStyle.NORMAL);

        textView = (TextView) view.findViewById(R.id.text_location);
        ActivityUtil.setFont(context, textView, ActivityUtil.FontStyle.NORMAL);

        textView = (TextView) view.findViewById(R.id.text_type);
        ActivityUtil.setFont(context, textView, ActivityUtil.FontStyle.NORMAL);

        textView = (TextView) view.findViewById(R.id.text_amount);
        ActivityUtil.setFont(context, textView, ActivityUtil.FontStyle.NORMAL);

        Button button = (Button) view.findViewById(R.id.button_ok);
        ActivityUtil.setFont(context, button, ActivityUtil.FontStyle.NORMAL);

        // The host sets these through showFragment. Without them, customerId and mobileNo stay
        // null and are passed back as null.
        Bundle args = getArguments();

        if (args != null) {
            customerId = args.getString("com.qualenor.extra_customer_id");
            mobileNo = args.getString("com.qualenor.extra_mobile_no");
        }

        // Builds the same bundle as returnToMain and hands it to the host.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FLog.b("Back to main");
                Bundle args = new Bundle();
                args.putString("com.qualenor.extra_customer_id", customerId);
                args.putString("com.qualenor.extra_mobile_no", mobileNo);
                navigator.onStart(args);

            }
        });

        simManager = RabbitSimManager.getInstance(context);
        // If it's already connected, show the history records immediately.
        if (simManager.isConnected()) {
            loadHistory();
        } else {
            simManager.connect(this);
        }

        FLog.b("EXIT");

        return view;
    }

    /**
     * A worker that finishes after this may still reach its dismiss calls, but both check
     * isShowing first.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Posted to the UI thread because loadHistory shows a dialog there. Loading is skipped if the
     * manager still reports no connection.
     */
    @Override
    public void serviceConnected(SEService service) {

        ActivityUtil.runOnUiThread(HistoryFragment.this, new Runnable() {
            @Override
            public void run() {
                if (simManager.isConnected()) {
                    loadHistory();
                }
            }
        });

    }

    /**
     * Cached row views stored as the row's tag, so a reused row needs no new view lookups.
     */
    private class HistoryRowHolder {
        private TextView dateView;
        private TextView locationView;
        private TextView typeView;
        private TextView amountView;
    }

    /**
     * Holds the list given at construction; each load replaces the whole adapter instead of
     * changing this list.
     */
    private class HistoryAdapter extends BaseAdapter {

        private List<HistoryRecord> items;

        public HistoryAdapter(List<HistoryRecord> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        /**
         * Uses the record timestamp as the row id, so two records with the same timestamp share an
         * id.
         */
        @Override
        public long getItemId(int position) {
            HistoryRecord record = (HistoryRecord) getItem(position);
            return record.timestamp;
        }

        @SuppressLint("SimpleDateFormat")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row when there is nothing to reuse or the recycled view lacks a
            // HistoryRowHolder tag; otherwise the tagged holder is reused. Inflating with a null
            // parent means the row root's layout parameters are not resolved against the list.
            if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof HistoryRowHolder)) {

                // reInflate view
                convertView = activity.getLayoutInflater().inflate(R.layout.layout_rabbit_history_record, null);

                HistoryRowHolder holder = new HistoryRowHolder();
                holder.dateView = (TextView) convertView.findViewById(R.id.text_date);
                holder.locationView = (TextView) convertView.findViewById(R.id.text_location);
                holder.typeView = (TextView) convertView.findViewById(R.id.text_type);
                holder.amountView = (TextView) convertView.findViewById(R.id.text_amount);

                ActivityUtil.setFont(context, holder.dateView, ActivityUtil.FontStyle.NORMAL);
                ActivityUtil.setFont(context, holder.locationView, ActivityUtil.FontStyle.NORMAL);
                ActivityUtil.setFont(context, holder.typeView, ActivityUtil.FontStyle.NORMAL);
                ActivityUtil.setFont(context, holder.amountView, ActivityUtil.FontStyle.NORMAL);

                convertView.setTag(holder);
            }

            HistoryRowHolder holder = (HistoryRowHolder) convertView.getTag();

            HistoryRecord value = (HistoryRecord) getItem(position);
            String key = locationKey(value.placeCode, value.pursePlace);
            String locationName;

            // A location missing from the table shows its raw key instead, such as D1:7, and the
            // key is logged.
            if (locationNames.containsKey(key)) {
                locationName = locationNames.get(key);
            } else {
                locationName = key;
                FLog.b("Missing key: %s", key);
            }

            TransactionId transactionId = TransactionId.fromCodes(value.transTypeCode, value.placeCode);
            // The timestamp is given to Date as milliseconds since the epoch and shown as
            // day/month/year in the default time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            String dateText = formatter.format((new Date(value.timestamp)));

            holder.dateView.setText(dateText);
            holder.locationView.setText(locationName);
            // The label comes from a TransactionId built from both the transaction type and the
            // device id.
            holder.typeView.setText(transactionId.getDescription());
            holder.amountView.setText(value.amount);

            return convertView;
        }
    }

}
