/*
 * An Android activity that plays the intent's "url" with libVLC, drawing video and subtitles on
 * two stacked surfaces under a remote-driven control panel. onCreate builds the views, takes a
 * ready engine from Bridge.pending or creates one, starts playback, and schedules a one-second
 * tick and a 45-second timeout on one shared Handler. Player events come in on another thread and
 * are posted to the UI thread, where they mark the stream ready, route failures to error(), or
 * finish at the end. Progress is saved through checkpoint, and a start position from the
 * "position" extra is retried until it lands. release() sets closing, which the runnables and
 * event handler check, and hands the player and engine to PlayerShutdown.
 */
package ott.vlc;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Every second the tick retries the resume, saves a throttled checkpoint and maps the position
 * onto the 0..1000 seek range, skipped while the user drags; for example 30000 ms of 120000 gives
 * 250. A length of 0, as on live streams, shows progress 0 and "EN DIRECTO". The timeout raises an
 * error only if Playing never arrived, and hide acts only once the stream is ready.
 */
public class PlayerActivity extends Activity implements IVLCVout.OnNewVideoLayoutListener { String url; LibVLC engine; MediaPlayer player; FrameLayout root, videoFrame; SurfaceView video, subs; LinearLayout controls; TextView status, time, title; Button pause; EasySportsLoading channelSpinner; SeekBar seek; float buffering; boolean resumePending, ready, closing, dragging, browsing, selectArmed; long lastCheckpoint, resumeDeadline; int videoWidth, videoHeight, sarNum, sarDen, remoteIndex; final ArrayList<Button> remoteButtons=new ArrayList<Button>(); Handler handler=new Handler(); Runnable timeout=new Runnable(){ public void run(){ if(!ready && !closing) error(); }}; Runnable hide=new Runnable(){ public void run(){ if(ready && controls!=null){ controls.setVisibility(View.GONE); title.setVisibility(View.GONE); }}}; Runnable tick=new Runnable(){ public void run(){ if(player!=null && !closing){ applyResume(); checkpoint(false,false); long length=player.getLength(),position=player.getTime(); if(!dragging) seek.setProgress(length>0?(int)(position*1000/length):0); Language.set(time,length>0?clock(position)+" / "+clock(length):"EN DIRECTO"); handler.postDelayed(this,1000);} } }; 
 /**
  * clock floors to whole seconds and never wraps into hours, so 3725000 ms becomes 3725 s and
  * prints "62:05"; negative input prints "00:00". dp truncates after scaling, so 10 at density 1.5
  * gives 15.
  */
 String clock(long value){ long total=Math.max(0,value/1000); return String.format(Locale.ROOT,"%02d:%02d",total/60,total%60); } int dp(int value){ return (int)(value*getResources().getDisplayMetrics().density); }
 /**
  * Shared look for overlay labels: white text with 12/8 dp padding.
  */
 TextView text(String value,int size){ TextView view=new TextView(this); Language.set(view,value); view.setTextColor(Color.WHITE); view.setTextSize(size); view.setPadding(dp(12),dp(8),dp(12),dp(8)); return view; }
 /**
  * Zero width with weight 1 makes the buttons in a row share its width equally. Each button is
  * appended to remoteButtons in creation order, and that list is the index space the D-pad code
  * walks. On focus gain the listener repaints the button, syncs remoteIndex and shows the panel. A
  * click shows the panel before running its action, so the hide timer restarts.
  */
 Button button(String label,final Runnable action){ Button result=new Button(this); Language.set(result,label); result.setTextColor(0xffb9efff); result.setTextSize(15); result.setFocusable(true); result.setFocusableInTouchMode(true); result.setAllCaps(false); result.setMaxLines(2); result.setLayoutParams(new LinearLayout.LayoutParams(0,dp(54),1)); result.setOnFocusChangeListener(new View.OnFocusChangeListener(){ public void onFocusChange(View view,boolean focused){ android.graphics.drawable.GradientDrawable fill=new android.graphics.drawable.GradientDrawable(); fill.setColor(focused?0xff155577:0xff102d45); fill.setCornerRadius(dp(10)); fill.setStroke(dp(focused?2:1),focused?0xff72e6ff:0xff37617d); view.setBackgroundDrawable(fill); if(focused){ remoteIndex=remoteButtons.indexOf(view); show(); } }}); android.graphics.drawable.GradientDrawable normal=new android.graphics.drawable.GradientDrawable(); normal.setColor(0xff102d45); normal.setCornerRadius(dp(10)); normal.setStroke(dp(1),0xff37617d); result.setBackgroundDrawable(normal); remoteButtons.add(result); result.setOnClickListener(new View.OnClickListener(){ public void onClick(View view){ show(); action.run(); }}); return result; }
 /**
  * resumePending is set only for a positive "position" extra; resumeDeadline stays 0 until
  * applyResume first runs after Playing.
  */
 @Override public void onCreate(Bundle state){ super.onCreate(state); setVolumeControlStream(AudioManager.STREAM_MUSIC); getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_FULLSCREEN|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); url=getIntent().getStringExtra("url"); int startPosition=getIntent().getIntExtra("position",0); resumePending=startPosition>0; resumeDeadline=0;
 root=new FrameLayout(this); root.setBackgroundColor(Color.BLACK); setContentView(root);
 videoFrame=new FrameLayout(this); root.addView(videoFrame,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
 video=new SurfaceView(this); subs=new SurfaceView(this);
 // The surfaces take no focus, so D-pad focus stays on the controls.
 video.setFocusable(false); subs.setFocusable(false); videoFrame.setFocusable(false);
 // The subtitle surface is drawn above the video with a transparent pixel format, so only the
 // subtitle pixels cover the picture.
 subs.setZOrderMediaOverlay(true); subs.getHolder().setFormat(PixelFormat.TRANSPARENT);
 videoFrame.addView(video,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT,Gravity.CENTER)); videoFrame.addView(subs,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT,Gravity.CENTER));
 // The status line sits 54 dp above the bottom edge and shows connection and buffering text.
 status=text("Conectando con el canal…",21); status.setGravity(Gravity.CENTER); FrameLayout.LayoutParams statusLp=new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT,Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL); statusLp.bottomMargin=dp(54); root.addView(status,statusLp);
  channelSpinner=new EasySportsLoading(this,0); FrameLayout.LayoutParams spinnerLp=new FrameLayout.LayoutParams(MATCH_PARENT,dp(260),Gravity.CENTER); root.addView(channelSpinner,spinnerLp);
 // A missing "title" extra falls back to "OTT".
 String shown=getIntent().getStringExtra("title")==null?"OTT":getIntent().getStringExtra("title"); title=text(shown+" · VLC integrado",18); title.setMaxLines(2); title.setBackgroundColor(0xb008182b); FrameLayout.LayoutParams titleLp=new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT,Gravity.TOP); titleLp.setMargins(dp(28),dp(20),dp(28),0); root.addView(title,titleLp);
 controls=new LinearLayout(this); controls.setOrientation(LinearLayout.VERTICAL); controls.setPadding(dp(12),dp(8),dp(12),dp(8)); android.graphics.drawable.GradientDrawable controlSurface=new android.graphics.drawable.GradientDrawable(); controlSurface.setColor(0xe808182b); controlSurface.setCornerRadius(dp(16)); controlSurface.setStroke(dp(1),0xff39758e); controls.setBackgroundDrawable(controlSurface); FrameLayout.LayoutParams controlsLp=new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT,Gravity.BOTTOM); controlsLp.setMargins(dp(24),0,dp(24),dp(20)); root.addView(controls,controlsLp);
 // The bar works in tenths of a percent. On release it seeks to length*progress/1000, for example
 // 600000*500/1000 = 300000 ms, but only on seekable media. While dragging, the tick leaves the
 // bar alone and the hide timer is cancelled.
 time=text("Cargando…",14); controls.addView(time); seek=new SeekBar(this); seek.setMax(1000); controls.addView(seek,new LinearLayout.LayoutParams(MATCH_PARENT,dp(30))); seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){ public void onProgressChanged(SeekBar bar,int value,boolean user){} public void onStartTrackingTouch(SeekBar bar){ dragging=true; handler.removeCallbacks(hide); } public void onStopTrackingTouch(SeekBar bar){ if(player!=null&&player.isSeekable()) player.setTime(player.getLength()*bar.getProgress()/1000); dragging=false; show(); }});
 // These six transport buttons are created first, so they hold indices 0 to 5 in remoteButtons;
 // that row width is the step of 6 used by up and down.
 LinearLayout transport=new LinearLayout(this); transport.setGravity(Gravity.CENTER); controls.addView(transport); pause=button("Pausa",new Runnable(){ public void run(){ toggle(); }}); transport.addView(pause); transport.addView(button("−10 s",new Runnable(){ public void run(){ jump(-10000); }})); transport.addView(button("+10 s",new Runnable(){ public void run(){ jump(10000); }})); transport.addView(button("Audio",new Runnable(){ public void run(){ tracks(false); }})); transport.addView(button("Subtítulos",new Runnable(){ public void run(){ tracks(true); }})); transport.addView(button("Volver",new Runnable(){ public void run(){ backToList(); }}));
 // The channel buttons are added only when a host activity is still held and ChannelTools.live
 // approves it. Information cancels the hide timer so the panel stays up behind the diagnostic.
 LinearLayout extra=new LinearLayout(this); extra.setGravity(Gravity.CENTER); controls.addView(extra); Activity owner=Bridge.host.get(); if(owner!=null&&ChannelTools.live(owner)){extra.addView(button("Canal anterior",new Runnable(){public void run(){ChannelTools.next(PlayerActivity.this,-1);}})); extra.addView(button("Canal siguiente",new Runnable(){public void run(){ChannelTools.next(PlayerActivity.this,1);}}));} extra.addView(button("Información",new Runnable(){public void run(){handler.removeCallbacks(hide); ChannelTools.diagnostic(PlayerActivity.this);}})); ScreenMode.install(this,extra);
 root.setOnClickListener(new View.OnClickListener(){ public void onClick(View view){ show(); }});
 // The video is refitted whenever the frame's bounds change.
 videoFrame.addOnLayoutChangeListener(new View.OnLayoutChangeListener(){ public void onLayoutChange(View v,int left,int top,int right,int bottom,int oldLeft,int oldTop,int oldRight,int oldBottom){ resize(); }});
 // Bridge.pending is cleared as soon as it is taken, so one engine is never handed to two players.
 // Buffering under 100 shows a percentage. Playing marks the stream ready, cancels the timeout,
 // enables seeking only on seekable media and retries the resume. EndReached saves a completed
 // checkpoint before finishing. Events after closing are dropped. Any throwable during setup goes
 // to error().
 try{ engine=Bridge.pending; Bridge.pending=null; if(engine==null) engine=new LibVLC(getApplicationContext(),new ArrayList<String>()); player=new MediaPlayer(engine); IVLCVout output=player.getVLCVout(); output.setVideoView(video); output.setSubtitlesView(subs); output.attachViews(this); player.setEventListener(new MediaPlayer.EventListener(){ public void onEvent(final MediaPlayer.Event event){ runOnUiThread(new Runnable(){ public void run(){ if(closing) return; switch(event.type){ case MediaPlayer.Event.Buffering: buffering=event.getBuffering(); if(event.getBuffering()<100){status.setVisibility(View.VISIBLE); Language.set(status,"Cargando canal · "+(int)event.getBuffering()+" %");} else status.setVisibility(View.GONE); break; case MediaPlayer.Event.Playing: buffering=100; ready=true; handler.removeCallbacks(timeout); status.setVisibility(View.GONE); hideChannelSpinner(); seek.setEnabled(player.isSeekable()); applyResume(); show(); break; case MediaPlayer.Event.EncounteredError: error(); break; case MediaPlayer.Event.EndReached: checkpoint(true,true); finish(); break; default: break;} }});} }); Media media=new Media(engine,Uri.parse(url)); String agent=getIntent().getStringExtra("ua"); if(agent!=null&&!agent.isEmpty()) media.addOption(":http-user-agent="+agent); media.setHWDecoderEnabled(true,false); player.setMedia(media); media.release(); player.play(); handler.post(tick); handler.postDelayed(timeout,45000); pause.requestFocus(); } catch(Throwable e){ error(); }}
 /**
  * EasyPlayback and LiveBrowse may take the failure first. Otherwise closing is set and the player
  * released before the dialog, so later errors return early. Choosing ExoPlayer stores the url in
  * Bridge.fallback before finishing.
  */
 void error(){ if(EasyPlayback.onError(this)) return; if(closing||isFinishing()) return; if(LiveBrowse.owns(this)){LiveBrowse.failed(this); return;} closing=true; release(); final Panels p=new Panels(this,"No se pudo reproducir con VLC","Este contenido no ha podido abrirse. Puedes probar el reproductor habitual."); Button primary=p.add("Usar ExoPlayer",new Runnable(){public void run(){Bridge.fallback=url; p.dialog.dismiss(); finish();}}); p.add("Volver al menú",new Runnable(){public void run(){p.dialog.dismiss(); finish();}}); p.dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){public void onCancel(DialogInterface dialog){finish();}}); p.show(primary); }
 /**
  * Each call restarts the 6.5-second hide timer.
  */
 void show(){ if(closing) return; controls.setVisibility(View.VISIBLE); title.setVisibility(View.VISIBLE); handler.removeCallbacks(hide); handler.postDelayed(hide,6500); }
 /**
  * Pausing saves a checkpoint at once; the label names the action the next press will take.
  */
 void toggle(){ if(player==null) return; if(player.isPlaying()){player.pause(); checkpoint(false,true); Language.set(pause,"Reproducir");} else {player.play(); Language.set(pause,"Pausa");} }
 /**
  * The target is clamped to [0, length]: at 5000 ms a jump of -10000 lands on 0.
  */
 void jump(long delta){ if(player==null||!player.isSeekable()) return; player.setTime(Math.max(0,Math.min(player.getLength(),player.getTime()+delta))); }
 /**
  * Tracks are chosen by their id. A nameless track is labelled by its 1-based position, such as
  * "Pista 2". Auto-hide is paused while the list is open, and the first track button takes focus.
  */
 void tracks(final boolean subtitle){ if(player==null) return; final MediaPlayer.TrackDescription[] list=subtitle?player.getSpuTracks():player.getAudioTracks(); if(list==null||list.length==0){Toast.makeText(this,"No hay pistas disponibles",Toast.LENGTH_SHORT).show(); return;} handler.removeCallbacks(hide); final Panels p=new Panels(this,subtitle?"Subtítulos":"Audio","Elige una pista"); Button first=null; for(int i=0;i<list.length;i++){final int pos=i; String trackName=list[i].name==null?"Pista "+(i+1):list[i].name; Button button=p.add(trackName,new Runnable(){public void run(){if(player!=null){if(subtitle)player.setSpuTrack(list[pos].id); else player.setAudioTrack(list[pos].id);} p.dialog.dismiss(); show();}}); if(first==null)first=button;} p.show(first); }
 /**
  * The visible size is used when positive, and the full size otherwise.
  */
 @Override public void onNewVideoLayout(IVLCVout output,int width,int height,int visibleWidth,int visibleHeight,int sarNum,int sarDen){ videoWidth=visibleWidth>0?visibleWidth:width; videoHeight=visibleHeight>0?visibleHeight:height; this.sarNum=sarNum; this.sarDen=sarDen; resize(); }
 /**
  * Every check below uses the event returned by PlayerKeys.event, not the raw one.
  */
 @Override public boolean dispatchKeyEvent(KeyEvent raw){ KeyEvent source=PlayerKeys.event(this,raw);
 // ChannelTools gets the first chance to consume any key.
 if(ChannelTools.key(this,source)) return true; int code=source.getKeyCode(); boolean navigation=code==KeyEvent.KEYCODE_DPAD_LEFT||code==KeyEvent.KEYCODE_DPAD_RIGHT||code==KeyEvent.KEYCODE_DPAD_UP||code==KeyEvent.KEYCODE_DPAD_DOWN; boolean select=code==KeyEvent.KEYCODE_DPAD_CENTER||code==KeyEvent.KEYCODE_ENTER||code==KeyEvent.KEYCODE_NUMPAD_ENTER; boolean media=code==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE||code==KeyEvent.KEYCODE_MEDIA_PLAY||code==KeyEvent.KEYCODE_MEDIA_PAUSE||code==KeyEvent.KEYCODE_MEDIA_FAST_FORWARD||code==KeyEvent.KEYCODE_MEDIA_REWIND;
 // Back acts only on an uncancelled key-up, and its key-down is consumed too, so the framework
 // never handles back here.
 if(code==KeyEvent.KEYCODE_BACK){ if(source.getAction()==KeyEvent.ACTION_UP&&!source.isCanceled()) backToList(); return true; }
 // Select arms on key-down only if the panel was already visible. So when hidden, the first press
 // just reveals the panel and focuses a button, and the key-up then clicks nothing. Navigation and
 // media keys act only on key-down, and media keys ignore repeats. With the seek bar focused, left
 // and right jump 10 s and down returns to the buttons. Otherwise left and right step by one, and
 // down and up move by six, clamped to the list: from index 2, down gives 8, or the last index if
 // fewer exist. Up from the top row moves to the seek bar when it is enabled.
 if(select&&!closing){if(source.getAction()==KeyEvent.ACTION_DOWN){if(source.getRepeatCount()==0){selectArmed=controls.getVisibility()==View.VISIBLE; show(); if(!selectArmed) focusButton(); }return true;} if(source.getAction()==KeyEvent.ACTION_UP){boolean shouldSelect=selectArmed; selectArmed=false; if(shouldSelect&&!source.isCanceled()){View focused=getCurrentFocus(); if(focused instanceof Button&&remoteButtons.contains(focused)) ((Button)focused).performClick(); else focusButton();}return true;} return true;} if(!closing&&(navigation||media)){ if(source.getAction()!=KeyEvent.ACTION_DOWN) return true; if(media){ if(source.getRepeatCount()==0){ if(code==KeyEvent.KEYCODE_MEDIA_PLAY){if(player!=null)player.play(); Language.set(pause,"Pausa");} else if(code==KeyEvent.KEYCODE_MEDIA_PAUSE){if(player!=null)player.pause(); checkpoint(false,true); Language.set(pause,"Reproducir");} else if(code==KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) jump(10000); else if(code==KeyEvent.KEYCODE_MEDIA_REWIND) jump(-10000); else toggle(); show(); } return true; } if(controls.getVisibility()!=View.VISIBLE){show(); focusButton(); return true;} show(); View targeted=getCurrentFocus(); if(select){if(source.getRepeatCount()==0){if(targeted==seek||!(targeted instanceof Button)||!remoteButtons.contains(targeted))focusButton(); else targeted.performClick();} return true;} if(targeted==seek){if(code==KeyEvent.KEYCODE_DPAD_LEFT) jump(-10000); else if(code==KeyEvent.KEYCODE_DPAD_RIGHT) jump(10000); else if(code==KeyEvent.KEYCODE_DPAD_DOWN) focusButton(); return true;} if(code==KeyEvent.KEYCODE_DPAD_LEFT) remoteIndex=Math.max(0,remoteIndex-1); else if(code==KeyEvent.KEYCODE_DPAD_RIGHT) remoteIndex=Math.min(remoteButtons.size()-1,remoteIndex+1); else if(code==KeyEvent.KEYCODE_DPAD_DOWN) remoteIndex=Math.min(remoteButtons.size()-1,remoteIndex+6); else if(code==KeyEvent.KEYCODE_DPAD_UP){ if(remoteIndex>=6) remoteIndex-=6; else if(seek.isEnabled()){seek.requestFocus(); return true;} } focusButton(); return true;} return super.dispatchKeyEvent(source); }
 /**
  * remoteIndex is clamped into range first, since it can point past the list.
  */
 void focusButton(){ if(remoteButtons.isEmpty()) return; remoteIndex=Math.max(0,Math.min(remoteButtons.size()-1,remoteIndex)); remoteButtons.get(remoteIndex).requestFocus(); }
 /**
  * The 15-second deadline starts on the first call after the stream is ready; the target is read
  * again from the intent each time.
  */
 void applyResume(){ if(!ready||!resumePending||player==null) return; if(resumeDeadline==0) resumeDeadline=SystemClock.elapsedRealtime()+15000; int target=getIntent().getIntExtra("position",0); if(player.isSeekable()){
 // A position within 3000 ms of the target counts as restored: with a target of 120000, 119000 is
 // accepted. A seek is issued only once the length is known. Past the deadline the attempt ends
 // with a toast. Either way the extra is removed.
 long current=player.getTime(); if(Math.abs(current-target)<3000){resumePending=false; getIntent().removeExtra("position");} else if(player.getLength()>0) player.setTime(target); } if(resumePending&&SystemClock.elapsedRealtime()>resumeDeadline){resumePending=false; getIntent().removeExtra("position"); Toast.makeText(this,"No se pudo recuperar la posición de este contenido",Toast.LENGTH_LONG).show();} }
 /**
  * Nothing is saved while a resume is pending, so the start position is not overwritten, or before
  * ready unless the media is complete. Saves are spaced 10 s apart unless immediate. Non-seekable
  * media is saved only on completion. lastCheckpoint moves only after a save succeeds.
  */
 void checkpoint(boolean completed,boolean immediate){ if(player==null||!ready&&!completed||resumePending) return; long now=SystemClock.elapsedRealtime(); if(!immediate&&now-lastCheckpoint<10000) return; try{ if(!player.isSeekable()&&!completed) return; Resume.vlcSample(this,player.getTime(),Math.max(0,player.getLength()),completed); lastCheckpoint=now; }catch(Exception ignored){} }
 /**
  * The activity finishes only when LiveBrowse.enter declines.
  */
 void backToList(){ if(!LiveBrowse.enter(this)) finish(); }
 @Override public void onBackPressed(){ backToList(); }
 @Override protected void onResume(){ super.onResume(); ScreenMode.hide(this); LiveBrowse.foreground(this); EasyFocus.install(this); }
 /**
  * Progress is saved before the activity loses the foreground.
  */
 @Override protected void onPause(){ checkpoint(false,true); super.onPause(); }
 /**
  * While browsing the player is kept. Otherwise it is released, and a stop that is not part of
  * finishing also clears Bridge.active, stops the source and finishes.
  */
 @Override protected void onStop(){ super.onStop(); if(browsing) return; release(); if(!isFinishing()){Bridge.active=false; Bridge.stopSource(); finish();} }
 @Override protected void onDestroy(){ ScreenMode.destroy(this); LiveBrowse.destroyed(this); release(); super.onDestroy(); }
 /**
  * release runs before super.finish, so playback stops before teardown. Later release calls from
  * onStop or onDestroy find player null and hand nulls to PlayerShutdown.
  */
 @Override public void finish(){ release(); super.finish(); } public void hideChannelSpinner(){
  // The spinner is hidden once Playing arrives.
  if(channelSpinner!=null) channelSpinner.setVisibility(View.GONE);
 }
 public void onWindowFocusChanged(boolean hasFocus){
  super.onWindowFocusChanged(hasFocus);
  // Fullscreen is hidden again each time the window regains focus.
  if(hasFocus) ScreenMode.hide(this);
 } void release(){ closing=true; checkpoint(false,true); VideoOutput.cancel(this); handler.removeCallbacksAndMessages(null); if(player!=null){try{if(player.isSeekable())Bridge.record(player.getTime());}catch(Exception ignored){}} LibVLC oldEngine=engine; MediaPlayer oldPlayer=player; engine=null; player=null; ready=false; browsing=false; PlayerShutdown.release(oldPlayer,oldEngine); }
 /**
  * Sizing is delegated to VideoOutput.fullSize, which runs on every layout change and on every new
  * video layout.
  */
 void resize(){ VideoOutput.fullSize(this); }
 
}
