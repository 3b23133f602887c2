/*
 * Stand-in for Processing's serial library, which no registry serves: the members the sketch
 * calls, handing on to jssc.
 */
package processing.serial;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;
import processing.core.PApplet;

public class Serial {
  SerialPort port;

  /**
   * Unlike Processing's Serial, this ignores the parent: no serialEvent callbacks, and dispose
   * leaves the port open.
   */
  public Serial(PApplet parent, String portName, int baudRate) {
    port = new SerialPort(portName);
    try {
      port.openPort();
      port.setParams(baudRate, 8, 1, 0);
    } catch (SerialPortException e) {
      throw new RuntimeException(e);
    }
  }

  public static String[] list() {
    return SerialPortList.getPortNames();
  }

  public int available() {
    try {
      return port.getInputBufferBytesCount();
    } catch (SerialPortException e) {
      throw new RuntimeException(e);
    }
  }

  public int read() {
    try {
      return available() > 0 ? port.readBytes(1)[0] & 0xFF : -1;
    } catch (SerialPortException e) {
      throw new RuntimeException(e);
    }
  }

  public void write(String s) {
    try {
      port.writeString(s);
    } catch (SerialPortException e) {
      throw new RuntimeException(e);
    }
  }
}
