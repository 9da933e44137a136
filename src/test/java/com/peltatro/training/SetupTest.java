package com.peltatro.training;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SetupTest extends AppTestBase {

    @Test
    public void firstRunOpensSetupThenMenu() throws Exception {
        launch();
        PreferenceFragment pref = waitForScreen(PreferenceFragment.class);
        assertTrue(pref.initialsetup);
        assertEquals("Not Activated", ((android.widget.TextView) activity.findViewById(R.id.license)).getText().toString());
    }
}
