// Small working replacement for the UsbSerial library's UsbSerialInterface, which no registry here
// serves: the constants and calls that CaspMobileIO uses, with the values of USB CDC-ACM line coding.
package com.felhr.usbserial;

public interface UsbSerialInterface {
  // bDataBits of CDC SET_LINE_CODING
  int DATA_BITS_8 = 8;
  // bCharFormat of CDC SET_LINE_CODING
  int STOP_BITS_1 = 0;

  int FLOW_CONTROL_OFF = 0;
  int FLOW_CONTROL_RTS_CTS = 1;
  int FLOW_CONTROL_XON_XOFF = 3;

  boolean syncOpen();
  void syncClose();
  int syncWrite(byte[] buffer, int timeout);
  int syncRead(byte[] buffer, int timeout);
  void setBaudRate(int baudRate);
  void setDataBits(int dataBits);
  void setStopBits(int stopBits);
  // CDC's parity type: 0 none, 1 odd, 2 even, 3 mark, 4 space
  void setParity(int parity);
  void setFlowControl(int flowControl);
  void setDTR(boolean state);
  void setRTS(boolean state);
}
