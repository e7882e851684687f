/*
 * Sets up the MIDlet: the constructor keeps a static instance, builds the SMS number from two app
 * properties, hands the URL property to the canvas and shows it; pausing hides the canvas unless
 * its mode is 102, and quit ends the app through that instance.
 */
package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameCanvas2;

public class CatMID extends MIDlet
{
	public static CatMID instance;

	private GameCanvas canvas = new GameCanvas();

	public CatMID()
	{
		instance = this;
		// StringBuffer.append of a null String adds the text "null", so a missing property still
		// gives a string.
		GameCanvas2.smsNumber = new StringBuffer().append(getAppProperty( "SMS-Channel" )).append(getAppProperty( "SMS-GameId" )).toString();
		if (canvas == null) canvas = new GameCanvas();
		canvas.url = getAppProperty("URL");
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void startApp() {}

	public void pauseApp() {
		if (canvas != null) {
			if (canvas.mode != 102)
				canvas.hideNotify();
		}
	}

	public void destroyApp(boolean unconditional) {}

	public static void quit()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
}
