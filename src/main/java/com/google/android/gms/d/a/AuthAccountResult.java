package com.google.android.gms.d.a;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Parcelable result that carries a version, a status code and an optional Intent.
 */
public class AuthAccountResult extends AbstractSafeParcelable implements Result {
  public static final Parcelable.Creator<AuthAccountResult> CREATOR = new AuthAccountResultCreator();
  
  private Intent c;
  
  private final int a;
  
  private int b_3;
  
  /**
   * The default is status 0 with no Intent, which reports Status.RESULT_SUCCESS.
   */
  public AuthAccountResult() {
    this(0, null);
  }
  
  AuthAccountResult(int versionCode, int statusCode, Intent data) {
    this.a = versionCode;
    this.b_3 = statusCode;
    this.c = data;
  }
  
  /**
   * Public construction always uses version 2.
   */
  public AuthAccountResult(int statusCode, Intent data) {
    this(2, statusCode, data);
  }
  
  /**
   * Only status 0 maps to Status.RESULT_SUCCESS; every other code gives Status.RESULT_CANCELED.
   */
  @Override
  public Status getStatus() {
    if (this.b_3 == 0)
      return Status.RESULT_SUCCESS; 
    return Status.RESULT_CANCELED;
  }
  
  public int b() {
    return this.b_3;
  }
  
  public Intent c() {
    return this.c;
  }
  
  /**
   * Field numbers 1 to 3 must match the reader in AuthAccountResultCreator. The header value
   * closes the written block.
   */
  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    int header = SafeParcelWriter.beginObjectHeader(parcel);
    SafeParcelWriter.writeInt(parcel, 1, this.a);
    SafeParcelWriter.writeInt(parcel, 2, b());
    SafeParcelWriter.writeParcelable(parcel, 3, c(), flags, false);
    SafeParcelWriter.finishObjectHeader(parcel, header);
  }
}
