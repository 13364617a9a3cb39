/*
 * Provides typed access over the default shared preferences: debug, QA and simulation flags, build
 * details, web app storage and a device identifier. Each getter holds its own default, so an unset
 * key reads as that default; several of these defaults are true. resetState returns the recovery,
 * UUID, migration and sleep values to false or zero in one pass. getHardwareInfo rebuilds the
 * device string on every call and stores it encrypted in a small JSON record. It uses the keystore
 * when possible and falls back to CryptoUtils keyed by the persistent id bytes.
 */
package com.ib.banking.persistent;

import android.content.Context;

import com.ib.banking.app.BankingApp;
import com.ib.banking.app.DeviceInfo;
import com.ib.banking.logging.Logger;
import com.ib.platform.PlatformConfig;
import com.ib.util.CryptoUtils;
import com.ib.util.DeviceUtils;
import com.ib.util.StringUtils;

import org.json.JSONObject;

/**
 * Typed access to the default shared preferences.
 */
public class BankingPreferences extends PreferencesWrapper implements PlatformConfig {

    /**
     * A null name makes the base class use the app's default shared preferences.
     */
    public BankingPreferences(Context context){
        super(null, context);
    }

    //// Settings
    public void setExtendedLog(boolean value) {
        putBoolean("EXTENDED_LOG", value);
    }

    public void setQaMode(boolean value) {
        putBoolean("IB_KEY_QA_MODE", value);
    }

    public void setSimulateFingerprintUnavailable(boolean value) {
        putBoolean("SIMULATE_FINGERPRINT_NOT_AVAILABLE", value);
    }

    /**
     * getFlag reads false when the key is absent, so the simulation is off unless it has been set
     * explicitly.
     */
    public boolean isSimulateFingerprintUnavailable() {
        return getFlag("SIMULATE_FINGERPRINT_NOT_AVAILABLE");
    }

    public void setPublicNetwork(boolean value) {
        putBoolean("PUBLIC_NETWORK", value);
    }

    public String getBankingSite() {
        return getString("BANKING_SITE", null);
    }

    public boolean isIbKeyEnabled() {
        return getBoolean("IB_KEY_ENABLED", false);
    }

    public void setIbKeyEnabled(boolean value) {
        putBoolean("IB_KEY_ENABLED", value);
    }

    public String getBettingWebappData() {
        return getStringOrNull("BETTING_WEBAPP_DATA_STORAGE");
    }

    public void setBettingWebappData(String webappData) {
        Logger.logInfo("Betting Webapp storage="+webappData);
        putString("BETTING_WEBAPP_DATA_STORAGE", webappData);
    }

    public void clearBettingWebappData(){
        remove("BETTING_WEBAPP_DATA_STORAGE");
        Logger.logInfo("Removed Betting Storage");
    }

    @Override
    public boolean isPublicNetwork() {
        // PUBLIC_NETWORK reads as true until something writes it.
        return getBoolean("PUBLIC_NETWORK", true);
    }

    @Override
    public boolean isQaMode() {
        return getBoolean("IB_KEY_QA_MODE", false);
    }

    @Override
    public int getIbKeySleep() {
        return getIntOrZero("IB_KEY_SLEEP");
    }

    public void setIbKeyMigrateFailed(boolean value){
        putBoolean("IB_KEY_MIGRATE_FAILED", value);
    }

    @Override
    public boolean isDebug() {
        // An unset DEBUG key reads as true.
        return getBoolean("DEBUG", true);
    }

    @Override
    public boolean isExtendedLog() {
        return getBoolean("EXTENDED_LOG", true);
    }

    @Override
    public boolean isUuidChanged() {
        return getFlag("UUID_CHANGED");
    }

    @Override
    public void setUuidChanged(boolean value){
        putBoolean("UUID_CHANGED", value);
    }

    @Override
    public void setUuidRecoveryDeclined(boolean value){
        putBoolean("IB_KEY_UUID_RECOVERY_DECLINED", value);
    }

    @Override
    public boolean isSimulateChangeUuid() {
        return getFlag("IB_KEY_SIMULATE_CHANGE_UUID");
    }

    @Override
    public boolean isSimulateEligibleUuid() {
        return getFlag("IB_KEY_SIMULATE_ELIGIBLE_UUID");
    }

    @Override
    public void setSimulateChangeUuid(boolean value){
        putBoolean("IB_KEY_SIMULATE_CHANGE_UUID", value);
    }

    @Override
    public void setSimulateEligibleUuid(boolean value){
        putBoolean("IB_KEY_SIMULATE_ELIGIBLE_UUID", value);
    }

    public void setIbKeySleep(int value) {
        putInt("IB_KEY_SLEEP", value);
    }

    public void setRecoveryDialogDeclined(boolean declined){
        putBoolean("IB_KEY_RECOVERY_DIALOG_DECLINED", declined);
    }

    public void setBuildId(String value){
        putString("BUILD_ID", value);
    }

    public void setVersion(String value){
        putString("VERSION", value);
    }
    public void setBuildDate(String value){
        putString("BUILD_DATE", value);
    }
    public void setBuildBranch(String value){
        putString("BUILD_BRANCH", value);
    }
    public void setWebViewVersion(String value){
        putString("WEB_VIEW_VERSION", value);
    }

