/*
 * Runs the sketch against a fake Arduino and the stub Skype connector, then checks the letters it
 * sends over serial and the Skype commands it issues. socat joins two raw pseudo-terminals, so
 * bytes written on one link come out of the other: the sketch opens /dev/ttyACM0, and the test
 * reads and writes target/arduino. Every test shares the one sketch, serial link and command log.
 * Tests steer the stub's replies through the skype.friends and skype.call system properties.
 */
import com.skype.connector.AbstractConnectorListener;
import com.skype.connector.Connector;
import com.skype.connector.ConnectorMessageEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;
import processing.event.MouseEvent;

import static org.junit.Assert.*;

public class aitia_skype_uketsukeTest {

  static Process socat;
  static RandomAccessFile arduino;
  static aitia_skype_uketsuke sketch = new aitia_skype_uketsuke();
  /**
   * Filled by the connector listener while test methods scan it.
   */
  static List<String> sent = Collections.synchronizedList(new ArrayList<String>());
  /**
   * Gathers all that the sketch prints, so noFriendCallsNobody can wait for its error line.
   */
  static ByteArrayOutputStream out = new ByteArrayOutputStream();

  @BeforeClass
  public static void start() throws Exception {
    socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/ttyACM0",
        "pty,raw,echo=0,link=target/arduino").start();
    // socat creates the links in the background, so poll until both exist before opening one.
    while (!new File("/dev/ttyACM0").exists() || !new File("target/arduino").exists()) {
      Thread.sleep(100);
    }
    arduino = new RandomAccessFile("target/arduino", "rw");
    System.setProperty("skype.friends", "front.desk");
    Connector.getInstance().addConnectorListener(new AbstractConnectorListener() {
      public void messageSent(ConnectorMessageEvent e) {
        // Drops the command id, e.g. "#12 CALL front.desk" is logged as "CALL front.desk".
        sent.add(e.getMessage().replaceFirst("^#\\d+ ", ""));
      }
    }, false);
    System.setOut(new PrintStream(out, true));
    PApplet.runSketch(new String[] { "aitia_skype_uketsuke" }, sketch);
    // Setup ends once the sketch hangs up its startup call, which the stub numbers 1.
    while (!sent.contains("SET CALL 1 STATUS FINISHED")) {
      Thread.sleep(100);
    }
  }

  @AfterClass
  public static void stop() {
    socat.destroy();
  }

  /**
   * readFully blocks until all n bytes arrive, so the test timeouts bound each wait.
   */
  static String read(int n) throws Exception {
    byte[] b = new byte[n];
    arduino.readFully(b);
    return new String(b);
  }

  @Test
  public void startupCallsFrontDeskAndHangsUp() {
    int call = sent.indexOf("CALL front.desk");
    assertTrue(call >= 0 && call < sent.indexOf("SET CALL 1 STATUS FINISHED"));
  }

  @Test(timeout = 20000)
  public void clickCallsFrontDesk() throws Exception {
    System.setProperty("skype.call", "ROUTING,RINGING,INPROGRESS,FINISHED");
    sketch.postEvent(new MouseEvent(null, 0, MouseEvent.PRESS, 0, 100, 100, PApplet.LEFT, 1));
    assertEquals("S", read(1));
    sketch.postEvent(new MouseEvent(null, 0, MouseEvent.RELEASE, 0, 100, 100, PApplet.LEFT, 1));
    assertEquals("RPF", read(3));
  }

  @Test(timeout = 40000)
  public void unansweredCallEndsAfterThirtyOneRings() throws Exception {
    System.setProperty("skype.call", "RINGING");
    arduino.write('H');
    // The stub repeats the last status name once the list runs out, so every query answers
    // RINGING.
    assertEquals("S" + "R".repeat(31) + "F", read(33));
  }

  @Test(timeout = 20000)
  public void secondHHangsUp() throws Exception {
    System.setProperty("skype.call", "RINGING");
    arduino.write('H');
    assertEquals("SR", read(2));
    // The stub numbers calls 1, 2, 3 in order, so this count is the number of the call just
    // placed.
    int call = Collections.frequency(sent, "CALL front.desk");
    arduino.write('H');
    int b;
    // Any number of R bytes may come before the hang-up.
    while ((b = arduino.read()) == 'R') {
    }
    assertEquals('F', b);
    while (!sent.contains("SET CALL " + call + " STATUS FINISHED")) {
      Thread.sleep(100);
    }
  }

  @Test(timeout = 10000)
  public void noFriendCallsNobody() throws Exception {
    System.setProperty("skype.friends", "");
    int calls = Collections.frequency(sent, "CALL front.desk");
    arduino.write('H');
    while (!out.toString().contains("/p error -> no friend to call named: front.desk")) {
      Thread.sleep(100);
    }
    assertEquals(calls, Collections.frequency(sent, "CALL front.desk"));
    // Restored for tests that run after this one.
    System.setProperty("skype.friends", "front.desk");
  }
}
