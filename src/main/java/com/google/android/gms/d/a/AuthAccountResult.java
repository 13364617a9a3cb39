/*
 * Result of an account-auth call that can cross process boundaries as a safe parcel. It holds a
 * format version, a ConnectionResult code and an optional resolution Intent. getStatus reduces the
 * code to success or cancel. writeToParcel emits the three fields, and AuthAccountResultCreator
 * reads them back into the package-private constructor.
 */
package com.google.android.gms.d.a;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Parcelable result that carries a version, a connection result code and an optional Intent.
 */
public class AuthAccountResult extends AbstractSafeParcelable implements Result {
  /**
   * The Parcelable contract needs this static CREATOR; the reading logic lives in
   * AuthAccountResultCreator.
   */
  public static final Parcelable.Creator<AuthAccountResult> CREATOR = new AuthAccountResultCreator();
  
  private Intent rawAuthResolutionIntent;
  
  /**
   * Written as field 1. A parcel that is read back keeps whatever version its writer set, which
   * need not be 2.
   */
  private final int versionCode;
  
  private int connectionResultCode;
  
  /**
   * The default is ConnectionResult.SUCCESS with no Intent, which reports Status.RESULT_SUCCESS.
   */
  public AuthAccountResult() {
    this(ConnectionResult.SUCCESS, null);
  }
  
  /**
   * Used by the creator to restore every field as it was read, version included.
   */
  AuthAccountResult(int versionCode, int connectionResultCode, Intent rawAuthResolutionIntent) {
    this.versionCode = versionCode;
    this.connectionResultCode = connectionResultCode;
    this.rawAuthResolutionIntent = rawAuthResolutionIntent;
  }
  
  /**
   * Public construction always uses version 2.
   */
  public AuthAccountResult(int connectionResultCode, Intent rawAuthResolutionIntent) {
    this(2, connectionResultCode, rawAuthResolutionIntent);
  }
  
  /**
   * Only ConnectionResult.SUCCESS maps to Status.RESULT_SUCCESS; every other code gives
   * Status.RESULT_CANCELED.
   */
  @Override
  public Status getStatus() {
    // For example, a code that asks for resolution still gives RESULT_CANCELED, even when an
    // Intent is present.
    if (this.connectionResultCode == ConnectionResult.SUCCESS)
      return Status.RESULT_SUCCESS; 
    return Status.RESULT_CANCELED;
  }
  
  public int getConnectionResultCode() {
    return this.connectionResultCode;
  }
  
  public Intent getRawAuthResolutionIntent() {
    return this.rawAuthResolutionIntent;
  }
  
  /**
   * Field numbers 1 to 3 must match the reader in AuthAccountResultCreator. The header value
   * closes the written block.
   */
  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    int header = SafeParcelWriter.beginObjectHeader(parcel);
    SafeParcelWriter.writeInt(parcel, 1, this.versionCode);
    SafeParcelWriter.writeInt(parcel, 2, getConnectionResultCode());
    // With the last argument false, a null Intent writes no field 3 at all, and the creator then
    // leaves it null.
    SafeParcelWriter.writeParcelable(parcel, 3, getRawAuthResolutionIntent(), flags, false);
    SafeParcelWriter.finishObjectHeader(parcel, header);
  }
}
