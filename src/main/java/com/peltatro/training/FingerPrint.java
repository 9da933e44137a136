/*
 * Checks a person's identity for a training app in four ways: it looks up a stored thumbprint
 * template on the server by IC number, reads identity data and two thumb templates from a MyKad
 * card over a USB smartcard reader, verifies a live finger on a USB fingerprint sensor, and
 * enrolls a new template when registering. Data is gathered in the shared ThumbprintVerification
 * tp. The verification, enrollment, bypass and read-only card paths hand a ThumbprintVerification
 * to the CallbackAPI set through setCallback. The host TrainingAPI, taken from the attaching
 * context, supplies the server URL, progress dialog, messages and student list. Network work runs
 * in an AsyncTask and USB work in a CustomWorkerThread; each posts its UI changes back with
 * runOnUiThread. FingerPrintConfig flags decide which buttons show and which branch each path
 * takes, and updateUI applies them again after each step.
 */
package com.peltatro.training;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.allafen.ktmykaddroid.CCID_Driver;
import com.allafen.ktmykaddroid.Device;
import com.allafen.ktmykaddroid.EnrollFingerContainer;
import com.allafen.ktmykaddroid.Extractor;
import com.allafen.ktmykaddroid.Fingerprint;
import com.allafen.ktmykaddroid.GenericUSB_Transmission;
import com.allafen.ktmykaddroid.JpnContainer;
import com.allafen.ktmykaddroid.LicenseEngine;
import com.allafen.ktmykaddroid.Morpho_Driver;
import com.allafen.ktmykaddroid.MyKad;
import com.allafen.ktmykaddroid.RequestContainer;
import com.allafen.ktmykaddroid.Smartcard;
import com.allafen.ktmykaddroid.UsbDeviceContainer;
import com.allafen.ktmykaddroid.VerifyResultsContainer;
import com.allafen.ktmykaddroid.enums.DEVICE_FILTER;
import com.allafen.ktmykaddroid.enums.MORPHO_TEMPLATE_FORMAT;
import com.allafen.ktmykaddroid.enums.REQUEST_TYPE;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FingerPrint extends Fragment{

    /**
     * Replaced with a new thread by every card read, enrollment or verification.
     */
    CustomWorkerThread cworkerthread = null;
    /**
     * Replaced on every card read, enrollment or verification. If the constructor throws, the
     * field keeps its previous value, which may be null; the worker task's own catch then reports
     * the failure when it uses the object.
     */
    GenericUSB_Transmission genericUSBObj = null;

    /**
     * Set in onAttach only when the host context implements TrainingAPI. Only init checks it for
     * null; every other use assumes it is set.
     */
    TrainingAPI tListener;
    /**
     * Receives the finished ThumbprintVerification. It must be set before a card read in readonly
     * mode, an enrollment or a bypassed lookup can finish, because those paths call it without a
     * null check.
     */
    CallbackAPI cp;

    /**
     * Public so the host can set the mode flags and the expected IC number before the view is
     * created; onCreateView and updateUI read it.
     */
    public FingerPrintConfig config = new FingerPrintConfig();

    Button read_card;
    Button read_thumb;
    Button user_search;

    /**
     * Shared by the server lookup, the card read and checkFingerPrint: the first two store icno
     * and the two thumb templates here, and the third verifies against them and reports through
     * this same object.
     */
    ThumbprintVerification tp = new ThumbprintVerification();

    /**
     * Colored green or red by init to show whether the license engine accepted the device.
     */
    TextView valid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_finger_print, container, false);

        valid = (TextView)v.findViewById(R.id.licensevalid);

        read_card = (Button)v.findViewById(R.id.read_card);
        read_thumb = (Button)v.findViewById(R.id.read_thumb);

        read_card.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                readCard();
            }
        });

        read_thumb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkFingerPrint();
            }
        });

        user_search = (Button)v.findViewById(R.id.list_search);

        // When an expected IC number is preset outside register mode, its stored thumbprint is
        // fetched at once, so the user can verify without reading a card first.
        if (config != null && config.icno != null && !config.isregister) {

            Log.d("In here thumb", "");

            Person person = new Person();
            person.icno = config.icno;
            searchThumbPrint(person);
        }

        // Captured so the click listener below can pass this fragment, not the anonymous listener,
        // to openStudentList.
        final FingerPrint print = this;

        user_search.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Picking a person closes the list fragment and starts the thumbprint lookup for
                // that person. The mode argument is 1 for trainers and 0 otherwise.
                tListener.openStudentList(new StudentClick() {
                    @Override
                    public void open(Person st) {
                        tListener.popFragment();
                        searchThumbPrint(st);
                    }
                }, config.istrainer ? 1 : 0, print);
            }
        });

        // Must run after the license indicator view has been found above, because its finally
        // block colors that view.
        init();

        updateUI();

        return v;
    }

    /**
     * Opens the progress dialog; GetStudentThumb closes it again or hands it on to enrollment. The
     * request path is the server URL plus "/thumb/" plus the IC number, for example serverUrl +
     * "/thumb/123" for icno "123".
     */
    private void searchThumbPrint(Person search) {

        tListener.openProgress(true);
        tListener.setProgressMessage("Checking for thumbprint");

        FingerPrint.GetStudentThumb ft = new FingerPrint.GetStudentThumb();
        ft.identification = search;
        ft.execute(tListener.getServerUrl() + "/thumb/" + search.icno
        );
    }

    /** Fetches the stored thumbprint of a person from the server by IC number
     * in the background.
     */
    class GetStudentThumb extends AsyncTask<String, String, String> {

        /**
         * The person searched for. In register mode it is passed to takeFingerPrint so the new
         * template is stored under this person's IC number and name.
         */
        public Person identification = null;

        @Override
        protected String doInBackground(String... path) {

            // Set when the reply's JARI value is "0"; in that case the sensor check is skipped and
            // the result is reported as valid.
            boolean bypass = false;
            // What went wrong with the lookup, shown to the user once the progress closes.
            String failure = null;

            try {
                URL url = new URL(path[0]);

                Log.d("Path", path[0]);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-Type","application/json");
                connection.setUseCaches(false);

                connection.connect();

                // For an HTTP error status this call throws an IOException, so such replies reach
                // the IOException handler below and are shown as the failure.
                InputStream inputStream = connection.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder stringBuilder = new StringBuilder();
                String line;

                // readLine drops line breaks, so a multi-line JSON body is joined into one string
                // before parsing.
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                Log.d("DIIMS", stringBuilder.toString());

                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(stringBuilder.toString());
                } catch (JSONException ex) {
                    failure = ex.toString();
                }

                if (jsonObject != null) {
                    try {
                        // In register mode, a NOKP key means a template already exists and only a
                        // message is shown. An error key means none exists, and enrollment starts
                        // with the progress dialog still open.
                        if (FingerPrint.this.config.isregister) {
                            if (jsonObject.has("NOKP")) {
                                jsonObject.getString("NOKP");
                                FingerPrint.this.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        tListener.openProgress(false);
                                        tListener.showMessage("Cap jari pelajar sudah wujud di dalam institut");
                                    }
                                });
                            } else if (jsonObject.has("error")) {
                                FingerPrint.this.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        tListener.openProgress(true);
                                        tListener.setProgressMessage("Cap jari pelajar tidak wujud di dalam institut. Sila daftar jari");
                                        // Runs on the UI thread; takeFingerPrint starts its own
                                        // worker thread for the sensor work.
                                        takeFingerPrint(identification);
                                    }
                                });
                            }
                        } else {
                            // Outside register mode, an error reply is shown as is. A NOKP reply
                            // loads the stored template into tp.
                            if (jsonObject.has("error")) {
                                final String strerror = jsonObject.getString("error");
                                FingerPrint.this.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        tListener.showMessage(strerror);
                                        updateUI();
                                    }
                                });
                            } else if (jsonObject.has("NOKP")) {
                                String nokp = jsonObject.getString("NOKP");
                                // With an expected IC number set, the reply is used only if its
                                // NOKP matches ignoring case. A different person's record leaves
                                // tp unchanged and shows a message.
                                if (FingerPrint.this.config.icno != null) {
                                    if (FingerPrint.this.config.icno.equalsIgnoreCase(nokp)) {
                                        // Both thumb slots receive the same DATA template. Either
                                        // verification mode therefore compares the live finger
                                        // against this one template.
                                        tp.thumb1 = hexStringToByteArray(jsonObject.getString("DATA"));
                                        tp.thumb2 = hexStringToByteArray(jsonObject.getString("DATA"));
                                        tp.icno = nokp;
                                        if (jsonObject.has("JARI")) {
                                            String jari = jsonObject.getString("JARI");
                                            if (jari.equals("0")) {
                                                bypass = true;
                                            }
                                        }
                                    } else {
                                        FingerPrint.this.getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                tListener.showMessage("Wrng student");
                                                updateUI();
                                            }
                                        });
                                    }
                                } else {
                                    // With no expected IC number, whatever record the server
                                    // returns is accepted.
                                    tp.thumb1 = hexStringToByteArray(jsonObject.getString("DATA"));
                                    tp.thumb2 = hexStringToByteArray(jsonObject.getString("DATA"));
                                    tp.icno = nokp;
                                    if (jsonObject.has("JARI")) {
                                        String jari = jsonObject.getString("JARI");
                                        if (jari.equals("0")) {
                                            bypass = true;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (JSONException | RuntimeException ex) {
                        // A reply without DATA, or DATA that is not hex, leaves tp as it was.
                        failure = ex.toString();
                    }
                }

            } catch (MalformedURLException e) {
                Log.d("DIIMS", String.valueOf(e.getMessage()));
            } catch (IOException e) {
                Log.d("DIIMS", String.valueOf(e.getMessage()));
                failure = e.toString();
            }

            final String error = failure;
            // Outside register mode this is the single place that closes the progress and either
            // finishes through the bypass or refreshes the buttons; read_thumb becomes enabled
            // once icno and both thumbs are filled. In register mode the branches above already
            // closed the progress or handed it to enrollment, so only a failure is reported here.
            if (!FingerPrint.this.config.isregister) {
                final boolean bypassCheck = bypass;
                FingerPrint.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tListener.openProgress(false);
                        if (error != null) {
                            tListener.showMessage(error);
                        }
                        // The bypass reports success without touching the sensor; tp still holds
                        // the template loaded above.
                        if (bypassCheck) {
                            tp.valid = true;
                            cp.fingerPrintFinish(tp);
                        } else {
                            updateUI();
                        }
                    }
                });
            } else if (error != null) {
                FingerPrint.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tListener.openProgress(false);
                        tListener.showMessage(error);
                    }
                });
            }

            return null;
        }
    }

    /**
     * Parses space-separated hex pairs, using only the first two characters of each token.
     * Example: "0A FF" gives 0x0 and 0xA combined as 10, then 0xF and 0xF combined as 255, which
     * the byte cast stores as -1. A one-character token or an empty string makes substring throw,
     * which the caller catches as a RuntimeException.
     */
    private byte[] hexStringToByteArray(String s) {
        Log.d("array length", "" + s.length());
        String[] t = s.split(" ");
        // The first split only sizes the array; the loop splits again and fills it in order, so
        // both splits give the same token count.
        byte[] b = new byte[t.length];
        int count = 0;
        for (String str : s.split(" ")) {
            byte firstNibble = Byte.parseByte(str.substring(0, 1), 16); // [x,y)
            byte secondNibble = Byte.parseByte(str.substring(1, 2), 16);
            byte finalByte = (byte) ((firstNibble << 4) | secondNibble);
            b[count++] = finalByte;
        }
        return b;
    }

    @Override
    public void onAttach(Context context) {
        // If the host does not implement TrainingAPI, tListener stays null.
        if (context instanceof TrainingAPI) {
            tListener = (TrainingAPI) context;
        }
        super.onAttach(context);
    }

    /**
     * Initializes the license engine for this device and shows the outcome on the indicator view.
     * Any exception is only logged, and licenseActivated then keeps its earlier value, which
     * starts as false.
     */
    private void init() {

        if (tListener != null) {
            tListener.openProgress(true);
        }

        try {
            // Called for its effect only; the returned ID is not used.
            LicenseEngine.getDeviceID(getActivity());

            String publickey = "YOUR_COMPANY_KEY";
            String sn = "YOUR_SERIAL_NUMBER";
            String licensekey = "";

            licenseActivated = LicenseEngine.init(getActivity(),sn.trim(), publickey, licensekey);

        } catch (Exception ex) {
            Log.d("error", ex.toString());
        } finally {
            // Runs whether or not init threw, so the indicator and the progress dialog are always
            // updated.
            valid.setBackgroundResource(licenseActivated ? R.color.colorGreen : R.color.colorRed);
            if (tListener != null) {
                tListener.openProgress(false);
            }
        }
    }

    /**
     * Sets the receiver of finished results; see the cp field for when it must be set.
     */
    public void setCallback(CallbackAPI cp) {
        this.cp = cp;
    }

    /** Reads the MyKad card over a USB smartcard reader
     *
     */
    private void readCard() {

        // The progress opened here is closed by the worker's finally block on every exit,
        // including the early returns, because a return inside try still runs finally.
        this.tListener.openProgress(true);
        this.tListener.setProgressMessage("Reading Card");

        cworkerthread = new CustomWorkerThread("read_card");

        try {
            genericUSBObj = new GenericUSB_Transmission(getContext());
        } catch (Exception ex) {
            Log.d("Error", ex.toString());
        }

        Runnable task = new Runnable() {
            public void run() {

                boolean readsuccessful = false;

                try {
                    // At least one smartcard reader must be connected; otherwise the thrown
                    // exception is shown through the catch below.
                    List<UsbDeviceContainer> alUsbReaders = genericUSBObj.enumReaders(DEVICE_FILTER.SMARTCARD);
                    if (alUsbReaders.size() <= 0) {
                        throw new Exception("Failed. No Connected Readers.");
                    }

                    showMessage("Success>> total devices>>" + alUsbReaders.size());
                    // Permission is requested and then its status is read. If it is not granted,
                    // the task returns and the finally block closes the progress.
                    genericUSBObj.askForPermission();
                    Boolean permit = genericUSBObj.checkPermissionStatus();

                    if(permit == false) {
                        showMessage("Permission Denied!");
                        return;
                    }

                    boolean success = genericUSBObj.openDevice(DEVICE_FILTER.SMARTCARD);
                    if (success == false) {
                        showMessage("Failed to read");
                        return;
                    }

                    // The CCID driver talks to the smartcard reader; the card is connected before
                    // the MyKad object is built on it.
                    Device myKadDevice = new Device(new CCID_Driver(), genericUSBObj); //initialize MyKad Object
                    Smartcard mySmartcard = new Smartcard(myKadDevice); //initialize SmartCard Object
                    mySmartcard.cardConnect();

                    MyKad myKad = new MyKad(mySmartcard);

                    // The JPN application is selected before readJPN reads the records requested
                    // below.
                    myKad.selectJPN();

                    // Requests the demographic, photo, fingerprint and address records in one
                    // readJPN call; readJPN returns the filled list, and Extractor turns it into a
                    // single JpnContainer.
                    List<RequestContainer> request = new ArrayList<RequestContainer>();
                    RequestContainer requestObj = new RequestContainer();
                    requestObj.type = REQUEST_TYPE.DEMOGRAPHIC;
                    request.add(requestObj);

                    requestObj = new RequestContainer();
                    requestObj.type = REQUEST_TYPE.PHOTO;
                    request.add(requestObj);

                    requestObj = new RequestContainer();
                    requestObj.type = REQUEST_TYPE.FINGERRPRINT;
                    request.add(requestObj);

                    requestObj = new RequestContainer();
                    requestObj.type = REQUEST_TYPE.ADDRESS;
                    request.add(requestObj);

                    request = myKad.readJPN(request);
                    JpnContainer jpnObj = Extractor.extractJpnData(request);

                    // With an expected IC number, the card is accepted only if its number matches
                    // after trimming and ignoring case; "123 " on the card matches "123" in
                    // config. A different card leaves tp and readsuccessful unchanged.
                    if (FingerPrint.this.config.icno != null) {
                        if (FingerPrint.this.config.icno.trim().equalsIgnoreCase(jpnObj.idNumber.trim())) {
                            tp.icno = jpnObj.idNumber.trim();
                            tp.name = Utility.removeWhitespace(jpnObj.name);
                            tp.address1 = Utility.removeWhitespace(jpnObj.address1);
                            tp.address2 = Utility.removeWhitespace(jpnObj.address2);
                            tp.address3 = Utility.removeWhitespace(jpnObj.address3);
                            tp.postcode = Utility.removeWhitespace(jpnObj.postCode);
                            tp.city = Utility.removeWhitespace(jpnObj.city);
                            tp.state = Utility.removeWhitespace(jpnObj.state);
                            tp.bod = jpnObj.birthDate;
                            tp.thumb1 = jpnObj.thumb1;
                            tp.thumb2 = jpnObj.thumb2;
                            // Throws if the card type is null; the catch below then reports the
                            // read as failed.
                            tp.icType = jpnObj.cardType.toString();
                            tp.category = Utility.removeWhitespace(jpnObj.citizenship);
                            tp.gender = jpnObj.gender;
                            tp.race = Utility.removeWhitespace(jpnObj.race);

                            readsuccessful = true;
                        }
                    } else {
                        tp.icno = jpnObj.idNumber.trim();
                        tp.name = Utility.removeWhitespace(jpnObj.name);
                        tp.address1 = Utility.removeWhitespace(jpnObj.address1);
                        tp.address2 = Utility.removeWhitespace(jpnObj.address2);
                        tp.address3 = Utility.removeWhitespace(jpnObj.address3);
                        tp.postcode = Utility.removeWhitespace(jpnObj.postCode);
                        tp.city = Utility.removeWhitespace(jpnObj.city);
                        tp.state = Utility.removeWhitespace(jpnObj.state);
                        tp.bod = jpnObj.birthDate;
                        tp.thumb1 = jpnObj.thumb1;
                        tp.thumb2 = jpnObj.thumb2;
                        tp.icType = jpnObj.cardType.toString();
                        tp.gender = jpnObj.gender;
                        tp.race = Utility.removeWhitespace(jpnObj.race);
                        tp.category = Utility.removeWhitespace(jpnObj.citizenship);

                        readsuccessful = true;
                    }


                } catch (Exception ex) {
                    showMessage("In Kad Read" + ex.toString());
                } finally {

                    // Copied into a final local so the UI runnable can read it.
                    final boolean resultForUi = readsuccessful;

                    FingerPrint.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tListener.openProgress(false);
                            // In readonly mode a successful read is the final result and goes
                            // straight to the callback. Otherwise updateUI enables read_thumb once
                            // the card's thumbs are in tp.
                            if (config != null && config.readonly && resultForUi) {
                                cp.fingerPrintFinish(tp);
                            }
                            updateUI();
                        }
                    });

                }
            }
        };
        // The task is posted only after the thread is started and its handler prepared.
        cworkerthread.start();
        cworkerthread.prepareHandler();
        cworkerthread.postTask(task);
        cworkerthread.setPriority(Thread.MIN_PRIORITY);

    }

    /**
     * Enrolls a new template for a person with no stored thumbprint, then asks for a second
     * placement and verifies it against the fresh template. The template is reported only if that
     * check matches. It is called from the UI thread by GetStudentThumb while the progress dialog
     * is open.
     */
    private void takeFingerPrint(final Person identification) {

        cworkerthread = new CustomWorkerThread("verify_finger");

        try {
            genericUSBObj = new GenericUSB_Transmission(getContext());
        } catch (Exception ex) {

        }

        Runnable task = new Runnable() {
            public void run() {

                String hexstring = null;
                byte[] finalbyte = null;

                try {
                    // The sensor is found with the fingerprint-or-capture filter, unlike the
                    // smartcard filter used for card reads.
                    List<UsbDeviceContainer> alUsbReaders = genericUSBObj.enumReaders(DEVICE_FILTER.FINGERPRINT_OR_CAPTURE_DEVICE);
                    if (alUsbReaders.size() <= 0) {
                        throw new Exception("Failed. No Connected Readers.");
                    }

                    showMessage("Success>> total devices>>" + alUsbReaders.size());
                    genericUSBObj.askForPermission();
                    Boolean permit = genericUSBObj.checkPermissionStatus();

                    if(permit == false) {
                        showMessage("Permission Denied!");
                        return;
                    }

                    boolean success = genericUSBObj.openDevice(DEVICE_FILTER.FINGERPRINT_OR_CAPTURE_DEVICE);
                    if (success == false) {
                        showMessage("Failed to read");
                        return;
                    }

                    Device fpDevice = new Device(new Morpho_Driver(), genericUSBObj);
                    Fingerprint fpObj = new Fingerprint(fpDevice);

                    // The template is enrolled in PKMAT format, the same format later passed to
                    // verifyFingerprintWithScore.
                    EnrollFingerContainer enrollRslts = fpObj.enrollFingerprint(MORPHO_TEMPLATE_FORMAT.PKMAT);

                    FingerPrint.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tListener.setProgressMessage("Sila sahkan cap jari yang dimasukkan sekali lagi");
                        }
                    });

                    // The fresh template is checked against a second placement of the finger
                    // before it is kept.
                    List<byte[]> firstcheck = new ArrayList<>();
                    firstcheck.add(enrollRslts.template);
                    VerifyResultsContainer check1 = fpObj.verifyFingerprintWithScore(firstcheck);
                    boolean valid = check1.status.toString() == "MATCHED";

                    if (valid) {
                        // The hex string is used only to mark success for the UI runnable; the raw
                        // bytes are what get reported.
                        hexstring = Utility.bytesToHex(enrollRslts.template);
                        finalbyte = enrollRslts.template;
                    }

                } catch (Exception ex) {
                    showMessage("In Thumbprint Read" + ex.toString());
                } finally {

                    final String hexstringAfterEnroll = hexstring;
                    final byte[] finalbyteAfterEnroll = finalbyte;

                    FingerPrint.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tListener.setProgressMessage("Verifying ended...");
                            // Closes the progress that GetStudentThumb kept open for enrollment,
                            // whatever the outcome.
                            tListener.openProgress(false);

                            if (hexstringAfterEnroll != null) {
                                tListener.openProgress(false);

                                // A new local object shadows the tp field, so the enrollment
                                // result does not change the data kept for later verification.
                                ThumbprintVerification tp = new ThumbprintVerification();
                                tp.passedthumb = finalbyteAfterEnroll;
                                tp.thumb1 = finalbyteAfterEnroll;
                                tp.icno = identification.icno;
                                tp.name = identification.name;
                                tp.valid = true;
                                // The finger number is 6 here, the same value checkFingerPrint
                                // records when thumb1 passes.
                                tp.finger = 6;

                                cp.fingerPrintFinish(tp);

                            } else {
                                tListener.showMessage("Cap jari gagal disahkan. Sila cuba sekali lagi");
                            }
                        }
                    });

                }
            }
        };
        cworkerthread.start();
        cworkerthread.prepareHandler();
        cworkerthread.postTask(task);
    }

    /**
     * Verifies a live finger against tp.thumb1 and tp.thumb2, which must already be filled by a
     * card read or a server lookup; updateUI enables read_thumb only then. The result is written
     * to tp.valid.
     */
    private void checkFingerPrint() {

        this.tListener.openProgress(true);
        this.tListener.setProgressMessage("Verifying Thumbprint");

        cworkerthread = new CustomWorkerThread("verify_finger");

        try {
            genericUSBObj = new GenericUSB_Transmission(getContext());
        } catch (Exception ex) {

        }

        Runnable task = new Runnable() {
            public void run() {

                // Each verification starts unverified, so a failure to reach the sensor is not
                // reported with the result of an earlier one.
                tp.valid = false;
                try {
                    List<UsbDeviceContainer> alUsbReaders = genericUSBObj.enumReaders(DEVICE_FILTER.FINGERPRINT_OR_CAPTURE_DEVICE);
                    if (alUsbReaders.size() <= 0) {
                        throw new Exception("Failed. No Connected Readers.");
                    }

                    showMessage("Success>> total devices>>" + alUsbReaders.size());
                    genericUSBObj.askForPermission();
                    Boolean permit = genericUSBObj.checkPermissionStatus();

                    if(permit == false) {
                        showMessage("Permission Denied!");
                        return;
                    }

                    boolean success = genericUSBObj.openDevice(DEVICE_FILTER.FINGERPRINT_OR_CAPTURE_DEVICE);
                    if (success == false) {
                        showMessage("Failed to read");
                        return;
                    }

                    Device fpDevice = new Device(new Morpho_Driver(), genericUSBObj);
                    Fingerprint fpObj = new Fingerprint(fpDevice);

                    // With doublecheck, thumb1 is tried first and thumb2 only after thumb1 fails.
                    // A pass on thumb1 records finger 6 and a pass on thumb2 records finger 7. For
                    // example, a failed first check and a matched second one leave passedthumb =
                    // thumb2, finger = 7 and valid = true.
                    if (config.doublecheck) {
                        List<byte[]> thumbList = new ArrayList<byte[]>(); //Same format from enroll to verify
                        thumbList.add(tp.thumb1);

                        FingerPrint.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tListener.setProgressMessage("Verifying the right thumb");
                            }
                        });

                        VerifyResultsContainer check1 = fpObj.verifyFingerprintWithScore(thumbList);
                        boolean valid = check1.status.toString() == "MATCHED";
                        if (!valid) {

                            FingerPrint.this.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tListener.setProgressMessage("Failed the right thumb. Please try with the 2nd thumb now");
                                }
                            });

                            thumbList = new ArrayList<byte[]>();
                            thumbList.add(tp.thumb2);
                            VerifyResultsContainer check2 = fpObj.verifyFingerprintWithScore(thumbList);
                            valid = check2.status.toString() == "MATCHED" ? true : false;
                            if (valid) {
                                tp.passedthumb = tp.thumb2;
                                tp.finger = 7;
                            }

                        } else {
                            tp.passedthumb = tp.thumb1;
                            tp.finger = 6;
                        }

                        // When both checks fail, passedthumb and finger keep whatever values an
                        // earlier verification left.
                        tp.valid = valid;

                        if (!valid) {
                            FingerPrint.this.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tListener.showMessage("Both thumb print failed");
                                }
                            });
                        }

                    } else {

                        // Without doublecheck, both templates go to a single
                        // verifyFingerprintWithScore call, and a match reported for the list
                        // counts as valid.
                        List<byte[]> thumbList = new ArrayList<byte[]>(); //Same format from enroll to verify
                        thumbList.add(tp.thumb1);
                        thumbList.add(tp.thumb2);
                        if (thumbList!=null && thumbList.size() > 0) {
                            try {
                                VerifyResultsContainer fpStatus = fpObj.verifyFingerprintWithScore(thumbList);

                                boolean valid = fpStatus.status.toString() == "MATCHED";

                                tp.valid = valid;
                            } catch (Exception ex) {
                                showMessage("Unable to read" + thumbList.toString() + ": Error: " + ex.toString());
                                tp.valid = false;
                            }
                        } else {
                            showMessage("No finger print");
                        }
                    }

                } catch (Exception ex) {
                    showMessage("In Thumbprint Read" + ex.toString());
                } finally {
                    // The result goes to the callback whether or not it passed, so the receiver
                    // has to read tp.valid instead of assuming success.
                    FingerPrint.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tListener.setProgressMessage("Verifying ended...");
                            tListener.openProgress(false);

                            if (cp != null) {
                                cp.fingerPrintFinish(tp);
                            }
                        }
                    });
                }
            }
        };
        cworkerthread.start();
        cworkerthread.prepareHandler();
        cworkerthread.postTask(task);
    }

    /**
     * Shows a long Toast on the fragment's activity; the worker tasks use it for device status and
     * errors.
     */
    private void showMessage(String msg) {
        Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Applies the config flags to the buttons. Register mode hides both read buttons, and readonly
     * hides read_thumb. read_thumb is enabled in register mode once an IC number is known, and
     * otherwise only when icno, thumb1 and thumb2 are all set. Example: after a server lookup
     * loads DATA outside register mode, all three are set and the button becomes enabled.
     */
    private void updateUI() {
        read_card.setVisibility(config.isregister ? View.GONE : View.VISIBLE);
        read_thumb.setVisibility(config.isregister || config.readonly ? View.GONE : View.VISIBLE);

        read_thumb.setEnabled(config.isregister ? tp.icno != null : tp.icno != null && tp.thumb1 != null && tp.thumb2 != null);

        // The search button's label depends on istrainer, and showsearch decides whether it is
        // shown at all.
        user_search.setText(config.istrainer ? "Cari Pelatih" : "Cari Pelajar");
        user_search.setVisibility(config.showsearch ? View.VISIBLE : View.GONE);

    }

    /**
     * Written only by init; false until the license engine returns true.
     */
    boolean licenseActivated;

}
