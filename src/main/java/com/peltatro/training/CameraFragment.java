/*
 * Looks up a student's reference photo by ID, then takes a camera photo and sends it to the server
 * for comparison. A search in user_search runs DownloadFile. DownloadFile saves the photo to a
 * temp file, shows it in verifyImage and stores the ID in thumbprint.icno. The snap button
 * launches the camera with the verify file as its output. On return, VerifyStudent uploads that
 * file to a URL built from thumbprint.icno, so a search should succeed before a capture. The
 * comparison result goes into thumbprint.valid, and checkValidity passes a positive result to
 * whichever callbacks are set.
 */
package com.peltatro.training;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.JsonReader;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraFragment extends Fragment {


    /**
     * Set in onAttach only when the host context implements TrainingAPI; each network task turns
     * its progress indicator on and then off.
     */
    TrainingAPI    tListener;
    /**
     * Installed through setCallback; checkValidity hands it the shared thumbprint after a positive
     * comparison.
     */
    CallbackAPI    callback;
    CameraVerifyCallback cameracall;
    ImageView      verifyImage;
    ImageView      camera_image;
    ImageButton    snap;
    EditText       user_search;
    /**
     * Shared by both tasks and checkValidity: icno comes from the last successful download, and
     * valid from the last comparison.
     */
    ThumbprintVerification thumbprint = new ThumbprintVerification();
    /**
     * Matched in onActivityResult to tell the camera result apart from other activity results.
     */
    private static final int   CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1933;
    /**
     * The temp file the camera writes into; takePicture creates it, and onActivityResult and
     * VerifyStudent read it.
     */
    File verify;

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

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_camera, container, false);
        snap  = v.findViewById(R.id.take_picture);
        verifyImage = v.findViewById(R.id.camera_image);
        camera_image = v.findViewById(R.id.taken_image);
        user_search   = v.findViewById(R.id.user_search);

        // Only the keyboard's search action starts a lookup and returns true to consume the event;
        // any other action returns false so default handling continues.
        user_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    getStudentImage(user_search.getText().toString());
                    user_search.clearFocus();
                    // Clearing focus alone leaves the keyboard open, so it is hidden explicitly
                    // with the field's window token.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(user_search.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        snap.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View view) {
                takePicture();
            }
        });

        return v;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // if the result is capturing Image
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            // Both a RESULT_OK and an existing file are needed. For icno "A123" the request goes
            // to server_url + "/avatar/student/A123/compare".
            if (resultCode == Activity.RESULT_OK && verify.isFile()) {
                tListener.openProgress(true);
                VerifyStudent   down = new VerifyStudent();
                String url = getResources().getString(R.string.server_url);
                url += "/avatar/student/" + thumbprint.icno + "/compare";
                down.execute(url);
            } else {

                // failed to capture image
                Log.d("Does file exist", "Doesn't");
            }
        }
    }

    /**
     * Uploads the captured photo as a multipart POST on a background thread. It reads the JSON
     * reply's "verification" flag and then updates the shared state on the main thread.
     */
    private class VerifyStudent extends AsyncTask<String, String, String> {
        private boolean           verified = false;

        public File               file;

        @Override
        protected String doInBackground(String... path) {
            JsonReader json   = null;
            BufferedReader in = null;
            // The body has one part. It opens with "--*****" and CRLF, then a Content-Disposition
            // header and a blank line, then the file bytes. It closes with CRLF and "--*****--".
            String boundary   = "*****";
            String lineEnd    = "\r\n";
            String twoHyphens = "--";
            FileInputStream inputStream;
            HttpURLConnection conn = null;
            verified = false;

            if(verify.isFile()) {
                try {
                    URL url = new URL(path[0]);
                    inputStream = new FileInputStream(verify);
                    int bytesAvailable, bufferSize, bytesRead;
                    // Chunks are sized by available() and capped at 1024*1024 = 1048576 bytes. A
                    // 300000-byte file is read in one 300000-byte chunk. Then available() is 0,
                    // the next read asks for 0 bytes and returns 0, and the loop stops.
                    int maxBufferSize = 1024*1024;
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("upload", verify.getName());
                    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                    dos.writeBytes(twoHyphens + boundary + lineEnd);
                    dos.writeBytes("Content-Disposition:form-data;name=\"upload\";filename=\"" + verify.getName() + "\"" + lineEnd);
                    dos.writeBytes(lineEnd);
                    bytesAvailable = inputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    byte[] buffer = new byte[bufferSize];
                    bytesRead = inputStream.read(buffer, 0, bufferSize);
                    while (bytesRead > 0) {
                        dos.write(buffer, 0, bufferSize);
                        bytesAvailable = inputStream.available();
                        bufferSize = Math.min(bytesAvailable, maxBufferSize);
                        bytesRead = inputStream.read(buffer, 0, bufferSize);
                    }
                    dos.writeBytes(lineEnd);
                    dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                    dos.flush();
                    dos.close();

                    Log.d("DIIMS", dos.toString() );
                    Log.d("DIIMS", url.getPath());

                    Log.d("DIIMS", "" + conn.getResponseCode());
                    Log.d("DIIMS", "" + conn.getResponseMessage());
                    conn.connect();

                    InputStream op = conn.getInputStream();
                    InputStreamReader body = new InputStreamReader(op, "UTF-8");
                    json = new JsonReader(body);

                    in = new BufferedReader(body);
                    // The whole reply is collected into one string before parsing. A reply of
                    // {"verification":true} sets verified to true, while a missing key or
                    // unparseable text leaves it false.
                    StringBuilder response = new StringBuilder();
                    String current;
                    while((current = in.readLine()) != null) {
                        response.append(current);
                    }
                    Log.d("DIIMS", "Derp " + response.toString());
                    try {
                        JSONObject json_resp = new JSONObject(response.toString());
                        if(json_resp.has("verification")) {
                            verified = json_resp.getBoolean("verification");
                            Log.d("DIIMS", ((verified) ? "Yes" : "no"));
                        }
                    } catch (JSONException e) {
                    }
                    Log.d("DIIMS", json.toString());
                } catch (MalformedURLException e) {
                    Log.d("DIIMS", String.valueOf(e.getMessage()));
                } catch (IOException e) {
                    Log.d("DIIMS", String.valueOf(e.getMessage()));
                } finally {
                    // Each resource is released independently, and close failures are ignored so
                    // the other releases still run.
                    if (json != null)
                        try {
                            json.close();
                        } catch (IOException e) {
                        }
                    if (conn != null)
                        conn.disconnect();
                    if (in != null)
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                }
            }
            // View and flag updates must run on the main thread, and only while the fragment is
            // still attached when the task ends.
            if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // This also runs after a missing file or an I/O failure, so valid is reset to
                    // false and the progress indicator is hidden.
                    thumbprint.valid  = verified;
                    tListener.openProgress(false);
                    checkValidity();
                }
            });
            return null;

        }
    }
    /**
     * Fetches a student's photo with a GET to server_url + "/avatar/student/" + the searched ID.
     * For example, "A123" becomes ".../avatar/student/A123". The photo is saved to a new temp file
     * and shown once it is written.
     */
    private class DownloadFile extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... path) {
            InputStream p;
            HttpURLConnection conn = null;
            final String id = path[0];


            try {
                URL url = new URL(getResources().getString(R.string.server_url) + "/avatar/student/" + path[0]);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                conn.connect();
                p = conn.getInputStream();

                final File file = createImageFile();
                FileOutputStream f = new FileOutputStream(file);
                byte[] data = new byte[4096];
                int bits_read;
                // Copies 4096-byte chunks until read returns -1 at the end of the stream.
                while((bits_read = p.read(data)) != -1)
                    f.write(data, 0, bits_read);
                // Without an attached activity there is nothing to update, so the saved file is
                // left without being shown.
                if(file.exists() && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // icno changes only after a photo was saved, so a failed search keeps
                            // the previous ID for the next comparison.
                            thumbprint.icno = id;
                            Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
                            verifyImage.setImageBitmap(bm);
                            tListener.openProgress(false);
                        }
                    });
                }
            } catch (MalformedURLException e) {
                Log.d("DIIMS", String.valueOf(e.getMessage()));
            } catch (IOException e) {
                Log.d("DIIMS", String.valueOf(e.getMessage()));
                // No photo for the ID, or no connection: the image and icno stay as they were.
                if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        tListener.openProgress(false);
                    }
                });
            } finally {
                if(conn != null)
                    conn.disconnect();
            }

            return null;
        }
    }


    /**
     * Shows progress here. DownloadFile hides it once the image is displayed, or when it fails.
     */
    private void getStudentImage(String search) {
        tListener.openProgress(true);
        DownloadFile   down = new DownloadFile();
        down.execute(search);


    }

    /**
     * Notifies nothing when the last comparison failed. On success, callback gets the shared
     * thumbprint itself, while cameracall gets a new CameraVerification copying its icno with
     * valid set to true.
     */
    private void checkValidity() {
        if(callback != null) {
            if(thumbprint.valid) {
                callback.fingerPrintFinish(thumbprint);
            }
        }
        if (cameracall != null && thumbprint.valid) {
            CameraVerification result = new CameraVerification();
            result.icno = thumbprint.icno;
            result.valid = true;
            cameracall.verified(result);
        }
    }

    /**
     * Builds a name from the pattern "test_" + yyyyMMdd_HHmmss + "_" inside the app's external
     * Pictures directory. createTempFile inserts unique characters before ".jpg", so two calls in
     * the same second get distinct files.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String  timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String  imageFileName = "test_" + timestamp + "_";
        File    storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File    image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return image;
    }

    /**
     * The listener to notify through fingerPrintFinish when a comparison succeeds.
     */
    public void setCallback(CallbackAPI c) {
        callback = c;
    }

    /**
     * Starts the camera only when some activity can handle ACTION_IMAGE_CAPTURE.
     */
    private void takePicture() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File uri where the photo should go
            try {
                verify = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (verify != null) {
                // The FileProvider content URI, under the authority "com.peltatro.training", is
                // passed as EXTRA_OUTPUT so the camera app writes the full-size photo straight
                // into verify.
                Uri photoURI = FileProvider.getUriForFile(getActivity(),
                        "com.peltatro.training",
                        verify);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
            }
        }
    }
}
