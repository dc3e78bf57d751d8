/*
 * Plays four tone-sequence clips through the Nokia Sound API, loaded from resources when the
 * object is constructed. Play takes the same clip numbers as SOUND and stops every clip before
 * starting one.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.InputStream;

public class SOUNDt{
    static SOUNDt soundt=null;
    Sound[] sound = new Sound[4];
    byte[][] soundData=new byte[4][];
    
    static SOUNDt getInstance(){
	if(soundt==null){
	    soundt=new SOUNDt();
	}
	return soundt;
    }

    SOUNDt(){
	initSound();
    }
    
    void initSound(){
	try{
	    // Each buffer length must equal its resource's size, since readFully fills exactly that
	    // many bytes.
	    soundData[0] = new byte[19];//attack
	    soundData[1] = new byte[31];//levelup
	    soundData[2] = new byte[67];//field
	    soundData[3] = new byte[284];//openMenu
	    InputStream is;
	    
	    String[] data={
		"/ragmos_attack.ott",  "/ragmos_levelup.ott", 
		"/ragmos_field.ott", "/ragmos_open.ott"
	    };
	    
	    
	    for(int i=0;i<4;i++){
		is = (Runtime.getRuntime()).getClass().getResourceAsStream(data[i]);
		new DataInputStream(is).readFully(soundData[i]);
		is.close();
	    }
	    sound[0]=new Sound(soundData[0],Sound.FORMAT_TONE);
	    sound[1]=new Sound(soundData[1],Sound.FORMAT_TONE);
	    sound[2]=new Sound(soundData[2],Sound.FORMAT_TONE);
	    sound[3]=new Sound(soundData[3],Sound.FORMAT_TONE);
	}catch(Exception e){ }
    }
    
    void play(int num){
	// Stopping comes before the sound check, so turning sound off still silences a running clip.
	stop();
	
	if(GameCanvas.isSound==false)return;
	try{
	    // Clip numbers map to slots: 0 to opening, 1 to field, 2 to attack, 6 to level-up; others
	    // play nothing.
	    switch(num){
	    case 0 :
		sound[3].play(1);
		break;
	    case 1:
		sound[2].play(1);
		break;
	    case 2:
		sound[0].play(1);
		break;
	    case 6:
		sound[1].play(1);
	    default:
		break;
	    }
	}catch(Exception e){}
    }
    
    void stop(){
	for(int i=0;i<4;i++)sound[i].stop();
    }
}
