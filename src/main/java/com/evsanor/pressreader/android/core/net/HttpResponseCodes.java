/*
 * Collects the numeric error codes this client recognises, both as named constants and as a set.
 * isUnknownError reports whether a code falls outside that set, with 0 treated as no error. The
 * static block fills the set once, so a constant declared above but not added there counts as
 * unknown.
 */
package com.evsanor.pressreader.android.core.net;

import java.util.HashSet;

public final class HttpResponseCodes {
    
	public static final int AuthenticationRequired=400;

    public static final int DuplicatedClientName=200;

    public static final int TooManyActivations=201;
	public static final int TooManyMobileActivations=202;
	
	public static final int WrongActivationNumber=203;
	
	public static final int WrongClientNumber=204;
	
	public static final int UserBlackList=206;
    public static final int Unable2ParseRequest=1;
    public static final int SubscriptionError=2;
    public static final int AutomaticDownloadNotConfirmed=3;
    public static final int GetLatestIssueNotConfirmed=4;

    /**
     * InvalidUserNamePassword and IssueIsInArchive share 401, so the set holds one entry for both
     * and the value alone cannot tell them apart.
     */
    public static final int InvalidUserNamePassword=401;
	public static final int IssueIsInArchive=401;
	
	public static final int RestrictedOnMobileDevices=5;
	public static final int CannotFindIssue=6;
    public static final int IssueNotAvailableForSale=7;

    public static final int Unable2ProcessRequest=100;
    public static final int UnknownRequestType=101;


    public static final int DownloadingNotAllowed=410;
    public static final int ContentNotAllowed=411;
    public static final int DownloadingProhibited=420;
    public static final int ReadingProhibited=421;
    public static final int RegionProhibited=450;
    public static final int CityProhibited=451;

    /**
     * Private, filled once when the class loads, and not changed afterwards.
     */
    private static final HashSet<Integer> codes=new HashSet<Integer>();
    static{
    	codes.add(Unable2ParseRequest);
    	codes.add(SubscriptionError); 
    	codes.add(AutomaticDownloadNotConfirmed); 
    	codes.add(GetLatestIssueNotConfirmed); 
    	codes.add(RestrictedOnMobileDevices); 
    	codes.add(CannotFindIssue); 
    	codes.add(IssueNotAvailableForSale); 
    	codes.add(Unable2ProcessRequest); 
    	codes.add(UnknownRequestType); 
    	codes.add(DuplicatedClientName); 
    	codes.add(TooManyActivations); 
    	codes.add(TooManyMobileActivations); 
    	codes.add(WrongActivationNumber); 
    	codes.add(WrongClientNumber); 
    	codes.add(UserBlackList);   
       	codes.add(AuthenticationRequired);    
        codes.add(InvalidUserNamePassword);   
        codes.add(IssueIsInArchive);   
        codes.add(DownloadingNotAllowed);    
        codes.add(ContentNotAllowed);  
        codes.add(DownloadingProhibited); 
        codes.add(ReadingProhibited);   
        codes.add(RegionProhibited); 
        codes.add(CityProhibited);      

    }

    /**
     * Returns false for 0 and for every listed code, and true otherwise; for example, 410 gives
     * false, while 500 or any negative code gives true.
     */
    public static boolean isUnknownError(int code){
    	if(code==0) return false;
    	return !codes.contains(code);
    }
}
