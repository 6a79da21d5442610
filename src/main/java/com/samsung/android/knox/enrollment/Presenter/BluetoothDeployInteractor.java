/*
 * Hands a device-enrollment link to nearby devices over Bluetooth LE. start() opens a GATT server
 * with one primary service holding one readable characteristic, then advertises that service UUID
 * so scanners can find it and connect. stop() undoes the two steps in reverse order. A connected
 * device reads the characteristic and gets a URI built from the LoginInfo, served piece by piece
 * according to the requested offset. Connected devices are tracked in a thread-safe list shared by
 * the GATT callbacks and stopGattServer, and a device that disconnects has its pairing removed.
 */
package com.samsung.android.knox.enrollment.Presenter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;

import com.samsung.android.knox.enrollment.Model.ContextRepository;
import com.samsung.android.knox.enrollment.Model.LoginInfo;
import com.samsung.android.knox.enrollment.Utils.ReflectionUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

class BluetoothDeployInteractor implements NfcDeployer {
  /**
   * The advertisement carries SERVICE_UUID and the GATT service is created with the same UUID, so
   * discovery depends on the two matching.
   */
  private static UUID SERVICE_UUID = UUID.fromString("93FB4E84-CCF1-4ED9-BD24-053267701B25");
  private static UUID CHARACTERISTIC_UUID = UUID.fromString("CD28E457-4026-4270-A99F-F9BC20182E15");
  private Context context;
  private LoginInfo deployConfig;
  private ContextRepository settings;

  private BluetoothAdapter bluetoothAdapter;
  private BluetoothLeAdvertiser advertiser;
  private BluetoothManager bluetoothManager;
  private BluetoothGattServer gattServer;
  private BluetoothGattService gattService;
  /**
   * Copy-on-write, so stopGattServer can iterate while connection callbacks on other threads add
   * or remove entries without a ConcurrentModificationException.
   */
  private List<BluetoothDevice> connectedDevices;

  BluetoothDeployInteractor(Context context, LoginInfo deployConfig, ContextRepository settings) {
    this.context = context;
    this.settings = settings;
    this.deployConfig = deployConfig;
    connectedDevices = new CopyOnWriteArrayList<BluetoothDevice>();
    bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    bluetoothAdapter = bluetoothManager.getAdapter();
  }

  /**
   * Keeps connectedDevices free of duplicates. When a known device disconnects, it first tries
   * removeBond and logs any Throwable instead of propagating it, then drops the device from the
   * list. A disconnect from a device not in the list does nothing.
   */
  private void updateDeviceConnection(BluetoothDevice device, boolean connected) {
    if (connected) {
      if (!connectedDevices.contains(device)) {
        Log.d("KDA:BTDeployInteractor", "postDeviceChange add");
        connectedDevices.add(device);
      }
    } else if (connectedDevices.contains(device)) {
      Log.d("KDA:BTDeployInteractor", "postDeviceChange remove");

      try {
        Log.d("KDA:BTDeployInteractor", "removeBond - ret : " + removeBond(device));
      } catch (Throwable th) {
        Log.d("KDA:BTDeployInteractor", "exception : " + th.getMessage());
        th.printStackTrace();
      }
      connectedDevices.remove(device);
    }
  }

  /**
   * Only logs the result. advertiser is not reset here, so isNdefPushEnabled reflects whether an
   * advertiser was obtained, not whether advertising actually started.
   */
  private AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
    @Override
    public void onStartFailure(int errorCode) {
      Log.d("KDA:BTDeployInteractor", "Advertise Failed: " + errorCode);
    }

