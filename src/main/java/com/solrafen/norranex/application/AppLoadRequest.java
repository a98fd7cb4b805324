/*
 * Describes which app to load: its id, the branch, whether the branch was chosen, an update state
 * and a flag to skip the update check. It is Parcelable. putExtra and extractResult carry it
 * inside an Intent as a marshalled byte array under the "appLoadRequest" extra, not as a
 * Parcelable extra.
 */
package com.solrafen.norranex.application;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public class AppLoadRequest implements Parcelable {
  private long appId;

  private int branch;
  private boolean branchSelected;
  private int updateState;
  private boolean isNotCheckUpdate;

  /**
   * branchSelected and isNotCheckUpdate start false, and updateState starts at 0.
   */
  public AppLoadRequest(long appId, int branch) {
    this.appId = appId;
    this.branch = branch;
    this.updateState = 0;
  }

  /**
   * Reads the fields in exactly the order writeToParcel writes them: branch, branchSelected,
   * appId, updateState, isNotCheckUpdate. Changing either side alone misreads every later field.
   */
  protected AppLoadRequest(Parcel in) {
    branch = in.readInt();
    // Booleans travel as one byte, 1 for true; any other byte value reads as false.
    branchSelected = in.readByte() == 1;
    appId = in.readLong();
    updateState = in.readInt();
    isNotCheckUpdate = in.readByte() == 1;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(getBranch());
    dest.writeByte((byte) (isBranchSelected() ? 1 : 0));
    dest.writeLong(getAppId());
    dest.writeInt(getUpdateState());
    dest.writeByte((byte) (isNotCheckUpdate() ? 1 : 0));
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public long getAppId() {
    return appId;
  }

  public void setUpdateState(int updateState) {
    this.updateState = updateState;
  }

  public int getUpdateState() {
    return updateState;
  }

  public int getBranch() {
    return branch;
  }

  public void setBranch(int branch) {
    this.branch = branch;
  }

  public boolean isBranchSelected() {
    return branchSelected;
  }

  public void setBranchSelected(boolean branchSelected) {
    this.branchSelected = branchSelected;
  }

  public boolean isNotCheckUpdate() {
    return isNotCheckUpdate;
  }

  public void setNotCheckUpdate(boolean notCheckUpdate) {
    isNotCheckUpdate = notCheckUpdate;
  }

  @Override
  public String toString() {
    return "appId - " + appId +
      ", updateState - " + updateState +
      ", branch - " + (branch == 0 ? "dev" : "prod") +
      ", isBranchSelected - " + branchSelected +
      ", isNotCheckUpdate - " + isNotCheckUpdate;

  }

  public static final Creator<AppLoadRequest> CREATOR = new Creator<AppLoadRequest>() {
    @Override
    public AppLoadRequest createFromParcel(Parcel in) {
      return new AppLoadRequest(in);
    }

    @Override
    public AppLoadRequest[] newArray(int size) {
      return new AppLoadRequest[size];
    }
  };

  public static boolean hasResult(Intent data) {
    return data != null && data.hasExtra("appLoadRequest");
  }

  /**
   * Returns null when the intent is null or lacks the extra.
   */
  public static AppLoadRequest extractResult(Intent data) {
    AppLoadRequest result = null;
    if (hasResult(data)) {
      byte[] bytes = data.getByteArrayExtra("appLoadRequest");

      Parcel parcel = Parcel.obtain();
      parcel.unmarshall(bytes, 0, bytes.length);
      // unmarshall leaves the position at the end of the data, so it must be rewound for
      // createFromParcel to read from the first field.
      parcel.setDataPosition(0);
      result = CREATOR.createFromParcel(parcel);
    }
    return result;
  }


  public static void putExtra(Intent intent, AppLoadRequest result) {
    Parcel parcel = Parcel.obtain();
    result.writeToParcel(parcel, 0);
    // marshall copies all of the parcel's data, whatever the current position.
    parcel.setDataPosition(0);

    intent.putExtra("appLoadRequest", parcel.marshall());
  }
}
