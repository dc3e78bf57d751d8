/*
 * MIDlet entry point that shows a GameCanvas, built once on the first startApp, and calls its run
 * method on every start or resume.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RagSword extends MIDlet { 
    static Display dis = null;
    static GameCanvas gc = null;
    static RagSword _this = null;
    boolean isStart = true;
    
    public RagSword() {
    }
    protected void startApp() {
	// Guard so a resume reuses the existing canvas.
	if(isStart==true){
	    dis = Display.getDisplay(this);
	    gc = new GameCanvas();
	    dis.setCurrent(gc);
	    _this = this;
	    isStart=false;
	}
	gc.run();
    }
    
    protected void pauseApp() {}
    
    protected void destroyApp(boolean unconditional) {
    }
}
