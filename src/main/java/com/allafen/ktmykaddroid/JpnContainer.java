/*
 * Holds the identity, address, card and fingerprint data read from a card as public fields that
 * callers read and write directly. The constructor sets a known empty state: every String field
 * becomes an empty string, the three byte arrays stay null, the three authentication fields become
 * AUTHENTICATE_EF.EF_NULL and the card type becomes CARD_TYPE.NONE. A caller can compare a field
 * with these defaults to see whether anything was stored in it.
 */
package com.allafen.ktmykaddroid;

import com.allafen.ktmykaddroid.enums.AUTHENTICATE_EF;
import com.allafen.ktmykaddroid.enums.CARD_TYPE;

public class JpnContainer {

    /**
     * Because each of these Strings starts as an empty string rather than null, a fresh container
     * can be printed, concatenated or checked with isEmpty() without a null check.
     */
    public String      name;
    public String      oldICNumber;
    public String      name_KPT;
    public String      name_GMPC;
    public String      idNumber;
    public String      birthDate;
    public String      gender;
    public String      citizenship;
    public String      birthPlace;
    public String      religion;
    public String      state;
    public String      address1;
    public String      address2;
    public String      address3;
    public String      postCode;
    public String      city;
    public String      issuedDate;
    public String      KT;
    public String      RJ;
    public String      otherID;
    public String      cardVersionNo;
    public String      cardLockedStatus;
    public String      categoryType;
    public String      versionNo1;
    public String      versionNo2;
    public String      versionNo3;
    public String      versionNo4;
    public String      greenCardNationality;
    public String      greenCardExpiryDate;
    public String      eastMalaysianOrigin;
    public String      race;
    public String      fingerCode1;
    public String      fingerCode2;
    public String      size1;
    public String      size2;
    public String      size3;
    public String      size4;
    /**
     * CARD_TYPE.NONE, set in the constructor, marks that no card type has been stored yet.
     */
    public CARD_TYPE   cardType;
    /**
     * These three start as AUTHENTICATE_EF.EF_NULL, so a value other than EF_NULL shows that
     * something was assigned to the field.
     */
    public AUTHENTICATE_EF authEF1;
    public AUTHENTICATE_EF authEF2;
    public AUTHENTICATE_EF authEF3;
    /**
     * The byte arrays stay null until filled, unlike the String fields, so code reading
     * image.length or thumb1.length must test for null first.
     */
    public byte[] image;
    public byte[] thumb1;
    public byte[] thumb2;

    public JpnContainer() {
        super();

        this.name                 = "";
        this.oldICNumber          = "";
        this.name_KPT             = "";
        this.name_GMPC            = "";
        this.idNumber             = "";
        this.birthDate            = "";
        this.gender               = "";
        this.citizenship          = "";
        this.birthPlace           = "";
        this.religion             = "";
        this.state                = "";
        this.address1             = "";
        this.address2             = "";
        this.address3             = "";
        this.postCode             = "";
        this.city                 = "";
        this.issuedDate           = "";
        this.KT                   = "";
        this.RJ                   = "";
        this.otherID              = "";
        this.cardVersionNo        = "";
        this.cardLockedStatus     = "";
        this.categoryType         = "";
        this.versionNo1           = "";
        this.versionNo2           = "";
        this.versionNo3           = "";
        this.versionNo4           = "";
        this.greenCardNationality = "";
        this.greenCardExpiryDate  = "";
        this.eastMalaysianOrigin  = "";
        this.race                 = "";
        this.fingerCode1          = "";
        this.fingerCode2          = "";
        this.size1                = "";
        this.size2                = "";
        this.size3                = "";
        this.size4                = "";
        // Null, not an empty array, is the marker for binary data that has not been stored.
        this.image                = null;
        this.thumb1               = null;
        this.thumb2               = null;
        this.authEF1              = AUTHENTICATE_EF.EF_NULL;
        this.authEF2              = AUTHENTICATE_EF.EF_NULL;
        this.authEF3              = AUTHENTICATE_EF.EF_NULL;
        this.cardType             = CARD_TYPE.NONE;

    }
}
