/*
 * Holds one fingerprint enrollment outcome: a status, a description and template bytes. The
 * no-argument constructor leaves status and template null and sets description to an empty string.
 */
package com.allafen.ktmykaddroid;

import com.allafen.ktmykaddroid.enums.FP_ENUM;

public class EnrollFingerContainer
{
    public FP_ENUM.ENROLL_STATUS status;
    public String description;
    public byte[] template;
    
    public EnrollFingerContainer()
    {
        description = "";
        template = null;
    }
    
    public EnrollFingerContainer(FP_ENUM.ENROLL_STATUS status, String description, byte[] template)
    {
        this.status = status;
        this.description = description;
        this.template = template;
    }
}
