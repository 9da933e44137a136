/*
 * Posts the username and password typed into the form to a login endpoint and, on success,
 * notifies callback. A click on the login button starts AdminLogin, which picks the server and the
 * JSON field names from ismanagement, posts the credentials and reads the JSON reply. An error
 * field is shown through tListener.showMessage. In management mode, a data object with token and
 * expiry is stored through setManagementToken; otherwise, an access_token key counts as success.
 * In every case the task then closes the progress dialog on the UI thread, provided the fragment
 * is still attached.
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
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment {

    /**
     * Set in onAttach. The host must implement TrainingAPI because the click handler and the task
     * call it with no check.
     */
    TrainingAPI tListener;
    Button login;
    EditText uname, pass;
    /**
     * Assigned by whoever creates the fragment; while it is null, a successful login is not
     * reported to anyone.
     */
    LoginCallback callback = null;
    /**
     * Chooses both the server and the body keys. When true, username/password go to getServerUrl;
     * when false, name/pass go to getLoginBaseServerUrl.
     */
    boolean ismanagement = false;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public LoginFragment() {

    }

    @Override
    public void onAttach(Context context) {
        if (context instanceof TrainingAPI) {
            tListener = (TrainingAPI) context;
        }
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_login, container, false);
        login = (Button) v.findViewById(R.id.login);
        uname = (EditText) v.findViewById(R.id.username);
        pass = (EditText) v.findViewById(R.id.pass);
        login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String usernamestring = uname.getText().toString();
                String passwordstring = pass.getText().toString();


                AdminLogin adm = new AdminLogin();
                adm.username = usernamestring;
                adm.password = passwordstring;
                // The field text is read on the UI thread at click time and handed over through
                // the task's fields, because doInBackground runs off that thread.
                adm.execute((ismanagement ? tListener.getServerUrl():tListener.getLoginBaseServerUrl())+"/login");

            }
        });
        return v;
    }

    class AdminLogin extends AsyncTask<String,String,String> {
        public String username;
        public String password;
        @Override
        protected String doInBackground(String... path) {
            // Stays false unless the reply shows success, and the finally block reads it.
            boolean isvalid = false;
            try {
                URL url = new URL(path[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type","application/json");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                JSONObject send = new JSONObject();
                try {
                    // For example, management mode sends {"username":..., "password":...}, and the
                    // other mode sends {"name":..., "pass":...}.
                    send.put(ismanagement ? "username":"name", username);
                    send.put(ismanagement ? "password":"pass", password);
                } catch (JSONException e) {

                }
                OutputStream os = connection.getOutputStream();
                os.write(send.toString().getBytes("UTF-8"));
                connection.connect();
                os.close();
                // An HTTP error status makes this throw IOException, so that reply's body is never
                // parsed and the attempt ends as not valid.
                InputStream inputstream = connection.getInputStream();
                InputStreamReader reader = new InputStreamReader(inputstream, "UTF-8");
                BufferedReader streamReader = new BufferedReader(reader);
                StringBuilder responseStrBuilder = new StringBuilder();
                String inputStr;
                while ((inputStr = streamReader.readLine()) != null)
                    responseStrBuilder.append(inputStr);
                JSONObject json = null;
                try {
                    // A reply that is not a JSON object leaves json null, and the login stays
                    // invalid.
                    json = new JSONObject(responseStrBuilder.toString());
                } catch (JSONException e) {

                }
                if(json != null) {
                    // An error key wins over any token in the same reply.
                    if(json.has("error")) {
                        try {
                            final String iserror = json.getString("error");
                            if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tListener.showMessage(iserror);
                                }
                            });
                        } catch (Exception e) {}
                    } else if(ismanagement) {
                        if(json.has("data")) {
                            try {
                                JSONObject jsondata = json.getJSONObject("data");
                                // Both token and expiry are required; if either is missing, the
                                // login stays invalid.
                                if(jsondata != null && jsondata.has("token") && jsondata.has("expiry")) {
                                    isvalid = true;
                                    // Called on the worker thread, not the UI thread.
                                    tListener.setManagementToken(jsondata.getString("token"),jsondata.getString("expiry"));
                                }
                            } catch (JSONException e) {

                            }
                        }
                    } else if(json.has("access_token")) {
                        isvalid = true;
                    }
                }
            } catch (MalformedURLException e2) {
                Log.d("DIIMS", String.valueOf(e2.getMessage()));
            } catch (IOException e2) {
                Log.d("DIIMS", String.valueOf(e2.getMessage()));
            } finally {
                // Posted whatever the outcome while the fragment is attached. LoggedIn fires only
                // when isvalid was set.
                final boolean finalvalid = isvalid;
                if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tListener.openProgress(false);
                        if(finalvalid && callback != null) {
                            callback.LoggedIn();
                        }
                    }
                });
            }
            return null;
        }
    }
}
