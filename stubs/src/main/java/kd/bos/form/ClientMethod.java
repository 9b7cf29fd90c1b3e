// Stand-in for the host platform (kd.bos): client app methods a mobile form may call.
package kd.bos.form;

public enum ClientMethod {
    ScanQRCode
}
