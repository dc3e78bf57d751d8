/*
 * Plays the game's MIDI music and effects through one Player per clip, each created on
 * construction from resource bytes cached in midData. Play drops, queues or starts a request
 * depending on what is playing, and playerUpdate clears that state when a clip stops or ends, then
 * starts any queued clip.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SOUND implements PlayerListener{
    static SOUND sound=null;
    static final int MAX_MIDI=8;
    Player player[] = new Player[MAX_MIDI];    
    String[] szFileName = {
	"ragmos_open.mid",
	"ragmos_field.mid",
	"ragmos_attack.mid",
	"ragmos_skill_1.mid",
	"ragmos_skill_2.mid",
	"menumove.mid",
	"ragmos_lvup.mid",
	"ragmos_miss.mid"
    };
    int[] fileSizes= {
	3445,//openMenu
	3433,//mainField+culvert
	126,//attack
	562,
	121,
	116,
	571,//lvup
	92//miss
    };
    byte[][] midData=new byte[MAX_MIDI][];
    InputStream[] midStream = new InputStream[MAX_MIDI];
    int nowPlaying=-1,nextPlaying=-1;
    boolean isPlay=false;
    void loadMid(){
	try{
	    for(int i=0;i<MAX_MIDI;i++){
		InputStream is = (Runtime.getRuntime()).getClass().getResourceAsStream("/"+szFileName[i]);
		// Each buffer is sized from fileSizes, so these byte counts must match the resource
		// files.
		midData[i]=new byte[fileSizes[i]];
		new DataInputStream(is).readFully(midData[i]);
		is.close();
		midStream[i]=new ByteArrayInputStream(midData[i]);
		player[i] = Manager.createPlayer(midStream[i], "audio/midi");
		player[i].addPlayerListener(this);
		player[i].realize();
	    }	
	}catch(Exception e){}
    }
    SOUND(){
	loadMid();
    }
    static SOUND getInstance(){
	if(sound==null){
	    sound=new SOUND();
	}
	return sound;
    }
    
    void play(int num){
	if(GameCanvas.isSound==false)return;
	if(num==7)return;//the miss sound is never played
	// While music 0 or 1 plays, only another music request gets through; with track 1 playing,
	// play(2) and play(6) both return here.
	if(isPlay && (nowPlaying==0||nowPlaying==1) && num!=0 && num!=1)return;
	// With an effect playing, everything except music and level-up clip 6 is dropped, and clip 6
	// is queued just below.
	if(isPlay && (num!=0&& num!=1 && num!=6) )return;
	if(isPlay && 6==num){
	    nextPlaying=6;
	    return;
	}
	stop();
	// Music arriving while a clip plays is queued, not started; playerUpdate starts it once the
	// stop just issued reports back.
	if(isPlay){
	    if(num==0 || num==1 || num==6)rePlay(num);
	    return;
	}
	try{
	    // Player 6 is closed and rebuilt from the cached bytes before each start, because
	    // playerUpdate closes it when it finishes.
	    if(num==6){
		player[6].close();
		player[6]=Manager.createPlayer(new ByteArrayInputStream(midData[6]),"audio/midi");
		player[6].addPlayerListener(this);
		player[6].realize();
	    }
	    isPlay=true;
	    player[num].start();
	    nowPlaying=num;
	}catch(Exception e){
	    e.printStackTrace();
	}
    }
    
    void rePlay(int num){
	nextPlaying=num;
    }
    
    void stop(){
	if(nowPlaying==-1)return;
	try{
	    if(player[nowPlaying].getState()==Player.STARTED){
		// Rewinding first makes the next start of this clip begin from its beginning.
		player[nowPlaying].setMediaTime(0);
		player[nowPlaying].stop();
	    }
	}catch(Exception e){
	    e.printStackTrace();
	}
    }
    
    public void playerUpdate(Player p,String event,Object eventData){
	if(event.equals("stopped")||event.equals("endOfMedia")){
	    // After the level-up clip, players 2 and 3 are also closed and rebuilt from midData.
	    if(nowPlaying==6){
		player[6].close();
		player[2].close();
		player[3].close();
		try{
		    player[2]=Manager.createPlayer(new ByteArrayInputStream(midData[2]),"audio/midi");
		    player[2].addPlayerListener(this);
		    player[2].realize();		
		    player[3]=Manager.createPlayer(new ByteArrayInputStream(midData[3]),"audio/midi");
		    player[3].addPlayerListener(this);
		    player[3].realize();		
		}catch(Exception e){
		}
	    }
	    isPlay=false;
	    nowPlaying=-1;
	    // The queued clip plays after the state is cleared, so it passes play's busy checks.
	    if(nextPlaying!=-1){
		play(nextPlaying);
		nextPlaying=-1;
	    }
	}else if(event.equals("started")){
	    isPlay=true;
	}
    }
}
