/*
 * Lets the user crop an image file passed in the "NewAvatar" extra and returns the cropped file.
 * onCreate waits 700 ms on a background thread, then builds the crop layout on the UI thread and
 * puts it first in crop_container. onResume wires the finish and cancel buttons. Finishing crops
 * on another thread and returns the output file as "resultImage" with RESULT_OK; cancelling also
 * returns RESULT_OK, with no extras.
 */
package hk.teldato.samico.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnelio.cropImage.ILCropImageLayout;

import hk.teldato.samicolib.R;

import java.io.File;

public class CropActivity extends BaseActivity {

	RelativeLayout loadingView;
	CropActivity self = this;
	boolean needEditUserInfo = false;
	private ILCropImageLayout container;
	
	
	
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	      
	        setContentView(R.layout.crop_activity_layout);
	        Intent intent = getIntent();
	        final File imageFile = (File)intent.getSerializableExtra("NewAvatar");
	        // True when the ChangeSongImage extra is absent, since -1 is the default.
	        needEditUserInfo = intent.getIntExtra("ChangeSongImage",-1)==-1;
	       
	        new Thread(){
	        	public void run() {
	        		try {
						sleep(700);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
	             Runnable r = new Runnable(){
	                @Override
	                public void run() {
	                	// The view is created and added inside a runnable posted with
	                	// runOnUiThread, because Android lets only the main thread change the view
	                	// tree.
	                	container = new ILCropImageLayout(self);
	                	try {
	                		container.initLayout(
	                				self,
	                				getResources().getDrawable(R.drawable.post_edit_boundary),
	                				"file://"+imageFile.getAbsolutePath(),
	                				null,
	                				null
	                				);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
	    				LinearLayout cropContainer = (LinearLayout)findViewById(R.id.crop_container);
	    				// Index 0 places the crop view before the container's other children.
	    				cropContainer.addView(container,0,
	    						new RelativeLayout.LayoutParams(
	    						RelativeLayout.LayoutParams.MATCH_PARENT, 
	    						RelativeLayout.LayoutParams.WRAP_CONTENT));
	                	}
	                };
	                
	             self.runOnUiThread(r);
	            }
	        }.start(); 
	 }
	 
	 @Override
	    public void onResume() {
	        super.onResume();
	        findViewById(R.id.crop_image_finish_button).setOnClickListener(
	        		new View.OnClickListener(){
						@Override
						public void onClick(View v){
							cropImage();
						}
	        		}
	        );
	        findViewById(R.id.crop_image_cancel_button).setOnClickListener(
	        		new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							cancelCrop();
						}
	        		});
	        
	 }
	 
	 private void cropImage() {
			Runnable r = new Runnable(){
					public void run() {
						try {
		    				// Runs on a background thread. If anything throws, including when the
		    				// crop layout has not been built yet, the error is printed and the
		    				// activity stays open.
		    				File output = container.cropImage();
		    				Intent data = new Intent();
		    				data.putExtra("resultImage", output);
		    				setResult(RESULT_OK,data);
		    				
		    				finish();
						} catch (Exception e1) {
							e1.printStackTrace();
						}
	
					}
		    };
		    new Thread(r).start();
		}
	
	 @Override
	 public void onBackPressed() {
		 super.onBackPressed();
		 cancelCrop();
	 }
	 
	 private void cancelCrop() {
		 Intent data = new Intent();
		 // The result code is RESULT_OK here too, so a caller can tell a cancel only by the
		 // missing resultImage extra.
		 setResult(RESULT_OK,data);
		 finish();
	 }
}
