/*
 * Compile-time partner settings; RegistrationService reads ENABLED and PASS_HASH_REQUIRED to
 * choose how the password is hashed before registration.
 */
package com.lanbetro.partner;

public class PartnerInfo {
    
    // SET ENABLED = TRUE
    public static final boolean ENABLED = true;
    
    public static final boolean PASS_HASH_ENABLED = true;
    /**
     * Because this equals PASS_HASH_MD5, the registration switch always takes the MD5 branch.
     */
    public static final int PASS_HASH_REQUIRED = 0;
    public static final int PASS_HASH_MD5 = 0; 
    
    public static final String PARTNER_ADDRESS = "@examplepartner";    
    public static final String SSA_APP_KEY = "YOUR_SSA_APP_KEY";  
    public static final String PARTNER_NAME = "ExamplePartner";
}
