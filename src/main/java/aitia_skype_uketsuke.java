/*
 * Runs a Processing sketch that places a Skype call to the contact "front.desk" when the window is
 * clicked or when the serial device sends 'H', playing a sound first. During a call, CallUser
 * checks the call status once per second and reports it to the serial device as one letter: S at
 * start, R while ringing, P in progress, F when the call ends. setup opens the port, loads the
 * sound and makes a short test call before draw starts handling input. CallUser blocks the draw
 * thread until the call ends, so the window does not redraw meanwhile.
 */
import com.skype.Call;
import com.skype.Skype;
import com.skype.SkypeException;

import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import processing.core.PApplet;
import processing.serial.Serial;

public class aitia_skype_uketsuke extends PApplet{

  /**
   * When false, no port is opened and port stays null; every use of the port is guarded by this
   * flag.
   */
  static final boolean arduinoInUse = true;

  Serial port;  
  int baudrate = 9600;

  AudioPlayer player;
  Minim minim;

  public void settings() {
    size(640, 480);
  }

  public void setup() {
    background(255);

    minim= new Minim(this);
    player = minim.loadFile("sound.wav",2048);

    if(arduinoInUse){
    println(Serial.list());
    // Uses the first listed port; indexing [0] fails when no port is listed.
    port = new Serial(this, Serial.list()[0], baudrate);
    println(port);
    } else {
      println("no arduino");
    }

    Skype.setDeamon(false);
    try {
      Skype.setDebug(false);
    } catch (SkypeException e) {
      e.printStackTrace();
    }

    // Makes one short dial-and-hang-up at startup through testCallUser.
    testCallUser("front.desk");
  }

  public void draw() {
    textSize(64);
    if( mousePressed){
      background(0);
      fill(255);
      text("calling",100, 200);
      // mousePressed stays true while the button is held, so a held click can start another call
      // after this one returns.
      CallUser("front.desk",port);
    } else {
      background(255);
      fill(0);
      text("click here",100, 200);
    }

    // 'H' from the Arduino starts a call
    while(arduinoInUse && port.available()>0){
      int incomingMessage = port.read();
      if(incomingMessage == 'H'){
        CallUser("front.desk",port);
      }
    }
    
    
    try {
      Thread.sleep(1);
    } 
    catch (InterruptedException e) {
      e.printStackTrace();
    }
  }
  

  /**
   * Plays the sound, then retries Skype.call every 2 seconds until it returns a call. It then
   * checks the status once per second and stops on FAILED, FINISHED, MISSED or REFUSED, on 'H'
   * from the serial device (which hangs up), or after more than 30 ringing checks.
   */
  public void CallUser(String userName, Serial serial) {
    try {

      if (Skype.getContactList().getFriend(userName) != null) {
        player.rewind();
          player.play();
          Call call = Skype.call(userName);
          if(call==null){
            while(call == null){
              call = Skype.call(userName);
              Thread.sleep(2000L);
            }
          }
          int ringCount = 0;
          boolean isFinished = false;
          int routingCount = 0;
          
          if(arduinoInUse){
          serial.write("S");
          }
          while (true) {
            Thread.sleep(1000L);
            Call.Status cs = call.getStatus();
            println(cs);
            switch(cs){
              default:
              break;
              case ROUTING:
              routingCount++;
              break;
              case INPROGRESS:
              if(arduinoInUse){
              serial.write("P");
              }
              break;
              case RINGING:
              ringCount++;
              if(arduinoInUse){
              serial.write("R");
              }
              break;
              case FAILED:
              if(arduinoInUse){
              serial.write("F");
              }
              isFinished = true;
              break;
              case FINISHED:
              if(arduinoInUse){
              serial.write("F");
              }
              isFinished = true;
              break;
              case MISSED:
              if(arduinoInUse){
              serial.write("F");
              }
              isFinished = true;
              break;
              case REFUSED:
              if(arduinoInUse){
              serial.write("F");
              }
              isFinished = true;
              break;
            }
            
            if(arduinoInUse){
            // Reads one byte per check; any byte other than 'H' is dropped.
            if(port.read()=='H'){
              call.finish();
              serial.write("F");
              break;
            }
            }
            
            if(isFinished){
              break;
            } 
            else if( ringCount >30){
               if(arduinoInUse){
              serial.write("F");
              }
              call.finish();
              break;
            }
          }
      }
      else
        System.out.println("/p error -> no friend to call named: "+userName);
    } 
    catch (SkypeException e) {
      e.printStackTrace();
    }  
    catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * Dials the contact, waits 2 seconds, then hangs up if a call object was returned.
   */
  public void testCallUser(String userName) {
    try {
      if (Skype.getContactList().getFriend(userName)!= null) {
        Call call = Skype.call(userName);
            Thread.sleep(2000L);
            if(call != null){
            call.finish();
            }
      }
      else
        System.out.println("/p error -> no friend to call named: "+userName);
    } 
    catch (SkypeException e) {
      e.printStackTrace();
    }  
    catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  static public void main(String[] args) {
    // Starts the sketch by class name, so the string must match the class name.
    PApplet.main(new String[] { "--bgcolor=#FFFFFF", "aitia_skype_uketsuke" });
  }
}
