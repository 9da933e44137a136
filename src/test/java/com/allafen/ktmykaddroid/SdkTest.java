package com.allafen.ktmykaddroid;

import com.allafen.ktmykaddroid.enums.DEVICE_FILTER;
import com.allafen.ktmykaddroid.enums.FP_ENUM;
import com.allafen.ktmykaddroid.enums.MORPHO_TEMPLATE_FORMAT;
import com.allafen.ktmykaddroid.enums.REQUEST_TYPE;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The card-reader SDK's public calls, on the reader, sensor and licence stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SdkTest {

    @After
    public void resetDevices() {
        System.clearProperty("reader.card");
        System.clearProperty("reader.finger");
        System.clearProperty("reader.unplugged");
    }

    GenericUSB_Transmission open(DEVICE_FILTER filter) throws Exception {
        GenericUSB_Transmission usb = new GenericUSB_Transmission(RuntimeEnvironment.getApplication());
        assertEquals(1, usb.enumReaders(filter).size());
        usb.askForPermission();
        assertTrue(usb.checkPermissionStatus());
        assertTrue(usb.openDevice(filter));
        return usb;
    }

    JpnContainer readCard() throws Exception {
        MyKad myKad = new MyKad(cardIn());
        myKad.selectJPN();
        List<RequestContainer> request = new ArrayList<>();
        for (REQUEST_TYPE type : REQUEST_TYPE.values()) {
            RequestContainer r = new RequestContainer();
            r.type = type;
            request.add(r);
        }
        return Extractor.extractJpnData(myKad.readJPN(request));
    }

    Smartcard cardIn() throws Exception {
        Smartcard card = new Smartcard(new Device(new CCID_Driver(), open(DEVICE_FILTER.SMARTCARD)));
        card.cardConnect();
        return card;
    }

    Fingerprint sensor() throws Exception {
        return new Fingerprint(new Device(new Morpho_Driver(), open(DEVICE_FILTER.FINGERPRINT_OR_CAPTURE_DEVICE)));
    }

    @Test
    public void readsTheMyKad() throws Exception {
        JpnContainer jpn = readCard();
        assertEquals("850721145523", jpn.idNumber);
        assertEquals("AHMAD BIN ABDULLAH", jpn.name.trim());
        assertEquals("19850721", jpn.birthDate);
        assertEquals("L", jpn.gender);
        assertEquals(64, jpn.thumb1.length);
        assertFalse(Arrays.equals(jpn.thumb1, jpn.thumb2));
        assertTrue(jpn.image.length > 0);
    }

    @Test(expected = Exception.class)
    public void anEmptyReaderHasNoCard() throws Exception {
        System.setProperty("reader.card", "none");
        cardIn();
    }

    @Test
    public void verifiesTheFingerAgainstTheCardsThumbs() throws Exception {
        JpnContainer jpn = readCard();
        List<byte[]> thumbs = Arrays.asList(jpn.thumb2, jpn.thumb1);
        VerifyResultsContainer match = sensor().verifyFingerprintWithScore(thumbs);
        assertEquals("MATCHED", match.status.toString());
        assertEquals(100, match.matchScore);

        System.setProperty("reader.finger", "stubs/reader/finger-other.hex");
        assertEquals(FP_ENUM.VERIFY_STATUS.NOT_MATCHED, sensor().verifyFingerprint(thumbs));
        System.setProperty("reader.finger", "none");
        assertNotEquals(FP_ENUM.VERIFY_STATUS.MATCHED, sensor().verifyFingerprint(thumbs));
    }

    @Test
    public void enrollsTheFingerOnTheSensor() throws Exception {
        Fingerprint fp = sensor();
        EnrollFingerContainer enrolled = fp.enrollFingerprint(MORPHO_TEMPLATE_FORMAT.PKMAT);
        assertEquals(FP_ENUM.ENROLL_STATUS.SUCCESS, enrolled.status);
        assertEquals(FP_ENUM.VERIFY_STATUS.MATCHED, fp.verifyFingerprint(Arrays.asList(enrolled.template)));
    }

    @Test
    public void reportsWhichDevicesArePlugged() throws Exception {
        System.setProperty("reader.unplugged", "fingerprint");
        GenericUSB_Transmission usb = new GenericUSB_Transmission(RuntimeEnvironment.getApplication());
        final String[] status = new String[1];
        usb.setUsbEventHandler(s -> status[0] = s);
        usb.hookUsbDetectionEvent();
        JSONObject json = new JSONObject(status[0]);
        assertEquals("true", json.getString("smartcard"));
        assertEquals("false", json.getString("fingerprint"));
        assertTrue(usb.enumReaders(DEVICE_FILTER.FINGERPRINT_OR_CAPTURE_DEVICE).isEmpty());
        assertFalse(usb.openDevice(DEVICE_FILTER.FINGERPRINT_OR_CAPTURE_DEVICE));
    }

    @Test
    public void looksUpAKeyWithItsFallback() {
        System.setProperty("ktmykad.reader", "ACR39");
        assertEquals("ACR39", Misc.getKey("reader"));
        assertEquals("", Misc.getKey("none"));
        System.clearProperty("ktmykad.reader");
    }

    @Test
    public void theLicenceIsRefused() throws Exception {
        assertFalse(LicenseEngine.init(RuntimeEnvironment.getApplication(), "YOUR_SERIAL_NUMBER", "YOUR_COMPANY_KEY", ""));
        assertFalse(LicenseEngine.initViaQR(RuntimeEnvironment.getApplication(), "a", "b", "c"));
        assertFalse(LicenseEngine.resetAllLicense());
        assertTrue(LicenseEngine.getAllLicenseFileNames().isEmpty());
    }
}
