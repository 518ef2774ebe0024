/*
 * Shows the user's wallet totals and transaction history in a list that can be sorted and
 * filtered. onCreate reads the cached statistics and the wallet from SQLite. onViewCreated binds
 * the views and fires a history request; parseHistory stores its entries in SQLite, and then a
 * wallet-totals request follows, handled by parseEarned. A trailing row of type 99 marks that the
 * server holds more entries than are stored; tapping it fetches history older than the last stored
 * timestamp. Name and date filters replace the list with server results that are not stored, and
 * they disable swipe refresh until Clean reloads the list from SQLite.
 */
package com.sellelia.tipon.old.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.sellelia.tipon.old.application.http.Routes;
import com.sellelia.tipon.R;
import com.sellelia.tipon.mvp.domain.http.projectile.Projectile;
import com.sellelia.tipon.mvp.domain.http.projectile.enums.Method;
import com.sellelia.tipon.mvp.domain.http.projectile.enums.Priority;
import com.sellelia.tipon.mvp.domain.http.projectile.observer.ResponseListener;
import com.sellelia.tipon.old.adapter.StatisticsListAdapter;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.model.Friend;
import com.sellelia.tipon.old.model.Statistics;
import com.sellelia.tipon.old.model.Wallet;
import com.sellelia.tipon.old.utils.NetworkState;
import com.sellelia.tipon.old.utils.Utils;
import com.sellelia.tipon.old.utils.loadingview.ProgressDialog;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import mehdi.sakout.fancybuttons.FancyButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, refresh, load-more and progress-timeout listener, so a single onClick
 * dispatches every tap by comparing view ids.
 */
public class FragmentStatistics extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, StatisticsListAdapter.LoadMoreListyener, ProgressDialog.TimeOut {

    private RecyclerView mRecyclerView;
    private StatisticsListAdapter mAdapter;
    private SQLite mSqlite;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * etFrom and etTo are TextViews filled by the date picker; their text is the spaced "year -
     * month - day" string written by onDateSetListener and read back by the date filter.
     */
    private TextView tvEarned, tvSpent, tvBought, etFrom, etTo, tvNoStatistics, tvEarnerText, tvSpentText, tvToSetDate, tvName, tvTo, tvFrom;
    private FancyButton btFilter, btClean;
    /**
     * The list the adapter shows. It is reassigned from SQLite or from filter results, or sorted
     * in place, and after parseHistory it may end with a type-99 load-more row.
     */
    private ArrayList<Statistics> data;
    private DecimalFormat decimalFormat;
    private int totalStatisticsCount;
    private Wallet w;
    private LinearLayout llStatistics;
    /**
     * All three are replaced with today's year, month and day in onCreate. They set the date the
     * picker opens on, and picking a date does not change them.
     */
    private int mDay, mMonth, mYear = 2000;
    private SwipeRefreshLayout swipeRefreshLayout;
    private DatePickerDialog.OnDateSetListener onDateSetListener;
    /**
     * Row count in SQLite taken in onCreate, compared in onViewCreated with the size of the cached
     * list to decide whether a load-more row is needed.
     */
    private int totalStatisticsDatabase;
    /**
     * Total reported by the server in the last history reply, compared with the stored row count
     * to decide whether a load-more row is needed.
     */
    private int left = 0;
    /**
     * False while a name or date filter is shown, so swipe refresh cannot pull the full history
     * back into a filtered list; Clean sets it back to true.
     */
    private boolean enableRefresh = true;
    private PreferencesManager preferencesManager;
    private EditText etName;
    ArrayList<Friend> friends;
    /**
     * Friend usernames fed to the name field's autocomplete, built once in onViewCreated.
     */
    private String[] usernames;
    private ImageView ivType, ivDate, ivUser, ivAmount;
    /**
     * Each holds 1 or -1, the direction passed to Statistics for the next sort on that column; a
     * click flips its own column's value and resets the others to 1.
     */
    private int typeOrder, dateOrder, usernameOrder, amountOrder;

