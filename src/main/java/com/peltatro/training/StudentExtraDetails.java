/*
 * Holds a student's extra contact and personal details together with a Partner. checkValidity
 * reports whether the required ones are filled in and the record is editable.
 */
package com.peltatro.training;

public class StudentExtraDetails {
    public StudentExtraDetails(){
        partner = new Partner();
    }

    String phone = null
    ,officeno = null
    ,address1 = null
    ,address2 = null
    ,address3 = null
    ,bod = null
    ,city = null
    ,postcode = null
    ,icno = null
    ,name = null
    ,state = null
    ,gender = null
    ,category = null
    ,race = null;
    Partner partner;
    boolean editable = false;
    /**
     * Only phone must be non-empty; the other checked fields need only be non-null. name, icno,
     * gender and officeno are not checked.
     */
    public boolean checkValidity(){
        return (phone != null && !phone.isEmpty()
                && address1 != null
                && address2 != null
                && address3 != null
                && bod != null
                && city != null
                && postcode != null
                && state != null
                && editable
                && category != null
                && race != null);
    }

}
