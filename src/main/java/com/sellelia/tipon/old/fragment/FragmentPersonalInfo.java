/*
 * Lets the user enter, edit, show and send one personal-information record. Continent, country,
 * state and city are picked from dialogs whose lists come from successive GeoNames childrenJSON
 * lookups: each pick feeds its geonameId to getService, and the parse methods fill the next
 * level's array and name-to-id maps. Saving validates the form and checks the age, RSA-encrypts
 * the sensitive fields with the server key, and POSTs JSON. Only after the server succeeds does it
 * store the record in SQLite and rebuild the summary card through refreshInterface. The ids of the
 * picked places come from these maps when the edited flag is set, and otherwise from the record
 * loaded by onEditClicked.
 */
package com.sellelia.tipon.old.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.ldpenal.rsa.CryptoHelper;
import com.ldpenal.rsa.KeyConstructor;
import com.sellelia.tipon.old.application.http.Routes;
import com.sellelia.tipon.R;
import com.sellelia.tipon.mvp.domain.http.projectile.Projectile;
import com.sellelia.tipon.mvp.domain.http.projectile.enums.Method;
import com.sellelia.tipon.mvp.domain.http.projectile.observer.ResponseListener;
import com.sellelia.tipon.old.cards.ExpandableSet;
import com.sellelia.tipon.old.cards.onClickExpandable;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.model.PersonalInfo;
import com.sellelia.tipon.old.utils.InputValidator;
import com.sellelia.tipon.old.utils.ManageFolder;
import com.sellelia.tipon.old.utils.Utils;
import com.sellelia.tipon.old.utils.loadingview.ProgressDialog;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;
import com.sellelia.tipon.old.utils.typeface.CustomTypefaceSpan;
import com.sellelia.tipon.old.utils.typeface.TypeFace;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import mehdi.sakout.fancybuttons.FancyButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself for click, touch, expand/collapse and progress-timeout callbacks, so one
 * onClick dispatches on view id for every tappable field and button.
 */
public class FragmentPersonalInfo extends Fragment implements onClickExpandable,View.OnClickListener, ProgressDialog.TimeOut,View.OnTouchListener {

    private FrameLayout parentViewForExpandable;
    private ExpandableSet expandableSet;
    private TextView tvSuggest, tv_21, tv_personalinfo;
    private EditText etFullname, etAdress, etPostal, etCountry, etPhone, etEmail, et_continent, et_state, et_city, etDateOfBirth;
    private FancyButton btnSave;
    private RelativeLayout llCard;
    /**
     * Starting year, month and day for the birth-date picker, set in onCreate.
     */
    private int mYear,mMonth,mDay;
    /**
     * Stored country code copied by fillInterfaceForEditing when an existing record is loaded for
     * editing.
     */
    private String editCountryCode;
    /**
     * Maps each continent label to the geonameId sent for its first lookup; keys must match the
     * continents array exactly, or the lookup in getService or savePersonalInfo finds no entry.
     */
    private HashMap<String,Integer> hmContinents;
    /**
     * Level tags passed to getService and getServiceEdited to choose which parse method handles
     * the response.
     */
    private final int CONTINENT = 0;
    private final int COUNTRY = 1;
    private final int STATE = 2;
    private final int CITY = 3;
    private TextView tvPersonalActualName;
    private TextView tvPersonalPostal;
    private TextView tvPersonalAddress;
    /**
     * Labels shown in the continent dialog; the picked index is turned back into a string and used
     * as a key into hmContinents.
     */
    private CharSequence[] continents = {"Africa","Asia", "Europa", "South America", "North America", "Oceania"};
    /**
     * Country name to geonameId, filled by parseCountry; entries build up across lookups, and a
     * repeated name keeps the id it was given last.
     */
    private HashMap<String,Integer> hmCountries;
    /**
     * geonameId, stored as its decimal string, to country code; savePersonalInfo looks it up with
     * countryId + "", so an id of 123 is stored and read under the key "123".
     */
    private HashMap<String,String> hmCountriesCode;
    private HashMap<String,Integer> hmState;
    private HashMap<String,Integer> hmCity;
    /**
     * Dialog item arrays for each level, replaced whenever the matching parse method runs; they
     * stay null until the first lookup for their level answers.
     */
    private CharSequence[] countries, countriesCode, states, cities;
    /**
     * Set true by any pick in the place dialogs; savePersonalInfo then reads ids from the maps
     * instead of from myPersonalInfo.
     */
    private boolean edited = false;
    /**
     * Ids of the stored record's places, copied by fillInterfaceForEditing.
     */
    private long editCountry, editState, editCity;
    /**
     * Record loaded by onEditClicked; savePersonalInfo reads its ids and country code when edited
     * is false.
     */
    private PersonalInfo myPersonalInfo;
    private Button btnEdit;
    /**
     * Single dialog builder reused by every place picker; each use overwrites its title and items
     * before create().
     */
    private AlertDialog.Builder builder;
    private SQLite mSQLHandler;
    private PreferencesManager preferencesManager = new PreferencesManager();
    private LinearLayout llActualInfo;
    private TextView tv_personal_info_name, tv_personal_info_postal, tv_personal_info_address;
    private DatePickerDialog.OnDateSetListener dateSetListener;

    private CheckBox chkIsOver;
    private FrameLayout flCheckOver;

    /**
     * Progress dialog kept as a field so the import response listener can dismiss the same
     * instance that importPersonalInfo showed.
     */
    private ProgressDialog progressDialogImport;

    /**
     * Raw screen coordinates of the last press and release on the save button, recorded by onTouch
     * and compared in onClick to tell a tap from a drag.
     */
    private float initialX, initialY, finalX, finalY;

