package cn.solletor.homemob.homecontrol.control;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;

import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.homecontrol.app.LifeControlActivity;

import com.dou361.ijkplayer.widget.PlayerView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class CameraActivity extends LifeControlActivity  {
	private View initView;
	private PlayerView player;
	String videoUrl = "http://203.0.113.10/data/d1/programHistory/cctv-news/0738_20170321.ts";
	  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		initView();
		initPlayer();
		
	}
	private void initView() {
		initView = LayoutInflater.from(this).inflate(R.layout.activity_camera, null);
		
	}
    private void initPlayer() {
		player = new PlayerView(this,getWindow().getDecorView());
		player.hideAllUI();
		player.setPlaySource(videoUrl);
		player.startPlay();
	}
	/**
	 * Handles the back and shoot controls. Other views and a null view do nothing.
	 */
	public void onClick(View v) {
		if(v!=null){
			switch (v.getId()) {
			case R.id.rl_cameraactivity_back:
				finish();
				break;
				
			case R.id.ib_cameraactivity_shoot:
				// The shot decodes videoUrl a second time with its own retriever, at the player's
				// current position, instead of reading the player's output; on a thread of its own,
				// as the clip is fetched again. A failed fetch or a missing frame saves nothing.
				final long positionUs = player.getCurrentPosition() * 1000;
				// each shot has its own retriever, as shots may overlap
				final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// The map overload is the one for network URLs. The empty map adds no request
							// headers.
							retriever.setDataSource(videoUrl,new HashMap());
							Bitmap bitmap = retriever.getFrameAtTime(positionUs);
							if (bitmap != null) {
								saveBitmap(bitmap);
							}
						} catch (RuntimeException e) {
							e.printStackTrace();
						} finally {
							try {
								retriever.release();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}).start();
				break;

			default:
				break;
			}
		}
		
		
	}
	@Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
	 @Override
		protected void onPause() {
			super.onPause();
			MobclickAgent.onPause(this);
			// stopPlay is also called in onStop and onDestroy, so one teardown can stop the player
			// up to three times.
			player.stopPlay();
		 }
	   
	 @Override
		protected void onStop() {
			super.onStop();
			player.stopPlay();
		 }
	  @Override
		protected void onDestroy() {
			super.onDestroy();
			player.stopPlay();
		 }
	  //生成一个文件夹保存图片
	  public static File saveBitmap(Bitmap bitmap) {  
		    /**  
		     *   
		     * 创建一个以时间命名的图片，并且存储在HomeShoot文件夹中  
		     *   
		     */  
		  File file;
		    // Writes the bitmap as a quality-100 JPEG into HomeShoot under external storage, named
		    // by the current time in milliseconds. Two shots in one millisecond get the same name,
		    // and the later one overwrites the first. Write errors are printed, and null is returned.
		    File path = new File(Environment.getExternalStorageDirectory(), "HomeShoot");        
		    if (!path.exists())        
		    {            
		    	path.mkdir();  
		    }        
		    String filename = System.currentTimeMillis() + ".jpg";        
		    file = new File(path, filename);       
		    FileOutputStream out;        
		    try        
		    {            
		    	out = new FileOutputStream(file);            
		    	bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);            
		    	out.flush();            
		    	out.close();        
		    }        
		    catch (FileNotFoundException e)
		    {        
		    	e.printStackTrace();
		    	return null;        }
		    catch (IOException e)        
			    {           
		    	e.printStackTrace();        
		    	return null;
			    }           
		    return file;    
		}  
	  
	  
	    }