    /**
     * Factory that stores the given bundle as the fragment's arguments.
     */
    public static FragmentStatistics newInstance(Bundle b) {
        FragmentStatistics f = new FragmentStatistics();
        f.setArguments(b);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Declaramos que este Fragment usara Opciones
        setHasOptionsMenu(true);
        // Supplies the bearer token sent with every request and the user uid stored with the
        // wallet.
        preferencesManager = new PreferencesManager();
        // Instanciamos a la Base de Datos
        mSqlite = SQLite.getInstance();
        // Obtenemos la billetera del usuario
        w = mSqlite.getWallet();
        Calendar dDate;
        // En caso de NULL instanciamos un objeto para despues asi ser llenado
        if (w == null) {
            w = new Wallet();
        }
        // Cached rows are shown at once, before any network reply; the row count is kept
        // separately for checkForMore.
        data = mSqlite.getAllStatistics();
        totalStatisticsDatabase = mSqlite.statisticsCount();
        mAdapter = new StatisticsListAdapter(data);
        // Registers this fragment as the adapter's load-more listener, which lands in
        // loadMoreClicked.
        mAdapter.setLoadMoreListener(this);
        mLayoutManager = new LinearLayoutManager(getContext());
        dDate = new GregorianCalendar();
        mYear = dDate.get(Calendar.YEAR);
        mMonth = dDate.get(Calendar.MONTH);
        mDay = dDate.get(Calendar.DAY_OF_MONTH);
        // Groups thousands with the default locale's separator and shows no decimals, e.g. 1234567
        // becomes 1,234,567 where the separator is a comma.
        decimalFormat = new DecimalFormat("###,###,###");
        amountOrder = 1;
        usernameOrder = 1;
        typeOrder = 1;
        // Date starts at -1 and the other columns at 1. Each orderByDate call from parseHistory
        // sorts with -1 (newest first) and then flips it to 1.
        dateOrder = -1;

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.old_fragment_statistics, container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.list_statics);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.fragment_statics_srl_refresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.blue_logo_tipon, R.color.blue_logo_tipon,
                R.color.blue_logo_tipon);
        swipeRefreshLayout.setOnRefreshListener(this);
        btFilter = (FancyButton) rootView.findViewById(R.id.btn_search);
        btClean = (FancyButton) rootView.findViewById(R.id.btn_clean);
        tvNoStatistics = (TextView) rootView.findViewById(R.id.tv_no_statistics);

        tvEarned = (TextView) rootView.findViewById(R.id.activity_wallet_tv_earned_quantity);
        tvSpent = (TextView) rootView.findViewById(R.id.activity_wallet_tv_bought_quantity);
        tvBought = (TextView) rootView.findViewById(R.id.activity_wallet_tv_bought_quantity1);

        etFrom = (TextView) rootView.findViewById(R.id.et_from);
        etTo = (TextView) rootView.findViewById(R.id.et_to);
        etName = (EditText) rootView.findViewById(R.id.et_name);

        tvFrom = (TextView) rootView.findViewById(R.id.tv_from);
        tvTo = (TextView) rootView.findViewById(R.id.tv_to);
        tvName = (TextView) rootView.findViewById(R.id.tv_name);


        tvEarnerText = (TextView) rootView.findViewById(R.id.activity_wallet_tv_earned);
        tvSpentText = (TextView) rootView.findViewById(R.id.activity_wallet_tv_sent);

        ivType = (ImageView) rootView.findViewById(R.id.iv_type);
        ivDate = (ImageView) rootView.findViewById(R.id.iv_date);
        ivUser = (ImageView) rootView.findViewById(R.id.iv_user);
        ivAmount = (ImageView) rootView.findViewById(R.id.iv_amount);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Checa si hay elementos y activa el visor de recyclerview
        checkStatistics();

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

        // Writes the picked date into whichever TextView onClick stored in tvToSetDate.
        // monthOfYear is zero-based, hence the +1, and the spaces in the text are stripped before
        // it is parsed.
        onDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                tvToSetDate.setText(year + " - " + (monthOfYear + 1) + " - " + dayOfMonth);
            }
        };

        // Both date fields and the empty-state text route to onClick, which tells them apart by
        // id.
        etFrom.setOnClickListener(this);
        etTo.setOnClickListener(this);
        tvNoStatistics.setOnClickListener(this);
        btFilter.setOnClickListener(this);
        btClean.setOnClickListener(this);

        if (w != null) {
            tvSpent.setText(decimalFormat.format(w.getSpent()) + "");
            tvEarned.setText(decimalFormat.format(w.getEarned()) + "");
            tvBought.setText(decimalFormat.format(w.getBought()) + "");
        }

        // Fires the history request; its success handler then starts the totals request, so the
        // two run one after the other rather than in parallel.
        callProjectile();

        // Appends the load-more row when SQLite reported more rows than the cached list holds.
        checkForMore(totalStatisticsDatabase, data.size());

        ivType.setOnClickListener(this);
        ivDate.setOnClickListener(this);
        ivUser.setOnClickListener(this);
        ivAmount.setOnClickListener(this);

        // getAllFriend(true) supplies the autocomplete source, one username per friend in list
        // order.
        friends = mSqlite.getAllFriend(true);
        usernames = new String[friends.size()];
        for (int i = 0; i < usernames.length; i++) {
            usernames[i] = friends.get(i).getUsername();
        }

        // The name field is cast to AutoCompleteTextView below, so the layout must declare et_name
        // as one or the cast throws.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                R.layout.old_item_completion, usernames);

        adapter.setDropDownViewResource(R.layout.old_item_completion);
        ((AutoCompleteTextView) etName).setAdapter(adapter);
    }

    // This is HISTORY
    private void callProjectile() {
        // GET of the full wallet history carrying the stored bearer token. On success parseHistory
        // stores the entries and only then does callProjectile2 ask for the totals. Errors raise
        // an alert only while the fragment is attached, because getString needs an attached
        // fragment.
        Projectile.start()
                .method(Method.GET)
                .target(Routes.WALLET_HISTORY)
                .priority(Priority.HIGH)
                .header("Authorization", "Bearer " + preferencesManager.getDeprecatedToken())
                .response(new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        parseHistory(response);
                        callProjectile2();
                    }

                    @Override
                    public void onError(JSONObject error) {
                        if (!isAdded()) {
                            return;
                        }
                        new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                .setTitleText(getString(R.string.server_down)).setContentText(
                                        getString(R.string.sweet_alert_something_error)).show();
                    }
                })
                .fire();
    }

    // This is EARNED
    void callProjectile2() {
        // Fetches the wallet totals for parseEarned. Any exception from parsing or from updating
        // views is swallowed here, so a failure leaves the previous totals on screen.
        Projectile.start()
                .method(Method.GET)
                .target(Routes.WALLET_AMOUNT)
                .priority(Priority.IMMEDIATE)
                .header("Authorization", "Bearer " + preferencesManager.getDeprecatedToken())
                .response(new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            parseEarned(response);
                        } catch (Exception e) {
                        }

                    }

                    @Override
                    public void onError(JSONObject error) {
                        if (!isAdded()) {
                            return;
                        }
                        new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                .setTitleText(getString(R.string.server_down)).setContentText(
                                        getString(R.string.sweet_alert_something_error)).show();
                    }
                })
                .fire();
    }


    // This is HISTORY
    private void callProjectileWithoutDialog() {

        // Same history request as callProjectile, used by swipe refresh; on success it chains
        // callProjectile2WithoutDialog instead.
        Projectile.start()
                .method(Method.GET)
                .target(Routes.WALLET_HISTORY)
                .priority(Priority.HIGH)
                .header("Authorization", "Bearer " + preferencesManager.getDeprecatedToken())
                .response(new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        parseHistory(response);
                        callProjectile2WithoutDialog();
                    }

                    @Override
                    public void onError(JSONObject error) {
                        if (!isAdded()) {
                            return;
                        }
                        new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                .setTitleText(getString(R.string.server_down)).setContentText(
                                        getString(R.string.sweet_alert_something_error)).show();
                    }
                })
                .fire();
    }

    // This is EARNED
    void callProjectile2WithoutDialog() {
        // Like callProjectile2 but without the catch-all around parseEarned, so only the
        // JSONException handled inside parseEarned is absorbed.
        Projectile.start()
                .method(Method.GET)
                .target(Routes.WALLET_AMOUNT)
                .priority(Priority.IMMEDIATE)
                .header("Authorization", "Bearer " + preferencesManager.getDeprecatedToken())
                .response(new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        parseEarned(response);
                    }

                    @Override
                    public void onError(JSONObject error) {
                        if (!isAdded()) {
                            return;
                        }
                        new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                .setTitleText(getString(R.string.server_down)).setContentText(
                                        getString(R.string.sweet_alert_something_error)).show();
                    }
                })
                .fire();
    }

    /**
     * Fetches the page of history older than before for load more, showing a progress dialog while
     * the fragment is attached. The dialog is dismissed on both outcomes. parseHistory merges the
     * reply into SQLite and rebuilds the list, adding the load-more row again if the server total
     * still exceeds the stored count.
     */
    private void callProjectile(String before) {
        ProgressDialog progressDialog = new ProgressDialog();
        if (isAdded() && !progressDialog.isAdded()) {
            progressDialog.show(getActivity().getSupportFragmentManager(), "Projectile");
        }

        Projectile.start()
                .method(Method.GET)
                .target(Routes.WALLET_HISTORY + "?before=" + before)
                .priority(Priority.HIGH)
                .header("Authorization", "Bearer " + preferencesManager.getDeprecatedToken())
                .response(new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        parseHistory(response);
                        if (progressDialog != null) {
                            progressDialog.setTimeCancelable(false);
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onError(JSONObject error) {
                        if (progressDialog != null) {
                            progressDialog.setTimeCancelable(false);
                            progressDialog.dismiss();
                        }
                        if (!isAdded()) {
                            return;
                        }
                        new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                .setTitleText(getString(R.string.server_down)).setContentText(
                                        getString(R.string.sweet_alert_something_error)).show();
                    }
                })
                .fire();
    }

    /**
     * Filters the history by one friend. The typed text is matched against stored friends, and a
     * request is sent only when exactly one friend matches, so typing a prefix shared by two
     * friends sends nothing. Swipe refresh is disabled either way until Clean enables it again.
     */
    private void searchHistoryByName(String name) {
        ArrayList<Friend> tmp = mSqlite.getFriendsLike(name);
        enableRefresh = false;
        swipeRefreshLayout.setEnabled(enableRefresh);
        if (tmp.size() == 1) {
            String uid = tmp.get(0).getUid();

            // Replaces the list with the server's entries for that friend; a malformed reply shows
            // a generic error alert instead.
            ResponseListener filterListener = new ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        replaceDataWithFilter(response);
                    } catch (JSONException e) {
                        if (isAdded()) {
                            new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText(getString(R.string.error)).setContentText(
                                            getString(R.string.sweet_alert_something_error)).show();
                        }
                    }

                }

                @Override
                public void onError(JSONObject error) {
                    if (!isAdded()) {
                        return;
                    }
                    new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                            .setTitleText(getString(R.string.server_down)).setContentText(
                                    getString(R.string.sweet_alert_something_error)).show();
                }
            };

            // The uid of the single matching friend goes to the server, not the typed text.
            Projectile.start()
                    .method(Method.GET)
                    .target(Routes.WALLET_HISTORY + "?user_uid=" + uid)
                    .priority(Priority.IMMEDIATE)
                    .header("Authorization", "Bearer " + preferencesManager.getDeprecatedToken())
                    .response(filterListener)
                    .fire();
        }
    }


    /**
     * Filters the history between two day strings, sending the after and before bounds as epoch
     * milliseconds. A missing start becomes 0 and a missing end becomes the current time, so
     * giving only one bound leaves the other side open.
     */
    private void searchHistoryByDate(String from, String to) {
        String s, s1;
        enableRefresh = false;
        swipeRefreshLayout.setEnabled(enableRefresh);
        if (from == null) {
            s = String.valueOf(0);
        } else {
            // Removing the spaces turns the picker's "year - month - day" into "year-month-day"
            // for parsing.
            Timestamp fromTimestamp = Utils.convertStringToTimestamp(from.replaceAll(" ", "").trim());
            s = String.valueOf((fromTimestamp.getTime()));
        }

        if (to == null) {
            s1 = String.valueOf((System.currentTimeMillis()));
        } else {
            // add one day to the "to" date so that day is included
            Timestamp toTimestamp = dateToTimeStampBeforeThat(to.replaceAll(" ", "").trim());
            s1 = String.valueOf(toTimestamp.getTime());
        }

        ResponseListener filterListener = new ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    replaceDataWithFilter(response);
                } catch (JSONException e) {
                    if (isAdded()) {
                        new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                .setTitleText(getString(R.string.error)).setContentText(
                                        getString(R.string.sweet_alert_something_error)).show();
                    }
                }

            }

            @Override
            public void onError(JSONObject error) {
                if (!isAdded()) {
                    return;
                }
                new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(getString(R.string.server_down)).setContentText(
                                getString(R.string.sweet_alert_something_error)).show();
            }
        };


        // Both bounds go as query parameters; the reply is handled exactly like a name filter and
        // is not stored in SQLite.
        Projectile.start()
                .method(Method.GET)
                .target(Routes.WALLET_HISTORY + "?after=" + s + "&before=" + s1)
                .priority(Priority.IMMEDIATE)
                .header("Authorization", "Bearer " + preferencesManager.getDeprecatedToken())
                .response(filterListener)
                .fire();

    }

    /**
     * Shows the list whenever data has any row, even a lone load-more row, and the empty-state
     * text otherwise; either way the refresh spinner stops.
     */
    private void checkStatistics() {
        if (data.size() > 0) {
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            tvNoStatistics.setVisibility(View.GONE);
        } else {
            swipeRefreshLayout.setVisibility(View.GONE);
            tvNoStatistics.setVisibility(View.VISIBLE);
        }
        swipeRefreshLayout.setRefreshing(false);

    }

    /**
     * Handles a history reply. Entries are upserted into SQLite only when service is
     * getWalletHistory and msg.msg is Success. data is then reloaded from SQLite, so the list
     * shows every stored entry, not just this page. left takes the server total, and checkForMore
     * adds the load-more row when it exceeds the stored count; for example, a total of 50 with 20
     * stored adds it.
     */
    private void parseHistory(JSONObject response) {
        try {
            String service = response.getString("service");
            if (service.equals("getWalletHistory")) {
                JSONObject msgJson = response.getJSONObject("msg");
                String success = msgJson.getString("msg");
                if (success.equals("Success")) {
                    JSONObject msgData = response.getJSONObject("data");
                    JSONArray histories = msgData.getJSONArray("history");
                    left = msgData.getInt("total");
                    for (int i = 0; i < histories.length(); i++) {
                        try {
                        JSONObject current = histories.getJSONObject(i);
                        String target = current.getJSONObject("target").getString("username");
                        String type = current.getString("type");
                        boolean out = current.getBoolean("out");
                        long date = current.getLong("date");
                        String uid = current.getString("uid");


                        // cost and destroy stay 0 when content or the key inside it is absent.
                        long cost = 0;
                        int destroy = 0;
                        if (current.has("content")) {
                            JSONObject content = current.getJSONObject("content");
                            if (content.has("cost")) {
                                cost = content.getLong("cost");
                            }
                            if (content.has("destroy")) {
                                destroy = content.getInt("destroy");
                            }
                        }
                        // Type codes: message 0, photo 1, video 3 when destroy is 0 and 4
                        // otherwise, any other type 2. For example, a video with destroy 5 becomes
                        // 4.
                        int typeStatistics;
                        if (type.equals("message")) {
                            typeStatistics = 0;
                        } else if (type.equals("photo")) {
                            typeStatistics = 1;
                        } else if (type.equals("video")) {
                            if (destroy == 0) {
                                typeStatistics = 3;
                            } else {
                                typeStatistics = 4;
                            }

                        } else {
                            typeStatistics = 2;
                        }

                        Statistics st = new Statistics(uid, typeStatistics, cost, date, target, out);
                        // Entries are stored rather than added to data directly; the list is
                        // rebuilt from SQLite after the loop.
                        mSqlite.insertOrUpdateStatistics(st);
                        } catch (JSONException e) {
                            // A malformed entry is skipped so the remaining ones are still stored.
                        }
                    }

                    // The reload drops any load-more row already in data, so checkForMore decides
                    // afresh whether one is needed.
                    data = mSqlite.getAllStatistics();
                    checkForMore(left, mSqlite.statisticsCount());
                    mAdapter.setData(data);
                    mAdapter.notifyDataSetChanged();
                }
            }
            // Runs even when service or msg did not match, so any parsed reply ends with the list
            // sorted by date and the empty state updated. A JSONException on the top-level keys
            // skips all of it.
            dateOrder = -1;
            orderByDate(false);
            checkStatistics();
        } catch (JSONException e) {
        }
    }

    /**
     * Handles the totals reply. When service is getWallet and msg.msg is Success, the amounts are
     * copied into the wallet object made in onCreate, stored with the current user uid and shown.
     */
    private void parseEarned(JSONObject response) {
        try {
            String service = response.getString("service");
            if (service.equals("getWallet")) {
                JSONObject msgJson = response.getJSONObject("msg");
                String success = msgJson.getString("msg");
                if (success.equals("Success")) {
                    JSONObject msgData = response.getJSONObject("data");
                    long earned = msgData.getLong("earned");
                    long spent = msgData.getLong("spent");
                    long bought = msgData.getLong("bought");
                    long amount = msgData.getLong("amount");
                    // Read only to require the field: if usd is missing or not a number, getLong
                    // throws and nothing below runs, so the wallet is neither saved nor shown.
                    msgData.getLong("usd");

                    w.setSpent(spent);
                    w.setEarned(earned);
                    w.setBought(bought);
                    w.setAmount(amount);
                    w.setUid(preferencesManager.getUserUID());
                    mSqlite.insertOrUpdateWallet(w);

                    tvSpent.setText(decimalFormat.format(spent) + "");
                    tvEarned.setText(decimalFormat.format(earned) + "");
                    tvBought.setText(decimalFormat.format(bought) + "");
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Dispatches by view id in two independent chains. The first sorts when a column icon is
     * tapped; the second handles the empty-state text, Clean and Filter, and its last branch
     * handles the date fields.
     */
    @Override
    public void onClick(View v) {

        Statistics statistics;
        boolean removed = false;
        // A trailing type-99 row is taken out, the rest is sorted and the row is appended again,
        // so the load-more row stays last. Attribute 0 goes with this column, 1 with date, 2 with
        // username and 3 with amount.
        if (v.getId() == ivType.getId()) {
            if (data.size() > 0) {
                statistics = data.get(data.size() - 1);
                if (statistics.getType() == 99) {
                    data.remove(data.get(data.size() - 1));
                    removed = true;
                }
                Statistics.setTypeIncrement(typeOrder);
                Statistics.setOrderAttribute(0);
                Collections.sort(data);
                if (removed) {
                    data.add(statistics);
                }
                mAdapter.setData(data);
                mAdapter.notifyDataSetChanged();
                // The direction just used is flipped for the next click and the other columns
                // reset to 1, so the first type click sorts with 1 and a second click with -1.
                typeOrder = typeOrder * -1;
                amountOrder = 1;
                usernameOrder = 1;
                dateOrder = 1;
            }
        } else if (v.getId() == ivDate.getId()) {

            // removed is still false here; orderByDate detects the load-more row itself.
            orderByDate(removed);
        } else if (v.getId() == ivUser.getId()) {
            if (data.size() > 0) {
                statistics = data.get(data.size() - 1);
                if (statistics.getType() == 99) {
                    data.remove(data.get(data.size() - 1));
                    removed = true;
                }
                Statistics.setTypeIncrement(usernameOrder);
                Statistics.setOrderAttribute(2);
                Collections.sort(data);
                if (removed) {
                    data.add(statistics);
                }
                mAdapter.setData(data);
                mAdapter.notifyDataSetChanged();
                usernameOrder = usernameOrder * -1;
                amountOrder = 1;
                dateOrder = 1;
                typeOrder = 1;
            }
        } else if (v.getId() == ivAmount.getId()) {
            if (data.size() > 0) {
                statistics = data.get(data.size() - 1);
                if (statistics.getType() == 99) {
                    data.remove(data.get(data.size() - 1));
                    removed = true;
                }
                Statistics.setTypeIncrement(amountOrder);
                Statistics.setOrderAttribute(3);
                Collections.sort(data);
                if (removed) {
                    data.add(statistics);
                }
                mAdapter.setData(data);
                mAdapter.notifyDataSetChanged();
                amountOrder = amountOrder * -1;
                usernameOrder = 1;
                dateOrder = 1;
                typeOrder = 1;
            }


        }


        // A tap on the empty-state text retries the history load when a network is available.
        if (v.getId() == tvNoStatistics.getId()) {
            if (NetworkState.isNetworkConnected(getContext())) {
                callProjectile();
            } else {
                new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(getString(R.string.error)).setContentText(
                        getString(R.string.no_connection)).show();
            }
        } else if (v.getId() == btClean.getId()) {
            // Clears the filter fields and restores the full cached list from SQLite without
            // calling checkForMore, so no load-more row is appended; then swipe refresh is enabled
            // again.
            etFrom.setText("");
            etTo.setText("");
            etName.setText("");
            data = mSqlite.getAllStatistics();
            mAdapter.setData(data);
            mAdapter.notifyDataSetChanged();
            enableRefresh = true;
            swipeRefreshLayout.setEnabled(enableRefresh);

        } else if (v.getId() == btFilter.getId()) {
            // The name filter takes precedence over the dates; if all three fields are empty,
            // nothing is sent.
            if (NetworkState.isNetworkConnected(getContext())) {
                String name = etName.getText().toString();
                String from = etFrom.getText().toString();
                String to = etTo.getText().toString();
                if (name.length() == 0 && from.length() == 0 && to.length() == 0) {

                } else {
                    if (name != null && name.length() > 0) {

                        searchHistoryByName(name);
                    } else if (from != null && from.length() > 0 &&
                            to != null && to.length() > 0) {
                        searchHistoryByDate(from, to);

                    } else if (from != null && from.length() > 0) {
                        searchHistoryByDate(from, null);

                    } else if (to != null && to.length() > 0) {
                        searchHistoryByDate(null, to);
                    }
                }
            } else {
                new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(getString(R.string.error)).setContentText(
                        getString(R.string.no_connection)).show();
            }
        } else {
            // Every click not matched above lands here, including the four sort icons. They are
            // ImageViews, so the cast fails and the catch ignores them, while etFrom and etTo open
            // the picker for themselves.
            try {
                tvToSetDate = (TextView) v;
                new DatePickerDialog(getContext(), 3, onDateSetListener, mYear, mMonth, mDay).show();
            } catch (ClassCastException cce) {
                // No es un TextView
            }

        }
    }

    @Override
    public void onRefresh() {
        // Without a network the spinner stops at once. Otherwise the delayed task stops it whether
        // or not the replies have arrived, and checkStatistics in parseHistory may stop it sooner.
        if (!NetworkState.isNetworkConnected(getContext())) {
            swipeRefreshLayout.setRefreshing(false);
        } else {
            callProjectileWithoutDialog();
            // Stop the refresh indicator after 2 seconds
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }, 2000);
        }
    }

    @Override
    public void loadMoreClicked() {
        // Removes the last row on the assumption that it is the load-more row. After removal,
        // data.size() equals the old last index: 21 rows shrink to 20, and item 20 is reported
        // removed.
        data.remove(data.size() - 1);
        mAdapter.setData(data);
        mAdapter.notifyItemRemoved(data.size());
        // The stored timestamp returned here becomes the before bound for the older page.
        String before = mSqlite.getStatisticLasTimeStamp();
        callProjectile(before);

    }


    /**
     * Appends a type-99 placeholder with no uid and zero amounts only when totalAmount exceeds
     * loaded; an equal or smaller total adds nothing.
     */
    public void checkForMore(int totalAmount, int loaded) {
        if (totalAmount > loaded) {
            data.add(new Statistics(null, 99, 0, 0, "", false));
            mAdapter.setData(data);
            mAdapter.notifyItemInserted(data.size() - 1);
        }

    }

    /**
     * Builds a fresh list from a filtered history reply and swaps it into the adapter without
     * touching SQLite. msg is not checked, and any malformed entry throws out of the whole method,
     * leaving the previous list in place. No load-more row is added.
     */
    public void replaceDataWithFilter(JSONObject jsonObject) throws JSONException {
        ArrayList<Statistics> auxiliar = new ArrayList<>();
        String service = jsonObject.getString("service");
        if ("getWalletHistory".equals(service)) {
            // This local data shadows the field, hence this.data below.
            JSONObject data = jsonObject.getJSONObject("data");
            JSONArray history = data.getJSONArray("history");
            for (int i = 0; i < history.length(); i++) {
                JSONObject current = history.getJSONObject(i);
                String target = current.getJSONObject("target").getString("username");
                String type = current.getString("type");
                boolean out = current.getBoolean("out");
                long date = current.getLong("date");
                String uid = current.getString("uid");
                int destroy = 0;
                long cost = 0;
                if (current.has("content")) {
                    JSONObject content = current.getJSONObject("content");
                    if (content.has("cost")) {
                        cost = content.getLong("cost");
                    }
                    if (content.has("destroy")) {
                        destroy = content.getInt("destroy");
                    }
                }

                int typeStatistics;
                if (type.equals("message")) {
                    typeStatistics = 0;
                } else if (type.equals("photo")) {
                    typeStatistics = 1;
                } else if (type.equals("video")) {
                    if (destroy == 0) {
                        typeStatistics = 3;
                    } else {
                        typeStatistics = 4;
                    }

                } else {
                    typeStatistics = 2;
                }

                Statistics statistics = new Statistics(uid, typeStatistics, cost, date, target, out);
                auxiliar.add(statistics);
            }
            this.data = auxiliar;
            mAdapter.setData(this.data);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sorts by date with the current dateOrder and keeps a trailing type-99 row at the end, then
     * flips dateOrder and resets the other columns to 1. The removed argument only forces the
     * re-add; the method sets it itself when it finds the placeholder.
     */
    public void orderByDate(boolean removed) {
        if (data.size() > 0) {
            Statistics statistics = data.get(data.size() - 1);
            if (statistics.getType() == 99) {
                data.remove(data.get(data.size() - 1));
                removed = true;
            }
            Statistics.setTypeIncrement(dateOrder);
            Statistics.setOrderAttribute(1);
            Collections.sort(data);
            if (removed) {
                data.add(statistics);
            }
            mAdapter.setData(data);
            mAdapter.notifyDataSetChanged();
            dateOrder = dateOrder * -1;
            amountOrder = 1;
            usernameOrder = 1;
            typeOrder = 1;
        }
    }

    /**
     * Parses a yyyy-MM-dd string and returns midnight of the following day in the default time
     * zone, so any entry stamped during the chosen day lies before it.
     */
    private Timestamp dateToTimeStampBeforeThat(String str) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            date = dateFormat.parse(str);
        } catch (ParseException e) {
        }
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, 1);
        Timestamp timeStampDate = new Timestamp(calendar.getTime().getTime());
        return timeStampDate;
    }

    /**
     * Called through the ProgressDialog timeout hook. The warning is built inside runOnUiThread,
     * so it runs on the main thread, and only while the fragment is attached to an activity.
     */
    @Override
    public void timeOut() {
        if (isAdded()) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE).
                                setTitleText(getString(R.string.server_down)).
                                setContentText(getString(R.string.sweet_alert_something_error)).
                                show();
                    }
                });
            }
        }
    }
}
