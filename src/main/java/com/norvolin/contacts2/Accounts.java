/*
 * Maps an account's name, type and data set to a small integer id held in static maps for the
 * whole process, and keeps a registry of custom data kinds keyed by MIME type. getAccountId turns
 * a fully missing key into the "null" sentinel and looks the key up. When asked, it creates the
 * next id and registers known phone, SIM and vendor-local account types with AccountTypeManager as
 * local contacts accounts. setAccountId puts a known id back into the map and raises the counter
 * so that later new ids do not reuse it. Keys compare with names and types starting with "USIM"
 * read as "SIM", so the USIM and SIM forms of one account share an id.
 */
package com.norvolin.contacts2;

import android.content.Context;
import android.text.TextUtils;

import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;
import com.norvolin.contacts2.accounts.model.AccountTypeManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class Accounts {
    public static final String ACCOUNT_TYPENAME_HTC_PCSC   = "com.htc.android.pcsc";
    /**
     * Sentinel for a missing account part; getAccountId stores this literal in the key when name,
     * type and data set are all absent.
     */
    public static final String NULL = "null";
    
    /**
     * Id for each account key; getAccountId holds the class lock while reading and writing it.
     */
    static final HashMap<AccountKey, Integer> accountIds = new HashMap<AccountKey, Integer>();
    /**
     * Highest id handed out or restored. New ids come from incrementAndGet, so the first one is 1.
     */
    static final AtomicInteger accountsCount = new AtomicInteger(0);
    
    private static final Map<String, CustomDataKind> customDataKindMap = new HashMap<String, CustomDataKind>();
    
    /**
     * Add custom data kind (mime type) to our static set.
     */
    public static void addCustomDataKind(CustomDataKind dataKind) {
        // A later kind with the same MIME type replaces the earlier one.
        customDataKindMap.put(dataKind.getMimeType(), dataKind);
    }
    
    /**
     * Get CustomDataKind by mime type.
     */
    public static CustomDataKind getCustomDataKind(String mime) {
        // Returns null for a MIME type that was never added.
        return customDataKindMap.get(mime);
    }
    
    public static String logString(String str) {
        // Shows null as "null object" so that a real null can be told apart from the "null"
        // sentinel string in logs.
        return str == null ? "null object" : str;
    }
    
    /**
     * Reused lookup key that avoids an allocation for each get. It is only filled inside the
     * synchronized getAccountId, and a fresh AccountKey is made for anything stored, because a
     * stored instance would be changed by the next reset.
     */
    private static final AccountKey tmpAccountKey = new AccountKey();
    private static final Logger logger = Loggers.getLogger(Accounts.class);
    
    public static synchronized int getAccountId(String accountName, String accountType, String dataSet, Context context) {
    	// Same lookup, creating an id when the account is unknown.
    	return getAccountId(accountName, accountType, dataSet, context, true);
    }
    
    public static synchronized int getAccountId(String accountName, String accountType, String dataSet, Context context, boolean createNew) {
    	logger.d("getAccountId: accountName=" + logString(accountName) 
                + " accountType=" + logString(accountType)
                + " dataSet=" + logString(dataSet) + "createNew: " + createNew);
    	
        // All three parts null, or name and type null or empty with no data set, become the
        // sentinel. For example ("", null, null) and (null, null, null) get the same id, while
        // (null, null, "x") is kept as given.
        if (accountName == null && accountType == null && dataSet == null) {
            accountName = accountType = dataSet = "null";
        } else if (TextUtils.isEmpty(accountName) && TextUtils.isEmpty(accountType) && dataSet == null) {
            accountName = accountType = dataSet = "null";
        }
        // Used only for the lookup; the map never holds this instance.
        tmpAccountKey.reset(accountName, accountType, dataSet);
        Integer id = accountIds.get(tmpAccountKey);
        logger.d("getAccountId: id=" + id);
        
        // For an unknown key with createNew, takes the next counter value and stores it under a
        // new key. For the account types below it also registers a local contacts account.
        if (id == null && createNew) {
                id = accountsCount.incrementAndGet();
                logger.d("newAccountId: accountName=" + logString(accountName)
                        + " accountType=" + logString(accountType)
                        + " dataSet=" + logString(dataSet)
                        + " id=" + id);
                
                AccountKey key = new AccountKey(accountName, accountType, dataSet);
                accountIds.put(key, id);
                
                // register internal or SIM storage accounts as local contacts accounts
                if (accountName == "null"  && 
        				accountType == "null" && 
        				dataSet == "null") {
                	// The reference comparison above holds after the normalization assigned the
                	// "null" literal to all three parts. That account is then added as a local
                	// contacts account under the sentinel strings.
                	AccountTypeManager.getInstance(context).addLocalContactsAccount(
                			"null", "null", "null", true);
                } else if (ACCOUNT_TYPENAME_HTC_PCSC.equals(accountType)) {
                    AccountTypeManager.getInstance(context).addLocalContactsAccount(
                    		accountName, accountType, dataSet, true);
                } else if ("vnd.sec.contact.phone".equals(accountType)) {
                    AccountTypeManager.getInstance(context).addLocalContactsAccount(
                    		accountName, accountType, dataSet, true);
                } else if ("vnd.sec.contact.sim".equals(accountType)) {
                    AccountTypeManager.getInstance(context).addLocalContactsAccount(
                    		accountName, accountType, dataSet, false);
                } else if ("vnd.sec.contact.sim2".equals(accountType)) {
                    AccountTypeManager.getInstance(context).addLocalContactsAccount(
                    		accountName, accountType, dataSet, false);
                } else if ("com.android.contacts.sim".equals(accountType)) {
                    AccountTypeManager.getInstance(context).addLocalContactsAccount(
                    		accountName, accountType, dataSet, false);
                } else if ("com.android.contacts.subsim".equals(accountType)) {
                    AccountTypeManager.getInstance(context).addLocalContactsAccount(
                    		accountName, accountType, dataSet, false);
                } else if ("ztespecial_local.com".equals(accountType)) {
                    AccountTypeManager.getInstance(context).addLocalContactsAccount(
                    		accountName, accountType, dataSet, true);
                } else if ("ztespecial_sim.com".equals(accountType)) {
                    AccountTypeManager.getInstance(context).addLocalContactsAccount(
                    		accountName, accountType, dataSet, false);
                } else if ("ztespecial_usim.com".equals(accountType)) {
                    AccountTypeManager.getInstance(context).addLocalContactsAccount(
                    		accountName, accountType, dataSet, false);    
                } else if ("Local Phone Account".equals(accountType)) {
                    AccountTypeManager.getInstance(context).addLocalContactsAccount(
                    		accountName, accountType, dataSet, true);    
                } else if ("SIM Account".equals(accountType)) {
                    AccountTypeManager.getInstance(context).addLocalContactsAccount(
                    		accountName, accountType, dataSet, true);    
                } else if ("USIM Account".equals(accountType)) {
                    AccountTypeManager.getInstance(context).addLocalContactsAccount(
                    		accountName, accountType, dataSet, true);    
                } else if ("com.android.localphone".equals(accountType)) {
                    AccountTypeManager.getInstance(context).addLocalContactsAccount(
                    		accountName, accountType, dataSet, true);    
                } else if ("com.android.huawei.phone".equals(accountType)) {
                    AccountTypeManager.getInstance(context).addLocalContactsAccount(
                    		accountName, accountType, dataSet, true);    
                } else if ("com.android.huawei.phone.sim".equals(accountType)) {
                    AccountTypeManager.getInstance(context).addLocalContactsAccount(
                    		accountName, accountType, dataSet, true);    
                } else if ("com.lge.sync".equals(accountType)) {
                    AccountTypeManager.getInstance(context).addLocalContactsAccount(
                    		accountName, accountType, dataSet, true);    
                } else if ("Prepaid Numbers".equals(accountType)) {
                    // This is the last recognised type. An account type that matches none of these
                    // branches still gets its id but is not registered as local.
                    AccountTypeManager.getInstance(context).addLocalContactsAccount(
                    		accountName, accountType, dataSet, false);    
                }
        } else if (id == null) {
            // For an unknown key without createNew, -1 tells the caller that no id exists, and
            // nothing is added to the map.
            return -1;
        }
        
        return id;
    }
    
    /**
     * Stores the id under the key exactly as given, with no sentinel normalization. An empty
     * account must therefore be passed as "null" strings rather than nulls, or getAccountId will
     * not find it.
     */
    public static void setAccountId(String accountName, String accountType, String dataSet, int accountId) {
        
        AccountKey key = new AccountKey(accountName, accountType, dataSet);
        logger.d("setAccountId: accountName=" + logString(accountName) 
                + " accountType=" + logString(accountType)
                + " dataSet=" + logString(dataSet)
                + " key=" + key
                + " id=" + accountId);
        
        accountIds.put(key, accountId);
        // Raises the counter to at least this id so new ids continue after it. With the counter at
        // 3, setting id 7 makes the next new id 8; a lower id leaves the counter as it is.
        if(accountId > accountsCount.get()) {
            accountsCount.set(accountId);
        }        
    }
    
    /**
     * Map key over name, type and data set. It is mutable so the shared lookup key can be reset.
     */
    private final static class AccountKey {
        String accountName, accountType, dataSet;
        
        AccountKey() {
        }
        
        AccountKey(String accountName, String accountType, String dataSet) {
            this.accountName = accountName;
            this.accountType = accountType;
            this.dataSet = dataSet;
        }

		void reset(String accountName, String accountType, String dataSet) {
            this.accountName = accountName;
            this.accountType = accountType;
            this.dataSet     = dataSet;
		}
        
        @Override
        public boolean equals(Object o) {
            if(o == null || !(o instanceof AccountKey)) {
                return false;
            }
            AccountKey other = (AccountKey) o;
            
            // Works on local copies so that the USIM rewrite never changes a stored key.
            String localAccountName = this.accountName;
            String localOtherAccountName = other.accountName;
            
            String localAccountType = this.accountType;
            String localOtherAccountType = other.accountType;
            
	        // converting USIM,USIM2 local account to SIM,SIM2
	        if (localAccountName != null && localAccountName.startsWith("USIM")) {
	        	// Only names starting with "USIM" are rewritten, and replaceAll then changes every
	        	// occurrence, so "USIM2" becomes "SIM2" and matches a key named "SIM2". The data
	        	// set is compared as it is.
	        	localAccountName = localAccountName.replaceAll("USIM", "SIM");
	        } 
		    if (localOtherAccountName != null && localOtherAccountName.startsWith("USIM")) {
	        	localOtherAccountName = localOtherAccountName.replaceAll("USIM", "SIM");
	        }
		    
	        if (localAccountType != null && localAccountType.startsWith("USIM")) {
	        	localAccountType = localAccountType.replaceAll("USIM", "SIM");
	        } 
		    if (localOtherAccountType != null && localOtherAccountType.startsWith("USIM")) {
	        	localOtherAccountType = localOtherAccountType.replaceAll("USIM", "SIM");
	        }
            // TextUtils.equals treats two nulls as equal.
            return TextUtils.equals(localAccountName,  localOtherAccountName)
                    && TextUtils.equals(localAccountType, localOtherAccountType)
                    && TextUtils.equals(this.dataSet, other.dataSet);
        }
        
        @Override
        public int hashCode() {
            // Applies the same USIM-to-SIM rewrite as equals, so keys that equals counts as equal
            // also hash alike, which HashMap needs for lookup.
            int code = 0;
            String localAccountName = this.accountName;
            if (localAccountName != null && localAccountName.startsWith("USIM")) {
            	localAccountName = localAccountName.replaceAll("USIM", "SIM");
            }
            
            String localAccountType = this.accountType;
            if (localAccountType != null && localAccountType.startsWith("USIM")) {
            	localAccountType = localAccountType.replaceAll("USIM", "SIM");
            }
             
            // converting USIM,USIM2 local account to SIM,SIM2

            if (accountName != null) {
                // The original field is tested for null; the rewritten copy is non-null whenever
                // the original is.
                code += localAccountName.hashCode();
            }
            if (accountType != null) {
                code += localAccountType.hashCode();
            }
            if (dataSet != null) {
                code += dataSet.hashCode();
            }
            
            // Sum of the part hashes; a missing part adds nothing.
            return code;
        }
    }
}
