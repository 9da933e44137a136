package com.allafen.ktmykaddroid;

import com.allafen.ktmykaddroid.enums.FP_ENUM;

/**
 * Class that contains the results of the finger print template verification.
 * 
 */
public class VerifyResultsContainer {
	public FP_ENUM.VERIFY_STATUS status;
	public String description;
	public int matchScore;
	
	public VerifyResultsContainer() {
		this.description="";
		this.matchScore=0;
	}
	
	public VerifyResultsContainer(FP_ENUM.VERIFY_STATUS _status, String _description, int _matchScore)
	{
		this.status = _status;
		this.description= _description;
		this.matchScore = _matchScore;
	}
}