    @Override
    public void onStartSuccess(AdvertiseSettings settingsInEffect) {
      Log.d("KDA:BTDeployInteractor", "Advertise Started");
    }
  };

  private BluetoothGattServerCallback gattServerCallback = new BluetoothGattServerCallback() {
    @Override public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
      super.onConnectionStateChange(device, status, newState);
      Log.d("KDA:BTDeployInteractor",
          "onConnectionStateChange : " + device + ", " + status + ", " + newState);
      // Intermediate states such as connecting and disconnecting are ignored.
      if (newState == BluetoothGatt.STATE_CONNECTED) {
        updateDeviceConnection(device, true);
      } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
        // gattServer is null once stopGattServer has run, and the check keeps a late disconnect
        // callback from touching a closed server.
        if (gattServer != null) {
          gattServer.cancelConnection(device);
        }
        updateDeviceConnection(device, false);
      }
    }

    @Override
    public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
        BluetoothGattCharacteristic characteristic) {
      Log.d("KDA:BTDeployInteractor",
          "onCharacteristicReadRequest " + characteristic.getUuid().toString());
      super.onCharacteristicReadRequest(device, requestId, offset, characteristic);

      // The URI is rebuilt on every read request, including each chunk of a long read, so the
      // chunks line up only while the LoginInfo values stay unchanged between requests.
      try {
        byte[] response = ("smdm://umc.html?program=NFC_ENROLL" + "&mdm_token="
            + deployConfig.profileId + ":CL" + (isNullOrEmpty(deployConfig.countryCode)
            ? "" : "&countryiso_code=" + deployConfig.countryCode) + (isNullOrEmpty(
            deployConfig.modelNumber) ? "" : "&model_number=" + deployConfig.modelNumber) + (
            isNullOrEmpty(deployConfig.wifiConfig) ? ""
                : "&wifi_config=" + deployConfig.wifiConfig) + (
            isNullOrEmpty(deployConfig.email) ? ""
                : "&email=" + URLEncoder.encode(deployConfig.email, "utf-8")) + (
            isNullOrEmpty(deployConfig.serviceType) ? ""
                : "&service_type=" + deployConfig.serviceType)
            + (isNullOrEmpty(deployConfig.deviceProductType) ? "" : (deployConfig.deviceProductType
            .equals("Wearable")) ? "&serviceType=" + deployConfig.serviceType
            : "")
            + (isNullOrEmpty(deployConfig.deviceProductType) ? ""
            : "&deviceProductType=" + deployConfig.deviceProductType)).getBytes();

        // An offset past the end gets a single zero byte at offset 0. An offset equal to the
        // length falls through and is answered with an empty array.
        if (offset > response.length) {
          gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, new byte[] { 0 });
          return;
        }

        // Long reads arrive in chunks; answer with the part starting at the requested offset
        byte[] data = new byte[response.length - offset];
        // Example: for a 300-byte URI read at offset 22, data holds bytes 22 to 299 (278 bytes).
        // The client then asks again starting after the bytes it actually received.
        System.arraycopy(response, offset, data, 0, response.length - offset);
        // Only the deployed characteristic is answered with data. Any other UUID gets GATT_FAILURE
        // with no payload.
        if (CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
          gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, data);
        } else {
          gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null);
        }
      } catch (UnsupportedEncodingException e) {
        Log.d("KDA:BTDeployInteractor", "UnsupportedEncodingException");
        e.printStackTrace();
      }
    }
  };

  /**
   * Treats the literal text NULL, in any letter case, the same as null or empty, so such a value
   * is left out of the URI.
   */
  private boolean isNullOrEmpty(String token) {
    return TextUtils.isEmpty(token) || token.equalsIgnoreCase("NULL");
  }

  private void startAdvertising() {
    Log.d("KDA:BTDeployInteractor", "startAdvertising");
    // getBluetoothLeAdvertiser returns null when Bluetooth is off or LE advertising is
    // unsupported. In that case nothing is advertised and isNdefPushEnabled stays false.
    advertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
    if (advertiser == null) {
      return;
    }

    // Connectable, so readers can open a GATT link. Timeout 0 keeps advertising running until
    // stopAdvertising, and it uses high transmit power.
    AdvertiseSettings settings = new AdvertiseSettings.Builder()
        .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
        .setConnectable(true)
        .setTimeout(0)
        .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
        .build();

    // Scanners find the service by SERVICE_UUID alone; the device name is not broadcast.
    AdvertiseData data = new AdvertiseData.Builder()
        .setIncludeDeviceName(false)
        .addServiceUuid(new ParcelUuid(SERVICE_UUID))
        .build();

    advertiser.startAdvertising(settings, data, advertiseCallback);
  }

  private void stopAdvertising() {
    Log.d("KDA:BTDeployInteractor", "stopAdvertising");
    if (advertiser != null) {
      advertiser.stopAdvertising(advertiseCallback);
      // Cleared so that isNdefPushEnabled reports false after stop().
      advertiser = null;
    }
  }

  private void startGattServer() {
    Log.d("KDA:BTDeployInteractor", "initServer");
    // openGattServer registers gattServerCallback, and every later connection change and read
    // request arrives through it.
    gattServer = bluetoothManager.openGattServer(context, gattServerCallback);
    gattService = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    // With deploy pairing on, reads need an encrypted, MITM-protected link, so the reader must
    // pair before it can read. Otherwise any connected device can read. These pairings are what
    // removeBond drops on disconnect.
    int permissions =
        settings.isDeployPairing() ? BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM
            : BluetoothGattCharacteristic.PERMISSION_READ;
    BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
        CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_READ
        | BluetoothGattCharacteristic.PROPERTY_WRITE, permissions);
    gattService.addCharacteristic(characteristic);
    // addService completes asynchronously, so the logged boolean only shows that the request was
    // accepted.
    Log.d("KDA:BTDeployInteractor", "Service added = " + gattServer.addService(gattService));
  }

  private void stopGattServer() {
    Log.d("KDA:BTDeployInteractor", "shutdownServer");
    if (gattServer == null) {
      return;
    }

    // Each link is cancelled before the list is cleared. A disconnect callback that arrives
    // afterwards finds the device missing from the list, so removeBond is not called for it.
    for (BluetoothDevice device : connectedDevices) {
      gattServer.cancelConnection(device);
    }
    connectedDevices.clear();
    gattServer.removeService(gattService);
    gattServer.close();
    gattServer = null;
  }

  /**
   * The server and its service are set up before advertising begins, so a device drawn in by the
   * advertisement finds the service already present.
   */
  @Override
  public void start() {
    startGattServer();
    startAdvertising();
  }

  @Override
  public void onResumeCheck() {

  }

  /**
   * Invokes the BluetoothDevice method named removeBond, found through ReflectionUtils, with no
   * arguments and casts its result to Boolean.
   */
  public boolean removeBond(BluetoothDevice device) {
    return (Boolean) ReflectionUtils
        .invoke(device, null, ReflectionUtils.findMethod(BluetoothDevice.class, "removeBond"));
  }

  /**
   * Advertising stops first, so no new device is attracted while the server is torn down.
   */
  @Override
  public void stop() {
    stopAdvertising();
    stopGattServer();
  }

  /**
   * True from a start() that obtained an advertiser until stop(). DeploymentPresenterImpl uses it
   * to decide whether a paused activity means the step is done.
   */
  @Override
  public boolean isNdefPushEnabled() {
    return advertiser != null;
  }

}
