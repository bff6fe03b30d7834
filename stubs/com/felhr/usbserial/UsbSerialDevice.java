// Small working replacement for the UsbSerial library's UsbSerialDevice, which no registry here
// serves, written from CaspMobileIO's calls: a USB CDC-ACM serial driver over the
// UsbDeviceConnection it is handed. Reads go through a UsbRequest, so they need Android 8.0 (API 26).
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

public class UsbSerialDevice implements UsbSerialInterface {

  private static final int CDC_REQTYPE_HOST2DEVICE = 0x21;
  private static final int CDC_SET_LINE_CODING = 0x20;
  private static final int CDC_SET_CONTROL_LINE_STATE = 0x22;
  private static final int CDC_TIMEOUT = 5000;

  private final UsbDeviceConnection m_connection;
  private final UsbInterface m_dataInterface;
  private final int m_controlIndex;
  private UsbEndpoint m_outEndpoint = null;
  private UsbRequest m_inRequest = null;
  // dwDTERate (little endian), bCharFormat, bParityType, bDataBits: 9600 baud, 8N1
  private final byte[] m_lineCoding = {(byte) 0x80, 0x25, 0, 0, 0, 0, 8};
  // bit 0 DTR, bit 1 RTS
  private int m_controlLines = 0;

  private UsbSerialDevice(UsbDeviceConnection connection, UsbInterface dataInterface, int controlIndex) {
    m_connection = connection;
    m_dataInterface = dataInterface;
    m_controlIndex = controlIndex;
  }

  /**
   * Returns null when the device has no CDC data interface with a bulk IN and a bulk OUT endpoint.
   * Line coding and control line requests go to its CDC communication interface, else to 0.
   */
  public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
    UsbInterface dataInterface = findDataInterface(device);
    if (dataInterface == null)
      return null;
    int controlIndex = 0;
    for (int i = 0; i < device.getInterfaceCount(); i++) {
      if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
        controlIndex = device.getInterface(i).getId();
        break;
      }
    }
    return new UsbSerialDevice(connection, dataInterface, controlIndex);
  }

  public static boolean isSupported(UsbDevice device) {
    return findDataInterface(device) != null;
  }

  private static UsbInterface findDataInterface(UsbDevice device) {
    for (int i = 0; i < device.getInterfaceCount(); i++) {
      UsbInterface usbif = device.getInterface(i);
      if (usbif.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA
          && bulkEndpoint(usbif, UsbConstants.USB_DIR_IN) != null
          && bulkEndpoint(usbif, UsbConstants.USB_DIR_OUT) != null)
        return usbif;
    }
    return null;
  }

  private static UsbEndpoint bulkEndpoint(UsbInterface usbif, int direction) {
    for (int i = 0; i < usbif.getEndpointCount(); i++) {
      UsbEndpoint ep = usbif.getEndpoint(i);
      if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == direction)
        return ep;
    }
    return null;
  }

  @Override
  public boolean syncOpen() {
    m_outEndpoint = bulkEndpoint(m_dataInterface, UsbConstants.USB_DIR_OUT);
    m_inRequest = new UsbRequest();
    if (!m_inRequest.initialize(m_connection, bulkEndpoint(m_dataInterface, UsbConstants.USB_DIR_IN))) {
      syncClose();
      return false;
    }
    return sendLineCoding();
  }

  @Override
  public void syncClose() {
    if (m_inRequest != null)
      m_inRequest.close();
    m_inRequest = null;
    m_outEndpoint = null;
  }

  @Override
  public int syncWrite(byte[] buffer, int timeout) {
    return m_connection.bulkTransfer(m_outEndpoint, buffer, buffer.length, timeout);
  }

  /**
   * Waits up to timeout ms (0 waits for ever) and returns the bytes read, 0 on a timeout, -1 when
   * the read cannot be queued.
   */
  @Override
  public int syncRead(byte[] buffer, int timeout) {
    ByteBuffer buf = ByteBuffer.wrap(buffer);
    if (!m_inRequest.queue(buf))
      return -1;
    try {
      m_connection.requestWait(timeout);
    } catch (TimeoutException e) {
      m_inRequest.cancel();
      return 0;
    }
    return buf.position();
  }

  @Override
  public void setBaudRate(int baudRate) {
    for (int i = 0; i < 4; i++)
      m_lineCoding[i] = (byte) (baudRate >> (8 * i));
    sendLineCoding();
  }

  @Override
  public void setDataBits(int dataBits) {
    m_lineCoding[6] = (byte) dataBits;
    sendLineCoding();
  }

  @Override
  public void setStopBits(int stopBits) {
    m_lineCoding[4] = (byte) stopBits;
    sendLineCoding();
  }

  @Override
  public void setParity(int parity) {
    m_lineCoding[5] = (byte) parity;
    sendLineCoding();
  }

  // CDC-ACM has no flow control request.
  @Override
  public void setFlowControl(int flowControl) {
  }

  @Override
  public void setDTR(boolean state) {
    setControlLine(1, state);
  }

  @Override
  public void setRTS(boolean state) {
    setControlLine(2, state);
  }

  private void setControlLine(int bit, boolean state) {
    m_controlLines = state ? (m_controlLines | bit) : (m_controlLines & ~bit);
    m_connection.controlTransfer(CDC_REQTYPE_HOST2DEVICE, CDC_SET_CONTROL_LINE_STATE, m_controlLines,
      m_controlIndex, null, 0, CDC_TIMEOUT);
  }

  private boolean sendLineCoding() {
    return m_connection.controlTransfer(CDC_REQTYPE_HOST2DEVICE, CDC_SET_LINE_CODING, 0, m_controlIndex,
      m_lineCoding, m_lineCoding.length, CDC_TIMEOUT) >= 0;
  }
}