    /**
     * Static age check for a "yyyy-MM-dd" string; spaces are removed first, so "Y - 3 - 7" becomes
     * "Y-3-7", which the lenient number parsing of SimpleDateFormat still reads.
     */
    public static boolean isAdult(String birthDate) {

        boolean isAnAdult = false;

        try {
            Date date = new Date();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

            String birth = birthDate.replaceAll(" ","").trim();
            Date dateBirth = simpleDateFormat.parse(birth);
            // Date.setYear takes years since 1900, so adding AGE_MAJOR to getYear moves the birth
            // date forward 18 years; the person counts as adult when that date is not after now.
            dateBirth.setYear(dateBirth.getYear() + AGE_MAJOR);

            int comparationResult = dateBirth.compareTo(date);

            // Earlier than or equal to now means adult; a later date leaves the result false.
            if(comparationResult < 0) {
                isAnAdult = true;
            } else if(comparationResult == 0) {

                isAnAdult = true;
            } else if(comparationResult > 0) {

                isAnAdult = false;
            }
        } catch (ParseException e) {

        }

        return isAnAdult;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    /**
     * Age threshold in years used by both isAdult methods; onCreate also uses it to set the
     * picker's starting year.
     */
    private static final int AGE_MAJOR = 18;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Seeds the continent ids; lower levels start as empty maps and are filled only by server
        // responses.
        hmContinents = new HashMap<String, Integer>();
        hmContinents.put("Africa", 6255146);
        hmContinents.put("Asia", 6255147);
        hmContinents.put("Europa", 6255148);
        hmContinents.put("South America", 6255150);
        hmContinents.put("North America", 6255149);
        hmContinents.put("Oceania", 6255151);

        hmCountries = new HashMap<String, Integer>();
        hmCountriesCode = new HashMap<String, String>();
        hmState = new HashMap<String, Integer>();
        hmCity = new HashMap<String, Integer>();

        final Calendar dDate = new GregorianCalendar();

        // The picker starts AGE_MAJOR + 3 years before the current year, at the current month and
        // one day before the current day of month.
        mYear = dDate.get(Calendar.YEAR)-(AGE_MAJOR + 3);
        mMonth = dDate.get(Calendar.MONTH);
        mDay = dDate.get(Calendar.DAY_OF_MONTH)-1;

        // Shared database handle used for every read and write of the stored record.
        mSQLHandler = SQLite.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflates the layout and binds each view; listeners that need a Context or the full view
        // tree are attached later in onViewCreated.
        View rootView = inflater.inflate(R.layout.old_fragment_personal_info, container, false);

        llActualInfo = (LinearLayout) rootView.findViewById(R.id.actual_info);

        parentViewForExpandable = (FrameLayout) rootView.findViewById(R.id.fl_add_info);
        LinearLayout childViewForExpandable = (LinearLayout) rootView.findViewById(R.id.expandable_part);
        // The frame acts both as the expandable parent and as the tap target, and this fragment
        // gets onExpand/onCollapse callbacks.
        expandableSet = new ExpandableSet(parentViewForExpandable, childViewForExpandable);
        expandableSet.setViewToClickToExpand(parentViewForExpandable);
        expandableSet.setOnClickExpandable(this);
        tvSuggest = (TextView) rootView.findViewById(R.id.tv_push_card);

        etFullname = (EditText) rootView.findViewById(R.id.et_full_name);
        etAdress = (EditText) rootView.findViewById(R.id.et_address1);
        etPostal = (EditText) rootView.findViewById(R.id.et_postal_code);
        et_continent = (EditText) rootView.findViewById(R.id.et_continent);
        etCountry = (EditText) rootView.findViewById(R.id.et_country);
        et_state = (EditText) rootView.findViewById(R.id.et_state);
        et_city = (EditText) rootView.findViewById(R.id.et_city);
        etPhone = (EditText) rootView.findViewById(R.id.et_phone);
        etEmail = (EditText) rootView.findViewById(R.id.et_mail);
        etDateOfBirth = (EditText) rootView.findViewById(R.id.et_dateofbirth);
        flCheckOver = (FrameLayout) rootView.findViewById(R.id.ll_checkbox_over);
        chkIsOver = (CheckBox) rootView.findViewById(R.id.chk_over);
        btnSave = (FancyButton) rootView.findViewById(R.id.btn_save_personal_info);

        // The summary TextViews are looked up twice under two names; refreshInterface writes
        // through the tvPersonal* set.
        tvPersonalActualName = (TextView) rootView.findViewById(R.id.tv_personal_info_name);
        tvPersonalPostal = (TextView) rootView.findViewById(R.id.tv_personal_info_postal);
        tvPersonalAddress = (TextView) rootView.findViewById(R.id.tv_personal_info_address);

        tv_personal_info_name = (TextView) rootView.findViewById(R.id.tv_personal_info_name);
        tv_personal_info_postal = (TextView) rootView.findViewById(R.id.tv_personal_info_postal);
        tv_personal_info_address = (TextView) rootView.findViewById(R.id.tv_personal_info_address);

        llCard = (RelativeLayout) rootView.findViewById(R.id.ll_card);
        btnEdit = (Button) rootView.findViewById(R.id.btn_edit_personal_info);
        btnSave.setOnClickListener(this);
        btnEdit.setOnClickListener(this);
        tv_21 = (TextView) rootView.findViewById(R.id.tv_21);
        tv_personalinfo = (TextView) rootView.findViewById(R.id.tv_personal_info);

        // Writes the picked date as "year - month - day" with spaces and a month that starts at
        // one; e.g. month index 2 and day 7 give "Y - 3 - 7", and isAdult and formatDate strip the
        // spaces later.
        dateSetListener = new DatePickerDialog.OnDateSetListener(){
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                etDateOfBirth.setText(year+" - "+(monthOfYear+1)+" - "+dayOfMonth);
            }
        };

        progressDialogImport = new ProgressDialog();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Builder is created here, not in onCreateView, because it needs the Context and is first
        // used on a click.
        builder = new AlertDialog.Builder(getContext(), AlertDialog.THEME_HOLO_LIGHT);

