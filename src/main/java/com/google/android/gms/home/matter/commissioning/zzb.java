/*
 * Collects the fields of a share-device request through chained setters, each returning the same
 * builder, and turns them into a ShareDeviceRequest in build. Commissioning window, device
 * descriptor and device name are required: their setters reject null, and build throws until all
 * three are set, while room name and network location may stay null.
 */
package com.google.android.gms.home.matter.commissioning;

import com.google.android.gms.home.matter.common.DeviceDescriptor;
import com.google.android.gms.home.matter.common.NetworkLocation;

import java.util.Objects;

/**
 * Concrete implementation of the {@link ShareDeviceRequest.Builder}.
 */
final class zzb implements ShareDeviceRequest.Builder {
  private CommissioningWindow zza;
  private DeviceDescriptor zzb;
  private String zzc;
  private String zzd;
  private NetworkLocation zze;

  @Override
  public final ShareDeviceRequest build() {
    if (this.zza != null
        && this.zzb != null
        && this.zzc != null) {
      return new ShareDeviceRequest(
          this.zza,
          this.zzb,
          this.zzc,
          this.zzd,
          this.zze);
    }
    // Names each missing required field in order; with only the window set the message is "Missing
    // required properties: deviceDescriptor deviceName".
    StringBuilder stringBuilder = new StringBuilder();
    if (this.zza == null) {
      stringBuilder.append(" commissioningWindow");
    }
    if (this.zzb == null) {
      stringBuilder.append(" deviceDescriptor");
    }
    if (this.zzc == null) {
      stringBuilder.append(" deviceName");
    }
    throw new IllegalStateException(
        "Missing required properties:".concat(stringBuilder.toString()));
  }

  @Override
  public final ShareDeviceRequest.Builder setCommissioningWindow(
      CommissioningWindow commissioningWindow) {
    Objects.requireNonNull(commissioningWindow, "Null commissioningWindow");
    this.zza = commissioningWindow;
    return this;
  }

  @Override
  public final ShareDeviceRequest.Builder setDeviceDescriptor(
      DeviceDescriptor deviceDescriptor) {
    Objects.requireNonNull(deviceDescriptor, "Null deviceDescriptor");
    this.zzb = deviceDescriptor;
    return this;
  }

  @Override
  public final ShareDeviceRequest.Builder setDeviceName(String deviceName) {
    Objects.requireNonNull(deviceName, "Null deviceName");
    this.zzc = deviceName;
    return this;
  }

  @Override
  public final ShareDeviceRequest.Builder setNetworkLocation(NetworkLocation networkLocation) {
    // Unlike the required setters, this accepts null, and build passes it into the request
    // unchanged.
    this.zze = networkLocation;
    return this;
  }

  @Override
  public final ShareDeviceRequest.Builder setRoomName(String roomName) {
    this.zzd = roomName;
    return this;
  }
}