    public void setMigrateCheckCounter(int counter){
        putInt("IB_KEY_MIGRATE_CHECK_COUNTER", counter);
    }

    public void setSimulateMigrationPossible(boolean value){
        putBoolean("IB_KEY_SIMULATE_MIGRATION_POSSIBLE", value);
    }

    @Override
    public void resetState() {
        setRecoveryDialogDeclined(false);

        setSimulateChangeUuid(false);

        setSimulateEligibleUuid(false);

        setUuidChanged(false);

        setUuidRecoveryDeclined(false);

        setSimulateMigrationPossible(false);

        setIbKeyMigrateFailed(false);

        setIbKeySleep(0);

        setMigrateCheckCounter(0);
    }

    public String getUid() {
        return getStringOrNull("UID");
    }

    public void setUid(String uid) {
        putString("UID", uid);
    }

    public String getHardwareInfo() {
        // The stored value is decrypted and a fresh value is built on every call. The store is
        // rewritten and the fresh value returned when nothing was stored, decryption came back
        // empty, or the two differ. For example, stored "A-x" and generated "A-y" means "A-y" is
        // stored and returned.
        String encryptedValue = readEncryptedValue("HARDWARE_INFO");

        String generatedValue = buildHardwareInfo();

        if(StringUtils.isEmpty(encryptedValue)
                || !StringUtils.areEqual(encryptedValue, generatedValue)){

            setHardwareInfo(generatedValue);
            return generatedValue;
        }

        return encryptedValue;
    }

    private static String buildHardwareInfo() {

        // getHardwareId gets null as its first argument and the application as its context.
        String hardwareHash = DeviceUtils.getHardwareId(null, BankingApp.getInstance());
        String persistentId = DeviceInfo.getInstance().getPersistentId();

        // The result is the persistent id, a hyphen, then the hardware hash.
        return persistentId + '-' + hardwareHash;
    }

    public void setHardwareInfo(String hardwareInfo) {
        storeEncryptedValue("HARDWARE_INFO", hardwareInfo);
    }

    private void storeEncryptedValue(String key, String value) {

        // The keystore is tried first. Empty values are never encrypted or stored.
        String encrypted = null;
        boolean fallbackEncrypt = false;

        try
        {
            if (StringUtils.isNotEmpty(value))
            {
                encrypted = BankingKeyStoreAccessor.encryptPrivateData(value);
            }
        }
        catch(Throwable t)
        {
            Logger.logError(t);
        }

        // The fallback runs when the keystore step threw or returned an empty result. It encrypts
        // with the persistent id bytes as key material and Base64-encodes the output.
        if (StringUtils.isEmpty(encrypted) && StringUtils.isNotEmpty(value)) {

            try {
                encrypted =
                        CryptoUtils.encodeBase64(CryptoUtils.encrypt(value, DeviceInfo.getInstance().getPersistentId().getBytes()));
                fallbackEncrypt = true;
                Logger.logInfo(String.format("BankingPreferences.storeEncryptedValue: fallback encryption for '%s'", key));
            }
            catch (Throwable e) {
                Logger.logError(e);
            }
        }

        // If both attempts produced nothing, the previously stored record is left unchanged.
        if (StringUtils.isEmpty(encrypted))
        {
            return;
        }

        // The record pairs the ciphertext with a flag that tells readEncryptedValue which
        // decryption to use, for example {"value":"…","fallback_encrypt":true}.
        JSONObject jsonPrivateData = new JSONObject();
        try
        {
            jsonPrivateData.put("value", encrypted);
            jsonPrivateData.put("fallback_encrypt", fallbackEncrypt);
            putString(key, jsonPrivateData.toString());
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    private String readEncryptedValue(String key) {
        // A missing key, unparsable JSON or an empty value each read as null.
        final String raw = getStringOrNull(key);
        if (StringUtils.isEmpty(raw))
        {
            return null;
        }

        final String encrypted;
        boolean fallbackEncrypt = false;
        try
        {
            JSONObject jsonPrivateData = new JSONObject(raw);
            encrypted = jsonPrivateData.optString("value");
            // optBoolean gives false when the field is absent, so such a record is decrypted
            // through the keystore.
            fallbackEncrypt = jsonPrivateData.optBoolean("fallback_encrypt");
        }
        catch (Throwable e) {
            Logger.logError(e);
            return null;
        }

        if (StringUtils.isEmpty(encrypted))
        {
            return null;
        }

        String decoded = "";
        // Decryption mirrors storeEncryptedValue. Either path may return null, and getHardwareInfo
        // then treats the value as absent.
        if(!fallbackEncrypt) {
            decoded  = BankingKeyStoreAccessor.decryptPrivateData(encrypted);
        } else {
            byte[] encryptedBytes = CryptoUtils.decodeBase64(encrypted);
            decoded = (encryptedBytes != null) ? CryptoUtils.decrypt(encryptedBytes, DeviceInfo.getInstance().getPersistentId().getBytes()) : null;
        }
        return decoded;
    }

}
