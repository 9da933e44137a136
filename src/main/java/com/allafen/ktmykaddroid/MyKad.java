package com.allafen.ktmykaddroid;

import com.allafen.ktmykaddroid.enums.CARD_TYPE;

import java.util.List;

/**
 * Main class to communicate with the MyKad card.
 *
 */
public class MyKad {

	com.allafen.ktmykaddroid.internal.MyKad myKadObj;
	OnReceiveDataHandler onReceiveDataHandler;
	/**
	 * 
	 * @param smartcard {@link com.allafen.ktmykaddroid.Smartcard} instance.
	 * @throws Exception Parameter value exception
	 */
	public MyKad(final Smartcard smartcard) throws Exception {
		this.myKadObj = new com.allafen.ktmykaddroid.internal.MyKad(smartcard);
	}


	/**
	 * Set the handler for the {@link OnReceiveDataHandler#onReceivedData} event.
	 * @param readDataHandler Handler implementing {@link OnReceiveDataHandler#onReceivedData}
	 */
	public void setReadDataHandler(
			OnReceiveDataHandler readDataHandler) {
		this.myKadObj.setReadDataHandler(readDataHandler);
	}
	/**
	 * Retrieve the card type
	 * @return The card type
	 * @throws Exception
	 */
	public CARD_TYPE getCard_type() throws Exception {
		return myKadObj.getCard_type();
	}
	/**
	 * Select the applet with the provided AID
	 * 
	 * @param aid AID of the applet to be selected
	 * @return Response byte array
	 * @throws Exception Error during selection
	 * 
	 */
	public byte[] selectApp(final AID aid) throws Exception {
		return myKadObj.selectApp(aid);
	}
	/**
	 * Select the applet with the provided AID
	 * 
	 * @param aid AID of the applet to be selected
	 * @return Response byte array
	 * @throws Exception Error during selection
	 * 
	 */
	public byte[] selectApp(byte[] aid) throws Exception {
		return myKadObj.selectApp(aid);
	}
	/**
	 * Get the IC chip serial number
	 * 
	 * @return Chip serial number bytearray
	 * @throws Exception Error during process
	 */
	public byte[] getChipSN() throws Exception {
		return myKadObj.getChipSN();
	}
	/**
	 * Select the JPN card applet
	 * 
	 * @return Response byte array
	 * @throws Exception Error during selection
	 */
	public byte[] selectJPN() throws Exception {
		return myKadObj.selectApp(AID.JPN);
	}
	/**
	 * Select the JPJ card applet
	 * 
	 * @return Response byte array
	 * @throws Exception Error during selection
	 */
	public byte[] selectJPJ() throws Exception {
		return myKadObj.selectApp(AID.JPJ);
	}
	/**
	 * Select the JIM card applet
	 * 
	 * @return Response byte array
	 * @throws Exception Error during selection
	 */
	public byte[] selectJIM() throws Exception {
		return myKadObj.selectApp(AID.JIM);
	}
	/**
	 * Read specific fields from the JPN card.
	 * 
	 * @param dgList
	 *            List of fields to be read (using {@link RequestContainer}
	 *            object)
	 * @return Retrieved data, as {@link RequestContainer} objects
	 * @throws Exception
	 *             Error during process
	 */
	public List<RequestContainer> readJPN(
			final List<RequestContainer> dgList) throws Exception {
		return myKadObj.readJPN(dgList);
	}
	/**
	 * Read a binary file from the card.
	 * 
	 * @param P1 P1 of Read Binary App APDU
	 * @param P2 P2 of Read Binary App APDU
	 * @param LE LE of Read Binary App APDU
	 * @param FID File ID to be read
	 * @return Raw byte array data from card for the specified file ID
	 * @throws Exception Error during process
	 */
	public byte[] readBinary(int P1, int P2, int LE, byte[] FID) throws Exception {
		return myKadObj.readBinary(P1, P2, LE, FID);
	}
	/**
	 * Verifies the signature of the specified fields.
	 * 
	 * @param dgList
	 *            List of fields whose signatures are to be verified
	 * @return Verification result for the specified fields
	 * @throws Exception
	 *             Error during process
	 */
	public List<RequestContainer> verifySignature(
			final List<RequestContainer> dgList) throws Exception {
				return myKadObj.verifySignature(dgList);
	}
	/**
	 * Checks the given data for tampering.
	 * 
	 * @param reqList List of RequestContainer objects to be checked
	 * 
	 * @return True if tampering is detected
	 * @throws Exception Error during process
	 */
	public boolean isCardTampered(
			final List<RequestContainer> reqList) throws Exception {
		return myKadObj.isCardTampered(reqList);
	}
	/**
	 * Releases the internal instance.
	 */
	@Override
	public void finalize() {
		if (myKadObj != null)
			myKadObj = null;
	}

}