        tv_personalinfo.setText(setSpannableString());
        // TYPE_NULL keeps the soft keyboard from opening, so these fields can only be filled
        // through their click dialogs.
        et_continent.setInputType(InputType.TYPE_NULL);
        etCountry.setInputType(InputType.TYPE_NULL);
        et_state.setInputType(InputType.TYPE_NULL);
        et_city.setInputType(InputType.TYPE_NULL);
        etDateOfBirth.setInputType(InputType.TYPE_NULL);

        et_city.setOnClickListener(this);
        et_state.setOnClickListener(this);
        etCountry.setOnClickListener(this);
        et_continent.setOnClickListener(this);
        etDateOfBirth.setOnClickListener(this);

        // Tapping the frame hides it and shows the checkbox so the user can tick it.
        flCheckOver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chkIsOver.setVisibility(View.VISIBLE);
                flCheckOver.setVisibility(View.GONE);
            }
        });

        // Any change to the box clears the over-age error on tv_21 and swaps the frame back over
        // the checkbox.
        chkIsOver.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                tv_21.setError(null);
                chkIsOver.setVisibility(View.GONE);
                flCheckOver.setVisibility(View.VISIBLE);
            }
        });

        // Installs the space-stripping watchers, then sets up the summary card or empty state from
        // whatever record is already stored.
        setValidator();
        refreshInterface();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Bolds four words inside the intro text by finding each resource string in the full sentence
     * and spanning from its index to index plus length.
     */
    private SpannableString setSpannableString(){
        String s = getString(R.string.add_personal_info);

        SpannableString style = new SpannableString(s);

        String cc = getString(R.string.add);
        int add = s.indexOf(cc);
        int addEnd = add + cc.length();

        String ss = getString(R.string.personal);
        int Personal = s.indexOf(ss);
        int personalEnd = Personal + ss.length();

        String pp = getString(R.string.future);
        int future = s.indexOf(pp);
        int futureEnd = future + pp.length();

        String dd = getString(R.string.transactions);
        int transactions = s.indexOf(dd);
        int transactionsEnd = transactions + dd.length();

        // Each span uses the bold Roboto typeface; SPAN_EXCLUSIVE_INCLUSIVE lets text inserted at
        // the span's end take the bold style.
        style.setSpan(new CustomTypefaceSpan("", TypeFace.tfRobotoBold), add, addEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        style.setSpan(new CustomTypefaceSpan("", TypeFace.tfRobotoBold), Personal, personalEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        style.setSpan(new CustomTypefaceSpan("", TypeFace.tfRobotoBold), future, futureEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        style.setSpan(new CustomTypefaceSpan("", TypeFace.tfRobotoBold), transactions, transactionsEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        return style;
    }

    @Override
    public void onExpand(int parentId) {
        // The hint text changes with the form state: a "fill all" message while open, the
        // suggestion when closed.
        tvSuggest.setText(getString(R.string.all_fills));
    }

    @Override
    public void onCollapse(int parentId) {
        // Collapsing clears every field error and unticks the over-age box through removeError.
        removeError();
        tvSuggest.setText(getString(R.string.suggest));
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id; the place fields cascade, so each pick blanks the
        // levels below it and starts the lookup for its children.
        int id = view.getId();
        if (id == et_continent.getId()) {
            et_continent.setError(null);
            builder.setTitle(getContext().getString(R.string.make_selection));
            // A continent pick clears country, state and city, then fetches that continent's
            // countries into the countries array.
            builder.setItems(continents, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    et_continent.setText(continents[item].toString());
                    etCountry.setText("");
                    et_state.setText("");
                    et_city.setText("");
                    getService(continents[item].toString(),CONTINENT);
                    edited = true;
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else if (id == etCountry.getId()) {
            etCountry.setError(null);
            builder.setTitle(getContext().getString(R.string.make_selection));
            // Uses the countries array filled by the last continent lookup; it stays null until
            // that lookup has answered.
            builder.setItems(countries, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    etCountry.setText(countries[item].toString());
                    et_state.setText("");
                    et_city.setText("");
                    getService(countries[item].toString(), COUNTRY);
                    edited = true;
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else if (id == et_state.getId()) {
            et_state.setError(null);
            builder.setTitle(getString(R.string.make_selection));
            // A state pick clears only the city and fetches that state's cities.
            builder.setItems(states, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    et_state.setText(states[item].toString());
                    et_city.setText("");
                    getService(states[item].toString(),STATE);
                    edited = true;
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else if (id == et_city.getId()) {
            et_city.setError(null);
            builder.setTitle(getString(R.string.make_selection));
            // A city pick starts no lookup; it only sets the text and marks the form as edited.
            builder.setItems(cities, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    et_city.setText(cities[item].toString());
                    edited = true;
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else if (id == etDateOfBirth.getId()) {
            // Opens at mYear/mMonth/mDay; removeError also unticks the over-age box, so the user
            // confirms it again after picking a date.
            new DatePickerDialog(getContext(), TimePickerDialog.THEME_HOLO_LIGHT, dateSetListener, mYear, mMonth, mDay).show();
            removeError();
        } else if (id == btnSave.getId()) {
            // Saves only if the press moved less than 60 pixels on both axes between ACTION_DOWN
            // and ACTION_UP; a larger move counts as a drag, not a tap.
            if(!(Math.abs(initialX - finalX) > 60 || Math.abs(initialY - finalY) > 60)) {
                onSaveClicked();
            }
        } else if (id == btnEdit.getId()) {
            // Passes whether the form is collapsed so onEditClicked expands it only when it is
            // closed.
            onEditClicked(expandableSet.isCollapse());
        }
    }

    /**
     * Both watchers delete spaces as the user types and move the cursor to the end; setText fires
     * the watcher again, but the second pass finds no spaces and stops.
     */
    private void setValidator() {
        etEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String result = s.toString().replaceAll(" ", "");
                if (!s.toString().equals(result)) {
                    etEmail.setText(result);
                    etEmail.setSelection(result.length());
                }

                // Typing again clears any validation error left on the field.
                if (etEmail.getError() != null) {
                    etEmail.setError(null);
                }
            }
        });
        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String result = s.toString().replaceAll(" ", "");
                if (!s.toString().equals(result)) {
                    etPhone.setText(result);
                    etPhone.setSelection(result.length());
                }
                if (etPhone.getError() != null) {
                    etPhone.setError(null);
                }
            }
        });
    }

    /**
     * Runs every check instead of stopping at the first failure, so each empty or bad field gets
     * its own marker in the same pass.
     */
    private boolean checkValidation() {
        boolean isValid = true;

        if (!InputValidator.isEmailAddress(etEmail)) isValid = false;
        if (!InputValidator.isPhone(etPhone)) isValid = false;
        if (!InputValidator.hasText(et_continent)) isValid = false;
        if (!InputValidator.hasText(etCountry)) isValid = false;
        if (!InputValidator.hasText(et_state)) isValid = false;
        if (!InputValidator.hasText(et_city)) isValid = false;
        if (!InputValidator.hasText(etFullname)) isValid = false;
        if (!InputValidator.hasText(etAdress)) isValid = false;
        if (!InputValidator.hasText(etPostal)) isValid = false;
        if (!InputValidator.hasText(etPhone)) isValid = false;
        if (!InputValidator.hasText(etDateOfBirth)) isValid = false;

        // The over-age box must be ticked; otherwise an error is set on tv_21, whose text is the
        // over-21 message.
        if(!chkIsOver.isChecked()){

            isValid = false;
            tv_21.setError(getString(R.string.birth_over_21));
        }

        if (!isValid) {
            // Any failed check shows one generic error alert; the age check runs only when every
            // field passed.
            initSweetAlert(SweetAlertDialog.ERROR_TYPE, getString(R.string.sweet_alert_something_error), getString(R.string.sweet_alert_redeem_error_empty));
        } else {
            // Checks the entered birth date against AGE_MAJOR; the && isValid is always true in
            // this branch.
            boolean isAnAdult = isAdult();

            if (!isAnAdult && isValid) {
                isValid = false;

                initSweetAlert(SweetAlertDialog.ERROR_TYPE, getString(R.string.adult), getString(R.string.sweet_alert_something_error));
            }
        }

        return isValid;
    }

    /**
     * Builds a PersonalInfo from the form, encrypts its sensitive fields and POSTs it; the local
     * database is written only in the success callback.
     */
    private void savePersonalInfo() {
        String continent = et_continent.getText().toString();
        String country = etCountry.getText().toString();
        String state = et_state.getText().toString();
        String city = et_city.getText().toString();

        // A new UUID is used only when nothing is stored; otherwise the stored record's uid is
        // reused, so the save applies to the same record.
        String uid = UUID.randomUUID().toString();

        ArrayList<PersonalInfo> myPersonalInfos = mSQLHandler.getAllPersonalInfo();

        if (myPersonalInfos.size() > 0) {
            uid = myPersonalInfos.get(0).getUid();
        }

        // The continent id always comes from the fixed seed map, keyed by the text in the
        // continent field.
        long continentId = hmContinents.get(continent);

        long countryId, stateId, cityId;
        String countryCode;

        // After any dialog pick, ids are looked up by the picked names in the maps filled by the
        // lookups; otherwise the ids of the record loaded for editing are reused as they were.
        if (edited) {

            countryId = hmCountries.get(country);
            stateId = hmState.get(state);
            cityId = hmCity.get(city);

            // The map key is the id's decimal string, the same form parseCountry stored it in.
            countryCode = hmCountriesCode.get(countryId + "");
        } else {
            countryId = myPersonalInfo.getCountryId();
            stateId = myPersonalInfo.getStateId();
            cityId = myPersonalInfo.getCityId();
            countryCode = myPersonalInfo.getCountryCode();
        }

        final PersonalInfo personalInfo = new PersonalInfo(uid, continent, country, countryCode, state, city, continentId, countryId, stateId, cityId,
                etFullname.getText().toString(),
                etAdress.getText().toString(),
                etPostal.getText().toString(),
                etPhone.getText().toString(),
                etEmail.getText().toString(),
                etDateOfBirth.getText().toString(),
                chkIsOver.isChecked());

        // The key stays null unless the preference says it was saved to a file; then it is read
        // from the cache.
        String serverKey = null;

        if(preferencesManager.getSavingServerKeyInFile()) {
            serverKey = ManageFolder.readServerKeyInCache();
        }

        String name = personalInfo.getFullName();
        String addrLine1 = personalInfo.getAddress();
        String zipCode = personalInfo.getPostalCode();
        String email = personalInfo.getEmail();
        String phoneNumber = personalInfo.getPhone();
        String birthDate = personalInfo.getBirthDate();

        // The birth date is sent as a timestamp
        birthDate = birthDate.replaceAll(" ", "").trim();
        // Spaces come out first, then formatDate pads month and day to two digits, e.g. "Y-3-7"
        // becomes "Y-03-07", before the string is turned into a timestamp; its epoch milliseconds
        // are sent as a decimal string.
        birthDate = Utils.convertStringToTimestamp(formatDate(birthDate)).getTime() + "";

        // Sensitive fields are RSA-encrypted with the server key before upload
        try {
            KeyConstructor keyConstructor = new KeyConstructor();
            // PKCS#1 v1.5 RSA with the server's public key; each field is encrypted on its own,
            // and newlines are stripped from each encrypted string before it goes into the JSON
            // body.
            Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
            CryptoHelper cryptoHelper = new CryptoHelper(cipher, keyConstructor.generateRsaPublicKeyFromString(serverKey), null);
            cryptoHelper.setOperationMode(Cipher.ENCRYPT_MODE);

            name = cryptoHelper.encryptString(personalInfo.getFullName()).replaceAll("\n","");
            addrLine1 = cryptoHelper.encryptString(personalInfo.getAddress()).replaceAll("\n","");
            zipCode = cryptoHelper.encryptString(personalInfo.getPostalCode()).replaceAll("\n","");
            email = cryptoHelper.encryptString(personalInfo.getEmail()).replaceAll("\n","");
            phoneNumber = cryptoHelper.encryptString(personalInfo.getPhone()).replaceAll("\n","");
            birthDate = cryptoHelper.encryptString(birthDate).replaceAll("\n","");
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            initSweetAlert(SweetAlertDialog.ERROR_TYPE, getString(R.string.sweet_alert_unexpected_error), getString(R.string.sweet_alert_something_error));
            return;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            initSweetAlert(SweetAlertDialog.ERROR_TYPE, getString(R.string.sweet_alert_unexpected_error), getString(R.string.sweet_alert_something_error));
            return;
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
            initSweetAlert(SweetAlertDialog.ERROR_TYPE, getString(R.string.sweet_alert_unexpected_error), getString(R.string.sweet_alert_something_error));
            return;
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            initSweetAlert(SweetAlertDialog.ERROR_TYPE, getString(R.string.sweet_alert_unexpected_error), getString(R.string.sweet_alert_something_error));
            return;
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            initSweetAlert(SweetAlertDialog.ERROR_TYPE, getString(R.string.sweet_alert_unexpected_error), getString(R.string.sweet_alert_something_error));
            return;
        } catch (BadPaddingException e) {
            e.printStackTrace();
            initSweetAlert(SweetAlertDialog.ERROR_TYPE, getString(R.string.sweet_alert_unexpected_error), getString(R.string.sweet_alert_something_error));
            return;
        } catch (NullPointerException e) {
            new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                    .setTitleText(getString(R.string.sweet_alert_unexpected_error))
                    .setContentText(getString(R.string.sweet_alert_try_to_login_again))
                    .show();
            return;
        } catch (Exception e) {
            // Report the unexpected failure to the server
            JSONObject error = new JSONObject();

            // Builds the report text as the exception's toString followed by one line per stack
            // frame.
            String trace = e.toString();

            for(StackTraceElement stackTraceElement : e.getStackTrace()){
                trace = trace + "\n" + stackTraceElement.toString();
            }

            try {
                // Sends device model, Android SDK level and the trace; a JSONException here only
                // prints and the request is still fired.
                error.put("model",Utils.getDeviceName());
                error.put("sdk",Build.VERSION.SDK_INT);
                error.put("error",trace);
            } catch (JSONException jE) {
                jE.printStackTrace();
            }

            // Fire-and-forget report: both callbacks are empty, so its result never reaches the
            // user.
            Projectile.start()
                    .method(Method.POST)
                    .target("/errors/android")
                    .header("Content-Type","application/json")
                    .header("Authorization","Bearer " + preferencesManager.getDeprecatedToken())
                    .body(error)
                    .response(new ResponseListener() {
                        @Override
                        public void onResponse(JSONObject response) {

                        }

                        @Override
                        public void onError(JSONObject error) {

                        }
                    }).fire();
            // After reporting, the user sees a server-down alert and nothing is saved.
            new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                    .setTitleText(getString(R.string.server_down))
                    .setContentText(getString(R.string.sweet_alert_something_error))
                    .show();
            return;
        }

        JSONObject jsonObject = new JSONObject();

        try {
            // A null country code, which the lookup or the stored record can give, is sent as an
            // empty string so toUpperCase has an object to work on.
            if(countryCode == null){
                countryCode = "";
            }

            // Name, address, zip, email, phone and birth date go encrypted; city, state and
            // continent go as plain names, and the country as its upper-case code.
            jsonObject.put("name", name);
            jsonObject.put("addrLine1", addrLine1);
            jsonObject.put("city", personalInfo.getCityName());
            jsonObject.put("state", personalInfo.getStateName());
            jsonObject.put("zipCode", zipCode);
            jsonObject.put("country", countryCode.toUpperCase());
            jsonObject.put("continent", continent);
            jsonObject.put("email", email);
            jsonObject.put("phoneNumber", phoneNumber);
            jsonObject.put("birthDate", birthDate);
            jsonObject.put("over18", personalInfo.isIamOver());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A new progress dialog for each save; passing this as the timeout listener routes a
        // timeout to timeOut().
        final ProgressDialog progressDialog = new ProgressDialog();

        // Shows the dialog only while the fragment is attached, since getActivity() would
        // otherwise have no fragment manager to use.
        if (isAdded() && !progressDialog.isAdded()) {
            progressDialog.show(getActivity().getSupportFragmentManager(), true, this);
        }

        Projectile.start()
                .method(Method.POST)
                .target(Routes.POST_PERSONAL_INFO)
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + preferencesManager.getDeprecatedToken())
                .body(jsonObject)
                .response(new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (progressDialog != null) {
                            // Timeout cancelling is turned off before dismissing so timeOut does
                            // not also show an alert after a real answer has arrived.
                            progressDialog.setTimeCancelable(false);
                            try {
                                progressDialog.dismiss();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        // On success the record is stored locally, the form is blanked, and
                        // refreshInterface shows the summary card and collapses the form.
                        initSweetAlert(SweetAlertDialog.SUCCESS_TYPE, getString(R.string.register_successful), "");
                        mSQLHandler.insertOrUpdatePersonalInfo(personalInfo);
                        clearFormInfo();
                        refreshInterface();
                    }

                    @Override
                    public void onError(JSONObject error) {
                        if (progressDialog != null) {
                            progressDialog.setTimeCancelable(false);
                            try {
                                progressDialog.dismiss();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        // On failure nothing is stored and only the four place fields are blanked,
                        // so the user picks them again through fresh lookups.
                        initSweetAlert(SweetAlertDialog.ERROR_TYPE, getString(R.string.server_down), getString(R.string.sweet_alert_refill_info));
                        et_continent.setText("");
                        etCountry.setText("");
                        et_state.setText("");
                        et_city.setText("");
                    }
                }).fire();
    }

    /**
     * Validation gates saving; if it fails, checkValidation has already shown the error alert.
     */
    private void onSaveClicked() {
        if (checkValidation()) {
            savePersonalInfo();
        }
    }

    /**
     * Deletes the first stored record by uid, then clears and refreshes the form; with nothing
     * stored only the hint text is reset.
     */
    private void onDeleteClicked() {
        ArrayList<PersonalInfo> myPersonalInfos = mSQLHandler.getAllPersonalInfo();

        if (myPersonalInfos.size() > 0) {
            PersonalInfo myPersonalInfo = myPersonalInfos.get(0);
            mSQLHandler.deletePersonalInfo(myPersonalInfo.getUid());
            clearFormInfo();
            refreshInterface();
        }
        tvSuggest.setText(getString(R.string.suggest));
    }

    /**
     * Shows an alert of the given SweetAlert type; any exception, for example when there is no
     * Context, is printed and not rethrown.
     */
    private void initSweetAlert(int type, String title, String content){
        try {
            new SweetAlertDialog(getContext(), type)
                    .setTitleText(title)
                    .setContentText(content)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the first stored record into myPersonalInfo and the form; with none stored, nothing
     * happens and the form stays as it is.
     */
    private void onEditClicked(boolean collapse) {
        ArrayList<PersonalInfo> myPersonalInfos = mSQLHandler.getAllPersonalInfo();

        if (myPersonalInfos.size() > 0) {
            myPersonalInfo = myPersonalInfos.get(0);

            fillInterfaceForEditing();
            if (collapse) expandableSet.expand();
        }
    }

    /**
     * Chooses between the empty-state hint and the summary card by whether any record is stored;
     * both cases end collapsed.
     */
    private void refreshInterface() {
        ArrayList<PersonalInfo> myPersonalInfos = mSQLHandler.getAllPersonalInfo();

        if (myPersonalInfos.size() == 0) {
            tvSuggest.setVisibility(View.VISIBLE);
            llActualInfo.setVisibility(View.GONE);
            chkIsOver.setEnabled(true);
            // setNullExpand gets false when no record is stored and true when one is.
            expandableSet.setNullExpand(false);
        } else {
            tvSuggest.setVisibility(View.GONE);
            llActualInfo.setVisibility(View.VISIBLE);
            expandableSet.setNullExpand(true);
            // Only the first stored record is shown, matching the single-record handling in save,
            // edit and delete.
            PersonalInfo myPersonalInfo = myPersonalInfos.get(0);
            tvPersonalActualName.setText(myPersonalInfo.getFullName());
            tvPersonalPostal.setText(myPersonalInfo.getPostalCode());
            tvPersonalAddress.setText(myPersonalInfo.getAddress());
        }
        expandableSet.collapse();
    }

    /**
     * Copies the stored ids and code into the edit* fields and every value into its input,
     * including the over-age flag.
     */
    private void fillInterfaceForEditing() {
        editCountry = myPersonalInfo.getCountryId();
        editState = myPersonalInfo.getStateId();
        editCity = myPersonalInfo.getCityId();
        editCountryCode = myPersonalInfo.getCountryCode();

        et_continent.setText(myPersonalInfo.getContinentName());
        etCountry.setText(myPersonalInfo.getCountryName());
        et_state.setText(myPersonalInfo.getStateName());
        et_city.setText(myPersonalInfo.getCityName());
        etFullname.setText(myPersonalInfo.getFullName());
        etAdress.setText(myPersonalInfo.getAddress());
        etPostal.setText(myPersonalInfo.getPostalCode());
        etPhone.setText(myPersonalInfo.getPhone());
        etEmail.setText(myPersonalInfo.getEmail());
        etDateOfBirth.setText(myPersonalInfo.getBirthDate());
        chkIsOver.setChecked(myPersonalInfo.isIamOver());
    }

    /**
     * Blanks every input and unticks the over-age box; field errors are left for removeError to
     * clear.
     */
    private void clearFormInfo() {
        et_continent.setText("");
        etCountry.setText("");
        et_state.setText("");
        et_city.setText("");
        etFullname.setText("");
        etAdress.setText("");
        etPostal.setText("");
        etPhone.setText("");
        etEmail.setText("");
        etDateOfBirth.setText("");
        chkIsOver.setChecked(false);
    }

    /**
     * Requests the children of the given place from the GeoNames childrenJSON endpoint; the
     * place's geonameId is found by looking up its name in the map for its level.
     */
    private void getService(String key, final int type) {
        String route = Routes.GEONAMES + "/childrenJSON?userName=GEONAMES_USERNAME&lang=en&geonameId=";

        long value = 0;
        // The id comes from the map of the level that was picked; the response is then parsed one
        // level down.
        if (type == CONTINENT) value = hmContinents.get(key);
        else if (type == COUNTRY) value = hmCountries.get(key);
        else if (type == STATE) value = hmState.get(key);
        else if (type == CITY) value = hmCity.get(key);

        final ProgressDialog progressDialog = new ProgressDialog();
        if (isAdded() && !progressDialog.isAdded()) {
            // Shown under the tag "Projectile", and only while the fragment is attached to an
            // activity.
            progressDialog.show(getActivity().getSupportFragmentManager(),"Projectile");
        }

        Projectile.start()
                .method(Method.GET)
                .target(route + value)
                .response(new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (progressDialog != null) {
                            try {
                                progressDialog.dismiss();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        // A continent's children fill the country list, a country's children fill
                        // the states, and a state's children fill the cities.
                        if (type == CONTINENT) {
                            parseCountry(response);
                        } else if (type == COUNTRY) {
                            parseState(response);
                        } else if (type == STATE) {
                            parseCities(response);
                        }
                    }

                    @Override
                    public void onError(JSONObject error) {
                        if (progressDialog != null) {
                            try {
                                progressDialog.dismiss();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        // Network failure leaves the previous arrays for the next level untouched
                        // and shows a server-down alert.
                        initSweetAlert(SweetAlertDialog.ERROR_TYPE, getString(R.string.server_down), getString(R.string.sweet_alert_something_error));
                    }
                }).fire();
    }

    /**
     * Like getService but takes the geonameId directly, and opens the selection dialog as soon as
     * the list for the requested level has loaded.
     */
    private void getServiceEdited(long key, final int type) {
        String route = Routes.GEONAMES + "/childrenJSON?userName=GEONAMES_USERNAME&lang=en&geonameId=" + key;

        final ProgressDialog progressDialog = new ProgressDialog();
        if (isAdded() && !progressDialog.isAdded()) {
            progressDialog.show(getActivity().getSupportFragmentManager(),"Projectile");
        }

        Projectile.start()
                .method(Method.GET)
                .target(route)
                .response(new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (progressDialog != null) {
                            try {
                                progressDialog.dismiss();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        // Here the type names the level being loaded, not the level picked:
                        // COUNTRY parses countries, STATE parses states, CITY parses cities.
                        if (type == COUNTRY) {
                            parseCountry(response);

                            builder.setTitle("Make your selection");
                            builder.setItems(countries, new DialogInterface.OnClickListener() {
                                // Picks from these dialogs set the field text and clear the lower
                                // levels, but leave the edited flag unchanged.
                                public void onClick(DialogInterface dialog, int item) {
                                    etCountry.setText(countries[item].toString());
                                    et_state.setText("");
                                    et_city.setText("");
                                }
                            });
                        } else if (type == STATE) {
                            parseState(response);

                            builder.setTitle("Make your selection");
                            builder.setItems(states, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    et_state.setText(states[item].toString());
                                    et_city.setText("");
                                }
                            });
                        } else if (type == CITY) {
                            parseCities(response);

                            builder.setTitle("Make your selection");
                            builder.setItems(cities, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    et_city.setText(cities[item].toString());
                                }
                            });
                        }

                        // Shows the dialog with whatever items were last set on the shared
                        // builder.
                        AlertDialog alert = builder.create();
                        alert.show();
                    }

                    @Override
                    public void onError(JSONObject error) {
                        if (progressDialog != null) {
                            try {
                                progressDialog.dismiss();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        initSweetAlert(SweetAlertDialog.ERROR_TYPE, getString(R.string.server_down), getString(R.string.sweet_alert_something_error));
                    }
                }).fire();
    }

    /**
     * Reads the "geonames" array, filling parallel name and code arrays and adding name-to-id and
     * id-to-code entries for each element.
     */
    private void parseCountry(JSONObject json) {
        try {
            JSONArray jsonArray = json.getJSONArray("geonames");
            int totalCountrys = jsonArray.length();
            countries = new CharSequence[totalCountrys];
            countriesCode = new CharSequence[totalCountrys];
            for (int i = 0; i < totalCountrys; i++) {
                JSONObject json2 = jsonArray.getJSONObject(i);
                String c = json2.getString("name");
                String countryCode = json2.getString("countryCode");
                // The geonameId is read as an int and boxed into the map; savePersonalInfo widens
                // it to long.
                int g = json2.getInt("geonameId");
                countries[i] = c;
                countriesCode[i] = countryCode;
                hmCountries.put(c, g);
                hmCountriesCode.put(g + "", countryCode);
            }
        } catch (JSONException e) {
            // On any malformed element the country list is reset to empty, but map entries added
            // before the failure remain.
            countries = new CharSequence[0];
            initSweetAlert(SweetAlertDialog.ERROR_TYPE, getString(R.string.server_down), getString(R.string.sweet_alert_something_error));
        }
    }

    /**
     * Same shape as parseCountry with no country code; a parse error leaves an empty state list
     * and shows an alert.
     */
    private void parseState(JSONObject json) {
        try {
            JSONArray jsonArray = json.getJSONArray("geonames");
            int totalCountrys = jsonArray.length();
            states = new CharSequence[totalCountrys];
            for (int i = 0; i < totalCountrys; i++) {
                JSONObject json2 = jsonArray.getJSONObject(i);
                String c = json2.getString("name");
                int g = json2.getInt("geonameId");
                states[i] = c;
                hmState.put(c, g);
            }
        } catch (JSONException e) {
            states = new CharSequence[0];
            initSweetAlert(SweetAlertDialog.ERROR_TYPE, getString(R.string.server_down), getString(R.string.sweet_alert_something_error));
        }
    }

    /**
     * Same shape again for cities, filling the array the city dialog shows and the map
     * savePersonalInfo reads from.
     */
    private void parseCities(JSONObject json) {
        try {
            JSONArray jsonArray = json.getJSONArray("geonames");
            int totalCountrys = jsonArray.length();
            cities = new CharSequence[totalCountrys];
            for (int i = 0; i < totalCountrys; i++) {
                JSONObject json2 = jsonArray.getJSONObject(i);
                String c = json2.getString("name");
                int g = json2.getInt("geonameId");
                cities[i] = c;
                hmCity.put(c, g);
            }
        } catch (JSONException e) {
            cities = new CharSequence[0];
            initSweetAlert(SweetAlertDialog.ERROR_TYPE, getString(R.string.server_down), getString(R.string.sweet_alert_something_error));
        }
    }

    /**
     * Clears errors on every input and on tv_21, and also unticks the over-age box.
     */
    private void removeError() {
        et_continent.setError(null);
        etCountry.setError(null);
        et_state.setError(null);
        et_city.setError(null);
        etFullname.setError(null);
        etAdress.setError(null);
        etPostal.setError(null);
        etPhone.setError(null);
        etEmail.setError(null);
        etDateOfBirth.setError(null);
        tv_21.setError(null);
        chkIsOver.setChecked(false);
    }

    /**
     * Public hook for other code to open the form.
     */
    public void openForm() {
        expandableSet.expand();
    }

    /**
     * Splits on "-", keeps the first part as it is, and pads each later part to two digits;
     * "Y-3-7" gives "Y-03-07". A part that is not a number makes Long.parseLong throw.
     */
    public String formatDate(String date) {
        String salida = "";
        StringTokenizer nuevoToken = new StringTokenizer(date, "-");
        NumberFormat formatter = new DecimalFormat("00");
        String temp;
        salida += nuevoToken.nextToken();
        while (nuevoToken.hasMoreElements()) {
            temp = nuevoToken.nextToken();
            salida += "-" + formatter.format(Long.parseLong(temp));
        }
        return salida;
    }

    /**
     * Same age rule as the static isAdult, applied to the text in the birth-date field; empty or
     * unparsable text gives false.
     */
    public boolean isAdult() {

        boolean isAnAdult = false;

        try {
            Date date = new Date();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

            String birth = etDateOfBirth.getText().toString().replaceAll(" ","").trim();
            Date dateBirth = simpleDateFormat.parse(birth);
            dateBirth.setYear(dateBirth.getYear() + AGE_MAJOR);

            int comparationResult = dateBirth.compareTo(date);

            if(comparationResult < 0) {
                isAnAdult = true;
            } else if(comparationResult == 0) {

                isAnAdult = true;
            } else if(comparationResult > 0) {

                isAnAdult = false;
            }


        } catch (ParseException e) {

        }

        return isAnAdult;
    }

    /**
     * Called by ProgressDialog on timeout, maybe off the UI thread, so the alert is posted through
     * runOnUiThread; both layers catch exceptions so a detached fragment does not crash.
     */
    @Override
    public void timeOut() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        initSweetAlert(SweetAlertDialog.ERROR_TYPE, getString(R.string.server_down), getString(R.string.sweet_alert_something_error));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Fetches the server's copy with the stored bearer token; the response listener stores it and
     * dismisses the shared import dialog.
     */
    private void importPersonalInfo() {
        final String token = preferencesManager.getDeprecatedToken();

        final ResponseListener response = new ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                // reloadData stores the record and refreshes the card before the dialog is
                // dismissed.
                reloadData(response);
                if (progressDialogImport != null) {
                    progressDialogImport.setTimeCancelable(false);
                    try {
                        progressDialogImport.dismiss();
                    } catch (Exception ex) {
                        try {
                            ex.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onError(JSONObject error) {
                if (progressDialogImport != null) {
                    progressDialogImport.setTimeCancelable(false);
                    try {
                        progressDialogImport.dismiss();
                    } catch (Exception ex) {
                        try {
                            ex.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };

        // The request is fired before the dialog is shown, and the dialog is shown only if the
        // fragment is attached.
        Projectile.start()
                .method(Method.GET)
                .target(Routes.GET_PERSONAL_INFO)
                .header("Authorization", "Bearer " + token)
                .response(response).fire();

        if (isAdded()) {
            progressDialogImport.show(getActivity().getSupportFragmentManager(), "personal info");
        }
    }

    /**
     * Turns a server response into a stored record; if "service" is not "Personal Information" or
     * parsing fails, the fields stay empty strings.
     */
    private void reloadData(JSONObject jsonObject) {
        String service, name = "", country, state, city, email = "", phoneNumber = "", birthDate = "", addrLine1 = "", zipCode = "";
        try {
            service = jsonObject.getString("service");
            if ("Personal Information".equals(service)) {
                JSONObject data = jsonObject.getJSONObject("data");
                name = data.getString("name");
                country = data.getString("country");
                state = data.getString("state");
                city = data.getString("city");
                addrLine1 = data.getString("addrLine1");
                zipCode = data.getString("zipCode");
                email = data.getString("email");
                phoneNumber = data.getString("phoneNumber");
                birthDate = data.getString("birthDate");

                // Keeps only the part before "T", so an ISO timestamp like "Y-03-07T00:00:00"
                // becomes "Y-03-07", which isAdult can parse.
                birthDate = birthDate.split("T")[0];
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The adult flag is worked out from the birth date here, so an empty date stores false.
        boolean isAnAdult = isAdult(birthDate);

        // Stored under a new random uid, with empty place names and zero ids, since the place
        // fields read from the response are not used.
        PersonalInfo personalInfo = new PersonalInfo(UUID.randomUUID().toString(),"","","","","",0,0,0,0,name, addrLine1, zipCode, phoneNumber,email,birthDate,isAnAdult);
        mSQLHandler.insertOrUpdatePersonalInfo(personalInfo);
        refreshInterface();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int id = v.getId();
        int eventAction = event.getAction();
        // Stops the card's parent from taking the touch as a scroll while the finger is down;
        // releasing the finger gives it back.
        llCard.requestDisallowInterceptTouchEvent(true);
        if (eventAction == MotionEvent.ACTION_DOWN) {
            initialX = event.getRawX();
            initialY = event.getRawY();
            if (id == btnSave.getId()) {
                // Pressed look swaps the save button to a transparent background with green text;
                // release restores the green background and white text.
                btnSave.setBackgroundColor(getResources().getColor(R.color.transparent));
                btnSave.setTextColor(getResources().getColor(R.color.green));
            }
        } else if (eventAction == MotionEvent.ACTION_UP) {

            finalX = event.getRawX();
            finalY = event.getRawY();
            llCard.requestDisallowInterceptTouchEvent(false);

            if (id == btnSave.getId()) {
                btnSave.setBackgroundColor(getResources().getColor(R.color.green));
                btnSave.setTextColor(getResources().getColor(R.color.white));
            }
        }
        // Returns false so the click listener still runs and onClick can compare the coordinates
        // recorded here.
        return false;
    }
}
