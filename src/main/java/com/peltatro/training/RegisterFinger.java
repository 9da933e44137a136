/*
 * Runs a form that collects a student's details, fills most of them from a card read through the
 * host's fingerprint screen, and registers the student by posting a signed token to the server.
 * Every field edit writes into the shared StudentExtraDetails object st and calls updateUI, which
 * enables fields and the confirm button from st. setDefaultValue copies st back into the fields.
 * The host, held as tListener, opens the card reader and partner list, shows progress and
 * messages, and supplies the permit and server URL. On confirm, st becomes claims of an
 * RS256-signed token that RegisterStudent posts in the background; a success reply resets st and
 * thumb.
 */
package com.peltatro.training;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.io.Decoders;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFinger extends Fragment {


    /**
     * Set in onAttach only when the context implements TrainingAPI; onCreateView calls it at once
     * (getPermit for the hint), so the fragment must be attached to such an activity before its
     * view is built.
     */
    TrainingAPI tListener;
    Button read_card,select_partner,clear_partner,confirm;

    /**
     * Single source of form state: text watchers, the card callback and the partner callback write
     * it, confirm reads it, and a successful registration replaces it with a fresh object.
     */
    StudentExtraDetails st = new StudentExtraDetails();

    /**
     * Assigned from each card read and replaced after a successful registration.
     */
    ThumbprintVerification thumb = new ThumbprintVerification();

    EditText nokp,nama,address1,address2,address3,postcode,nohp,race,category,gender,bod,city,state,rakan,officeno;

    public RegisterFinger() {
        // Required empty public constructor

    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context){
        // The instanceof check avoids a ClassCastException; for any other context tListener stays
        // as it was.
        if(context instanceof TrainingAPI) tListener=(TrainingAPI) context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View v =inflater.inflate(R.layout.fragment_register_finger, container, false);

        read_card=(Button) v.findViewById(R.id.read_card);
        nokp = (EditText) v.findViewById(R.id.nokp);
        nama = (EditText) v.findViewById(R.id.nama);
        clear_partner = (Button) v.findViewById(R.id.clear_rakan);
        clear_partner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing assigns a fresh Partner rather than null; updateUI shows the clear
                // button again only if that Partner has a code, and setDefaultValue writes its
                // code into the rakan field.
                st.partner = new Partner();
                updateUI();
                setDefaultValue();
            }
        });
        address1 = (EditText) v.findViewById(R.id.address1);
        address2 = (EditText) v.findViewById(R.id.address2);
        address3 = (EditText) v.findViewById(R.id.address3);
        postcode = (EditText) v.findViewById(R.id.poskod);
        rakan = (EditText) v.findViewById(R.id.rakan);
        select_partner = (Button) v.findViewById(R.id.select_partner);
        select_partner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host opens the partner list; the callback stores the pick, pops the list so
                // this form returns, then refreshes button states and field text.
                tListener.openPartnerList(new PartnerClick() {
                    @Override
                    public void partnerSelected(Partner p) {
                        st.partner = p;
                        tListener.popFragment();
                        updateUI();
                        setDefaultValue();

                    }
                });
            }
        });
        bod = (EditText) v.findViewById(R.id.bod);
        state = (EditText) v.findViewById(R.id.state);

        city = (EditText) v.findViewById(R.id.city);
        confirm = (Button) v.findViewById(R.id.confirm);
        officeno = (EditText) v.findViewById(R.id.officeno);
        race = (EditText) v.findViewById(R.id.race);
        category = (EditText) v.findViewById(R.id.category);
        nohp = (EditText) v.findViewById(R.id.nohp);
        gender = (EditText) v.findViewById(R.id.gender);



        // The token sends PERMIT on its own and CALON as null when no partner code is set, which
        // is what this hint describes to the user.
        rakan.setHint("Tinggal kosong untuk set kepada "+tListener.getPermit());


        address1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text is stored as null, so a cleared field matches one never filled;
                // updateUI runs on each edit so confirm's enabled state follows every keystroke.
                st.address1 = s.toString().isEmpty()?null:s.toString();
                updateUI();
            }
        });

        address2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                st.address2 = s.toString().isEmpty()?null:s.toString();
                updateUI();
            }
        });


        address3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                st.address3 = s.toString().isEmpty()?null:s.toString();
                updateUI();
            }
        });

        nama.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                st.name = s.toString().isEmpty()?null:s.toString();
                updateUI();
            }
        });

        // Phone and office number are not toggled by updateUI, so these two fields stay editable
        // whether or not a card has been read.
        nohp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                st.phone = s.toString().isEmpty()?null:s.toString();
                updateUI();
            }
        });

        state.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                st.state = s.toString().isEmpty()?null:s.toString();
                updateUI();
            }
        });

        postcode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                st.postcode = s.toString().isEmpty()?null:s.toString();
                updateUI();
            }
        });

        officeno.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                st.officeno = s.toString().isEmpty()?null:s.toString();
                updateUI();
            }
        });

        city.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                st.city = s.toString().isEmpty()?null:s.toString();
                updateUI();
            }
        });
        // Inside the anonymous listener, this refers to the listener, so the fragment is captured
        // here to pass to the fingerprint screen.
        final RegisterFinger rf = this;

        read_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FingerPrintConfig fp = new FingerPrintConfig();
                // The fingerprint screen is opened without search and read-only, so it only reads
                // the card.
                fp.showsearch=false;

                fp.readonly=true;


                tListener.openFingerPrintWithDefault(fp, new CallbackAPI() {
                    @Override
                    public void fingerPrintFinish(ThumbprintVerification tp) {
                        // editable is set before the refresh below, so the address, city, state,
                        // postcode, name and partner controls become enabled after a card read.
                        st.editable=true;
                        tListener.popFragment();

                        thumb=tp;

                        // Only card-derived fields are overwritten; phone, office number and
                        // partner keep what the user already set.
                        st.address1=tp.address1;
                        st.address2=tp.address2;
                        st.address3=tp.address3;
                        st.name=tp.name;
                        st.icno=tp.icno;
                        st.bod=tp.bod;
                        st.postcode=tp.postcode;
                        st.state=tp.state;
                        st.city=tp.city;
                        st.category=tp.category;
                        st.race=tp.race;
                        st.gender=tp.gender;

                        // setDefaultValue runs first because its setText calls fire the watchers,
                        // which write the same values back into st; updateUI then reflects the
                        // final state.
                        setDefaultValue();
                        updateUI();

                    }
                },rf);
            }
        });
        // Sets the initial enabled state before any input arrives.
        updateUI();



        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The key is a Base64 PKCS#8 RSA private key from a string resource; if parsing
                // throws, privKey stays null when the token is built.
                String privatedsaved = getString(R.string.register_secret);
                byte[] privatebyte = Decoders.BASE64.decode(privatedsaved);
                PrivateKey privKey = null;
                PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(privatebyte);
                KeyFactory kf = null;
                try {
                    kf = KeyFactory.getInstance("RSA");
                    privKey = kf.generatePrivate(privateKeySpec);


                } catch (Exception e) {
                }

                // Progress is closed either by the catch below, when nothing is sent, or by
                // RegisterStudent's UI runnable after the reply.
                tListener.openProgress(true);
                tListener.setProgressMessage("Registering student to the server");

                try {


                    // The token's expiry is 60 seconds after its issue time, so it is valid for
                    // one minute.
                    Date issued = Utility.addSecondsToTimeNow(0);
                    Date expired = Utility.addSecondsToTimeNow(60);
                    String packagename = getContext().getPackageName();
                    // Claim mapping below: JANTINA is 1 for "L" and 2 for anything else; BANGSA
                    // compares lowercase race, melayu 1, cina 2, india 3, else 4; JENISKP is 1
                    // when category starts with warganegara, 0 when it contains penduduk or
                    // pemastautin together with tetap, else null. Example: "Pemastautin Tetap"
                    // lowercases to contain both pemastautin and tetap, so 0. The (Integer) cast
                    // makes that ternary's type Integer, so the null branch needs no unboxing.
                    String dob = Utility.convertMyKadDateToStringDate(st.bod);


                    //create the skeleton
                    JwtBuilder builder = Jwts.builder()
                            .claim("NAMA", st.name)
                            .claim("NOKP",st.icno)
                            .claim("ALAMAT1",st.address1)
                            .claim("ALAMAT2",st.address2)
                            .claim("ALAMAT3",st.address3)
                            .claim("BANDAR",st.city)
                            .claim("POSKOD",st.postcode)
                            .claim("CALON",(st.partner!=null&&st.partner.code!=null)?(st.partner.code):null)
                            .claim("PERMIT",tListener.getPermit())
                            .claim("NEGERI",st.state)
                            .claim("JANTINA",(st.gender.equals("L")?1:2))
                            .claim("JENIS",st.category)
                            .claim("BANGSA",(st.race.toLowerCase().equals("melayu")?1:st.race.toLowerCase().equals("cina")?2:st.race.toLowerCase().equals("india")?3:4))
                            .claim("JENISKP",(st.category.toLowerCase().startsWith("warganegara")?(Integer)1:(st.category.toLowerCase().contains("penduduk")||st.category.toLowerCase().contains("pemastautin"))&&st.category.toLowerCase().contains("tetap")?0:null))
                            .claim("TARIKHLAHIR",dob)
                            .claim("HP",st.phone)
                            .claim("PEJABAT",st.officeno)
                            .setIssuedAt(issued)
                            .setIssuer(packagename)
                            .setExpiration(expired)
                            .signWith(privKey, SignatureAlgorithm.RS256);


                    // compact signs the claims and yields the dot-separated header, payload and
                    // signature string.
                    String jws = builder.compact();


                    //post to server
                    RegisterStudent rt = new RegisterStudent();
                    // The token reaches the task through this field before execute starts it.
                    rt.encryptedpayload=jws;

                    // execute runs doInBackground off the UI thread with this URL as path[0].
                    rt.execute(tListener.getServerUrl()+"/student/register");



                } catch (Exception e) {
                    // Nothing was sent, so the progress closes here with the reason.
                    tListener.openProgress(false);
                    // Any exception raised while reading fields or building the token ends up here
                    // as its text.
                    tListener.showMessage(e.toString());
                }

            }
        });

        return v;
    }

    /**
     * editable gates the address, city, state, postcode, name and partner-selection controls;
     * confirm follows st.checkValidity(); the clear button shows only when a partner with a code
     * is set.
     */
    private void updateUI() {

        address1.setEnabled(st.editable);
        address2.setEnabled(st.editable);
        address3.setEnabled(st.editable);
        city.setEnabled(st.editable);
        state.setEnabled(st.editable);
        postcode.setEnabled(st.editable);
        nama.setEnabled(st.editable);
        select_partner.setEnabled(st.editable);
        confirm.setEnabled(st.checkValidity());

        clear_partner.setVisibility(st.partner!=null&&st.partner.code!=null?View.VISIBLE:View.GONE);

    }

    /**
     * Each setText on a watched field fires its watcher, which stores the text back into st (empty
     * as null) and calls updateUI, so this runs several refreshes. Gender "L" shows LELAKI, any
     * other non-null value PEREMPUAN, and null leaves the field empty.
     */
    private void setDefaultValue() {
        address1.setText(st.address1);
        address2.setText(st.address2);
        address3.setText(st.address3);
        nama.setText(st.name);
        nokp.setText(st.icno);
        postcode.setText(st.postcode);
        state.setText(st.state);
        officeno.setText(st.officeno);
        nohp.setText(st.phone);
        city.setText(st.city);
        race.setText(st.race);
        category.setText(st.category);
        rakan.setText(st.partner!=null?st.partner.code:null);
        bod.setText(st.bod);
        gender.setText(st.gender!=null?(st.gender.equals("L")?"LELAKI":"PEREMPUAN"):null);

    }

    private interface SetValue {
        public void setValue(String text);
    }

    /**
     * Posts {"payload": token} as JSON to the given URL, reads the whole reply, and treats a reply
     * with "success" as registered and one with "error" as a failure whose text is shown.
     */
    class RegisterStudent extends AsyncTask<String, String, String> {

        double lng,lat;
        String encryptedpayload;
        @Override
        protected String doInBackground(String... path) {


            //get the response and check the success status

            boolean isvalid=false;

            try {
                // path[0] is the first argument given to execute.
                URL url = new URL(path[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);


                JSONObject holdjson = new JSONObject();
                try {

                    holdjson.put("payload",encryptedpayload);

                } catch (JSONException err) {

                }

                OutputStream os = urlConnection.getOutputStream();
                // The body is sent as UTF-8 JSON to match the Content-Type header set above.
                os.write(holdjson.toString().getBytes("UTF-8"));
                urlConnection.connect();
                os.close();

                // For an HTTP error status getInputStream throws an IOException, which the catch
                // below logs, leaving isvalid false.
                InputStream in = urlConnection.getInputStream();
                InputStreamReader isw = new InputStreamReader(in, "UTF-8");

                BufferedReader r = new BufferedReader(isw);
                StringBuilder total = new StringBuilder();
                String line;
                // readLine drops line breaks, so the lines are joined directly; JSON parsing does
                // not need them.
                while ((line = r.readLine()) != null) {
                    total.append(line);
                }

                Log.d("DIIMS",total.toString());

                JSONObject json=null;

                try {
                    // A reply that is not JSON leaves json null, which counts as failure without a
                    // message.
                    json = new JSONObject(total.toString());
                } catch (JSONException err) {

                }

                if(json!=null) {
                    // error is checked before success, so a reply holding both keys counts as a
                    // failure.
                    if(json.has("error")) {
                        isvalid=false;
                        try {
                            final String iserror=json.getString("error");
                            // doInBackground is off the UI thread, so the message is posted to the
                            // activity's UI thread, and skipped when the fragment has no activity.
                            if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tListener.showMessage(iserror);
                                }
                            });
                        } catch (Exception err) {
                        }
                    } else if (json.has("success")) {
                        isvalid=true;
                    }
                }

            } catch (MalformedURLException error) {
                Log.d("DIIMS", String.valueOf(error.getMessage()));
            } catch (IOException err) {
                Log.d("DIIMS", String.valueOf(err.getMessage()));
            }

            // Copied into a final local so the runnable below can read it.
            final boolean finalvalid =isvalid;
            // Posted to the UI thread because it touches views and host dialogs; it runs only
            // while the fragment still has an activity.
            if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tListener.openProgress(false);

                    if(finalvalid) {
                        tListener.showMessage("Successfully registered student");
                        // On success, fresh objects clear the form through the updateUI and
                        // setDefaultValue calls below; on failure those calls rerun with the kept
                        // values.
                        st= new StudentExtraDetails();
                        thumb= new ThumbprintVerification();
                    }
                    updateUI();
                    setDefaultValue();
                }
            });


            // All UI work is already posted above, so the result carries nothing.
            return null;
        }

    }

}
