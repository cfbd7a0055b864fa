/*
 * Turns a ViewFlipper of bitmaps into a gallery you can swipe between pages and double-tap to
 * zoom, with all touch handling routed through onTouch. The main constructor wraps each bitmap in
 * a MyImageView, adds those views to the flipper, and registers itself as the flipper's touch
 * listener. In paging state (Gmode NONE), horizontal swipes flip pages and update the "n/total"
 * counter, and a second tap within 300 ms doubles the current view and enters Gmode ZOOM. In ZOOM,
 * one finger drags the view and two fingers pinch it in fixed steps. On release, setRect,
 * onReScale and onRebound fit the view to the bitmap's aspect, clamp its size and slide it back to
 * the edges. Every step reads and writes shared fields such as current_imageView, bmWidth/bmHeight
 * and center, so those must be set before the later steps run.
 */
package tw.com.telvavo.u1go;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;

public class ScaleViewFlipper implements View.OnTouchListener{
	/**
	 * NONE, DRAG and ZOOM are the values of mode, Gmode and Movemode; SMALLER and BIGGER are only
	 * the direction argument of setScale.
	 */
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	static final int SMALLER = 3;
	static final int BIGGER = 4;
	
	static final int OPENSCALE = 0x01;//mode flag for open scale anim
	static final int OPENTRANS = 0x02;//mode flag for open translate anim
	
	
	/**
	 * mode is the gesture inside zoom state (DRAG for one finger, ZOOM for a pinch, NONE between
	 * gestures). Gmode is the overall state: NONE while paging, ZOOM after a double tap. Movemode
	 * is set to DRAG while a drag moves and back to NONE when that drag is released.
	 */
	private int mode = NONE;
	private int Gmode = NONE;
	private int Movemode = NONE;
	/**
	 * One BIGGER step grows the view by scale*W in total, and one SMALLER step trims scale*W from
	 * each side; a 600-wide view gains 30 px or loses 60 px.
	 */
	private float scale = 0.05f;//X軸每次移動的刻度
	
	
	private ViewFlipper image_flip;
	private Context mcontext;
	private TextView image_number;
	/**
	 * bitmap_DM and image_DM come from the caller as parallel lists; only image_DM's size is read,
	 * and image_DM1 holds the MyImageView built for each index.
	 */
	private ArrayList<Bitmap> bitmap_DM;
	private ArrayList<ImageView> image_DM;
	private MyImageView current_imageView;
	private TranslateAnimation trans;
	private Bitmap current_bitmap;
	private int bmWidth;
	private int bmHeight;
	/**
	 * start_x/start_y hold the finger position at ACTION_DOWN, and stop_x/stop_y hold the position
	 * from the previous move, so stop minus start is the offset accumulated so far.
	 */
	private int stop_x,stop_y;
	private int start_x,start_y;
	/**
	 * Offset from the view's X/Y to the finger at ACTION_DOWN, so a drag keeps the same image
	 * point under the finger.
	 */
	private float dx=0,dy=0;
	/**
	 * Set to half the flipper's width or height in the main constructor; a drag step is dropped if
	 * it would carry an image edge past these limits.
	 */
	private int border_right = 0;
	private int border_top = 0;
	private int border_left = 0;
	private int border_bottom = 0;
	/**
	 * Both limits are multiples of startWidth and are enforced only on release, in onReScale.
	 */
	private float maxScale = 4.0f;//最大放大倍率
	private float minScale = 1.0f;//最小縮小倍率
	/**
	 * First laid-out size of any MyImageView. It is shared by all pages and is the base for the
	 * zoom limits and the zoom reset.
	 */
	private int startWidth = 0;
	private int startHeight = 0;
	/**
	 * X/Y of the first view at construction, restored when zoom ends and used as the reference
	 * frame for the drag limits.
	 */
	private float imageStartX;
	private float imageStartY;
	private float beforeLength;
	private float afterLength;
	private float touchDownX;
	/**
	 * Pinch midpoint, converted in onTouch to a fraction of the view size times scale. It stays
	 * null until the first pinch, which makes onReScale return false.
	 */
	private float[] center;
	/**
	 * Pinch point as a fraction of the view size, used as the pivot of the ScaleAnimation in
	 * onReScale.
	 */
	private float pivotX=0.5f;
	private float pivotY=0.5f;
	private int animSwitch = OPENSCALE|OPENTRANS;//bit flags for picture animation: OPENSCALE and OPENTRANS both on
	/**
	 * current_image is 1-based, so every list lookup subtracts one.
	 */
	private int current_image = 0;
	private int total_image = 0;
	private ArrayList<MyImageView> image_DM1 = new ArrayList<MyImageView>();
	/**
	 * Time of the last ACTION_UP that was not itself a double tap; two ups less than 300 ms apart
	 * count as a double tap.
	 */
	private long lastClickTime = 0;
	private int screenW,screenH;
	/**
	 * Flipper centre in its parent's coordinates; a SMALLER step recentres the view on this point.
	 */
	private int image_flip_centerX = 0;
	private int image_flip_centerY = 0;	
	
	/**
	 * Advances the 1-based index and wraps past the last page back to 1, so with 3 images, 3
	 * becomes 1. It also shows the new bitmap, caches its size and writes a counter such as "1/3",
	 * matching showNext.
	 */
	private void changeNextImage()
	{
		current_image++;
		if(current_image>total_image)
			current_image = 1;
		total_image=image_DM.size();
		
		current_imageView = image_DM1.get(current_image-1);
		current_bitmap = bitmap_DM.get(current_image-1);
		current_imageView.setImageBitmap(current_bitmap);
		
		bmWidth = current_bitmap.getWidth();
    	bmHeight = current_bitmap.getHeight();
		image_number.setText(String.valueOf(current_image)+"/"+String.valueOf(total_image));
	}
	/**
	 * Steps the index back and wraps 1 around to total_image, matching showPrevious.
	 */
	private void changePrevImage()
	{
		current_image--;
		if(current_image==0)
			current_image = total_image;
		total_image=image_DM.size();
		
		current_imageView = image_DM1.get(current_image-1);
		current_bitmap = bitmap_DM.get(current_image-1);
		current_imageView.setImageBitmap(current_bitmap);
		
		bmWidth = current_bitmap.getWidth();
    	bmHeight = current_bitmap.getHeight();
		
    	image_number.setText(String.valueOf(current_image)+"/"+String.valueOf(total_image));
    	
	}
		
	/**
	 * Gives the outer class setLocation, which sets the view's frame directly through setFrame
	 * without going through the parent's layout.
	 */
	class MyImageView extends ImageView
	{
		public MyImageView(Context context) {
			super(context);

		}
		private void setLocation(int l,int t,int r,int b)
		{	
			setFrame(l,t,r,b);
		}
        @Override
        public void setImageBitmap(Bitmap bm) 
        {
           super.setImageBitmap(bm);
        }
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom)
        {
        	super.onLayout(changed, left,top,right, bottom);
        	// Records the size only while it is still zero, so the first layout of any page fixes
        	// startWidth and startHeight for all pages.
        	if(startWidth==0)
        		startWidth = right-left;
        	if(startHeight==0)
        		startHeight = bottom-top;
        }
	}
	
    /**
     * Stores only the screen size and the flipper. No views, lists or touch listener are set up,
     * so onTouch has nothing to work with on an instance made this way.
     */
    public ScaleViewFlipper(Context current_context, int width, int height,ViewFlipper image_show) {
    	screenW = width;
    	screenH = height;
    	image_flip = image_show;
    }
    
	/**
	 * Clears the flipper and adds one MyImageView per index, taking the bitmap at the same index,
	 * so bitmap must be at least as long as imageview. The flipper sizes are read here, so they
	 * are 0 if the flipper has not been laid out yet.
	 */
	public ScaleViewFlipper(ViewFlipper image_show,TextView current_number,Context current_context,ArrayList<Bitmap> bitmap,ArrayList<ImageView> imageview) {
		image_DM = imageview;
		image_flip = image_show;
		bitmap_DM = bitmap;
		image_number = current_number;
		mcontext = current_context;
		if(image_flip!=null)
		{
			image_flip.removeAllViews();
			screenW = image_flip.getWidth();
			screenH = image_flip.getHeight();
			border_right = image_flip.getWidth()/2;
			border_left = image_flip.getWidth()/2;
			border_top = image_flip.getHeight()/2;
			border_bottom = image_flip.getHeight()/2;
		}
		for(int i=0;i<image_DM.size();i++)
		{
    		MyImageView imageview1 = new MyImageView(current_context);
    		
    		imageview1.setImageBitmap(bitmap_DM.get(i));
    		image_DM1.add(i,imageview1);
    		image_show.addView(imageview1,i);
		}
		// Page 1 is selected and the touch listener is registered only when there is at least one
		// image.
		if(image_DM.size()>0)
		{	
	    	current_image = 1;
	    	total_image = image_DM.size();
			current_imageView = image_DM1.get(current_image-1);
	    	current_bitmap = bitmap_DM.get(current_image-1);
	    	current_imageView.setImageBitmap(current_bitmap);

	    	bmWidth = current_bitmap.getWidth();
	    	bmHeight = current_bitmap.getHeight();
			imageStartX = current_imageView.getX();
			imageStartY = current_imageView.getY();
			
			image_number.setText(String.valueOf(current_image)+"/"+String.valueOf(total_image));
			image_flip.setOnTouchListener(this);
			
			image_flip_centerX = image_flip.getLeft()+image_flip.getWidth()/2;
			image_flip_centerY = image_flip.getTop()+image_flip.getHeight()/2;
			Log.d("image","getHeight():"+String.valueOf(current_bitmap.getHeight())+" getWidth():"+String.valueOf(current_bitmap.getWidth())+
						" screenH"+String.valueOf(screenH)+" screenW"+String.valueOf(screenW)+  
						" getLeft():"+String.valueOf(current_imageView.getLeft())+" getRight()"+String.valueOf(current_imageView.getRight()));
		}		
	}

	/**
	 * Unlike setLocation, this goes through View.layout, so onLayout runs for the new bounds.
	 */
	private void setPosition(int left, int top, int right, int bottom)
	{
		Log.d("image","call layout:l, t, r, b:"+String.valueOf(left)+","+String.valueOf(top)+","+String.valueOf(right)+","+String.valueOf(bottom));
		
		current_imageView.layout(left,top,right,bottom);
	}
	
	/**
	 * Shrinks the view to the bitmap's aspect ratio while keeping its top-left corner. For an
	 * 800x600 view and a 400x400 bitmap, ratio1 is 2 and ratio2 is 1.5, so ratio is 1.5 and the
	 * view becomes 601x601; the +1 covers the int truncation.
	 */
	private void setRect()
	{
		float ratio1,ratio2,ratio;
    	int l,t,r,b,w,h;
    	
    	ratio1 = (float)current_imageView.getWidth()/(float)bmWidth;
    	ratio2 = (float)current_imageView.getHeight()/(float)bmHeight;
    	ratio = Math.min(ratio1, ratio2);
    	w=(int)(bmWidth*ratio)+1;
    	h=(int)(bmHeight*ratio)+1;
    	
    	l = current_imageView.getLeft();
    	t = current_imageView.getTop();
    	r = l+w;
    	b = t+h;
    	
    	current_imageView.setLocation(l, t, r, b);
	}
	
    /**
     * Pulls the view's width back inside minScale..maxScale times startWidth, one scale*W step per
     * pass around the pinch centre. It returns true only when the size changed, and in that case
     * it runs setRect and onRebound itself; otherwise the caller must run onRebound.
     */
    public boolean onReScale()
	{
		float dx,dy;
		int l,t,r,b;
		boolean bOut = true;
		
		dx=1.0f;
		dy=1.0f;
		
    	int imageW = current_imageView.getWidth();
    	int imageH = current_imageView.getHeight();
    	if(center == null)
    		bOut = false;
		else
		{
			// Each pass moves left in by center[0]*W and right in by (scale-center[0])*W,
			// shrinking the width by scale*W. With startWidth 600 (limit 2400) and width 2500, one
			// pass removes 125 px, leaving 2375.
			if(current_imageView.getWidth() > (startWidth*this.maxScale))	
			{
				while(current_imageView.getWidth() > (startWidth*this.maxScale))
				{
					l =  current_imageView.getLeft()+(int)(center[0]*current_imageView.getWidth());
					t = current_imageView.getTop()+(int)(center[1]*current_imageView.getHeight());
			    	r = current_imageView.getRight()-(int)((scale-center[0])*current_imageView.getWidth());
			    	b = current_imageView.getBottom()-(int)((scale-center[1])*current_imageView.getHeight());
			    	
			    	
			    	Log.d("image","1:l, t, r, b:"+String.valueOf(l)+","+String.valueOf(t)+","+String.valueOf(r)+","+String.valueOf(b));
			    	Log.d("image","1:current_imageView.getWidth()"+String.valueOf(current_imageView.getWidth())+" center[0]:"+String.valueOf(center[0])+
			    			" center[1]"+String.valueOf(center[1])+" scale"+String.valueOf(scale)+" startWidth"+String.valueOf(startWidth));
			    	current_imageView.setLocation(l, t, r, b);
				}	
				// dx is the old width over the new width (2500/2375 ≈ 1.053 in the example above),
				// so an animation running from dx to 1 starts at the old visual size.
				dx = (float)imageW/(float)current_imageView.getWidth();
				dy = (float)imageH/(float)current_imageView.getHeight();
			}
			// Mirror of the shrink loop: each pass grows the width by scale*W until it reaches
			// startWidth*minScale.
			if(current_imageView.getWidth() < (startWidth*this.minScale))	
			{
				while(current_imageView.getWidth() < (startWidth*this.minScale))
				{
					l =  current_imageView.getLeft()-(int)(center[0]*current_imageView.getWidth());
					t = current_imageView.getTop()-(int)(center[1]*current_imageView.getHeight());
			    	r = current_imageView.getRight()+(int)((scale-center[0])*current_imageView.getWidth());
			    	b = current_imageView.getBottom()+(int)((scale-center[1])*current_imageView.getHeight());
			    	
			    	
			    	Log.d("image","2:l, t, r, b:"+String.valueOf(l)+","+String.valueOf(t)+","+String.valueOf(r)+","+String.valueOf(b));
			    	Log.d("image","2:current_imageView.getWidth()"+String.valueOf(current_imageView.getWidth())+" center[0]:"+String.valueOf(center[0])+
			    			" center[1]"+String.valueOf(center[1])+" scale"+String.valueOf(scale)+" startWidth"+String.valueOf(startWidth));
			    	current_imageView.setLocation(l, t, r, b);
				}	
				dx = (float)imageW/(float)current_imageView.getWidth();
				dy = (float)imageH/(float)current_imageView.getHeight();
			}
			
    		// Both ratios stay 1.0 only when neither loop ran, which means no correction was
    		// needed.
    		if(dx==1.0f&&dy==1.0f)
    			bOut = false;
    		else
    		{
    	    	// With the OPENSCALE bit clear, the fit and rebound happen at once. Otherwise they
    	    	// wait until the 300 ms scale animation ends, so the frame is not moved while the
    	    	// animation plays.
    	    	if((animSwitch&OPENSCALE)==0)
    	    	{
    	    		setRect();
    	    		onRebound();
    	    	}
    	    	else
    	    	{
    	    		ScaleAnimation scaleanim=new ScaleAnimation(dx,1.0f,dy,1.0f,
    	                    Animation.RELATIVE_TO_SELF,pivotX,Animation.RELATIVE_TO_SELF,pivotY);
    	            scaleanim.setDuration(300);
    	            
    	            scaleanim.setInterpolator(new AccelerateInterpolator());
    	            scaleanim.setAnimationListener(new Animation.AnimationListener()
    	            {
    					@Override
    					public void onAnimationEnd(Animation arg0) {
    						setRect();
    						
    						onRebound();
    					}
    					@Override
    					public void onAnimationRepeat(Animation arg0) {
    						
    					}
    					@Override
    					public void onAnimationStart(Animation arg0) {
    						
    					}
    	            });
    	            current_imageView.startAnimation(scaleanim);
    	    	}
    		}
		}
		
		return bOut;
	}
	
    /**
     * Works out how far to shift the view so it sits against the screen edges, using
     * screenW/screenH from construction.
     */
    public void onRebound()
	{
		int disX=0,disY=0;
		
		Log.d("image","getHeight():"+String.valueOf(current_imageView.getHeight())+" getWidth():"+String.valueOf(current_imageView.getWidth())+
				" screenH"+String.valueOf(screenH)+" screenW"+String.valueOf(screenW)+  
				" getLeft():"+String.valueOf(current_imageView.getLeft())+" getRight()"+String.valueOf(current_imageView.getRight())+ 
				" getTop():"+String.valueOf(current_imageView.getTop())+" getBottom()"+String.valueOf(current_imageView.getBottom()));
    	

    	if(current_imageView.getHeight()<screenH)
    	{
    		disY = (screenH-current_imageView.getHeight())/2-current_imageView.getTop();
    	}
    	else
    	{
    		// When the view is at least as tall as the screen, a view narrower than the screen is
    		// centred horizontally, and the edge checks below may override that.
    		if(current_imageView.getWidth()<screenW)
    			disX = (screenW-current_imageView.getWidth())/2-current_imageView.getLeft();
    		
    		int l,r;
    		l = current_imageView.getLeft();
    		r=screenW/2;
    		
    		//touch at top and left
    		if(current_imageView.getHeight()>=screenH)
    		{
    			// A gap at the top pulls the view up to 0. The bottom check comes second and wins.
    			// With screenH 1000 and height 1200, top 50 gives disY -50, and top -300 gives a
    			// bottom of 900, so disY is 100.
    			if(current_imageView.getTop()>0)
    			{
    				disY = -current_imageView.getTop();
    			}
    			if(current_imageView.getBottom()<screenH)//touch at bottom
    			{
    				disY = screenH-current_imageView.getBottom();
    			} 	 		
    		}
    		// The same edge rule applied horizontally, with the right edge taking precedence over
    		// the left.
    		if(current_imageView.getWidth()>=screenW)
    		{
    			if(current_imageView.getLeft()>0)
    			{
    				disX = -current_imageView.getLeft();
    			}
    			if(current_imageView.getRight()<screenW)//touch at right
    			{
    				disX = screenW-current_imageView.getRight();
    			} 	 		
    		}
    		
    		
    		rebound(disX,disY);
    	}
	}
	/**
	 * Moves the frame at once, then plays a TranslateAnimation from (-disX,-disY) to 0. With disX
	 * 40, the frame jumps right 40 px but is drawn from its old place and slides in.
	 */
	public void rebound(int disX,int disY)
	{
		current_imageView.setLocation(current_imageView.getLeft()+disX,current_imageView.getTop()+disY,
				current_imageView.getRight()+disX,current_imageView.getBottom()+disY);
		if((animSwitch&OPENTRANS)!=0)
		{
			trans = new TranslateAnimation(-disX,0,-disY,0);
			trans.setInterpolator(new AccelerateInterpolator());
			trans.setDuration(300);
			current_imageView.startAnimation(trans);
		}
	}
	
	//changed the iamgeview's width and height
	private void setScale(float temp,int direction)
    {
		int l,t,r,b;
    	
    	if(direction == BIGGER)
    	{
    		if(current_imageView.getWidth() <= (startWidth*this.maxScale*3))
    		{
    			// With W 1200 and center[0] 0.025 (pinch at mid-width), left moves 30 px out and
    			// right moves 30 px out, giving 1260.
    			l =  current_imageView.getLeft()-(int)(center[0]*current_imageView.getWidth());
    			t = current_imageView.getTop()-(int)(center[1]*current_imageView.getHeight());
    	    	r = current_imageView.getRight()+(int)((scale-center[0])*current_imageView.getWidth());
    	    	b = current_imageView.getBottom()+(int)((scale-center[1])*current_imageView.getHeight());
    	    	
    	    	Log.d("image","BIGGER:l, t, r, b:"+String.valueOf(l)+","+String.valueOf(t)+","+String.valueOf(r)+","+String.valueOf(b));
    	    	
    	    	current_imageView.setLocation(l, t, r, b); 	
    		}
    	}
    	else if(direction == SMALLER)
    	{
    		if(current_imageView.getWidth() >= (int)(startWidth*1.5))
    		{
    	    	// With W 1200, each side moves in 60 px, giving 1080.
    	    	l =  current_imageView.getLeft() + (int)(scale*current_imageView.getWidth());
    			t = current_imageView.getTop()+ (int)(scale*current_imageView.getHeight());
    	    	r = current_imageView.getRight() - (int)(scale*current_imageView.getWidth());
    	    	b = current_imageView.getBottom() - (int)(scale*current_imageView.getHeight());
    	    	
    	    	int image_width = r-l;
    	    	int image_height = b-t;
    	    	
    	    	int image_centerX = l+image_width/2;
    	    	int image_centerY = t+image_height/2;
    	    	
    	    	// Shifts the shrunken rectangle so its centre lands on the flipper's centre before
    	    	// it is applied.
    	    	l = l + (image_flip_centerX-image_centerX);
    	    	t = t + (image_flip_centerY-image_centerY);
    	    	r = l + image_width;
    	    	b = t + image_height;
    	    	
	 
    	    	Log.d("image","SMALLER:l, t, r, b:"+String.valueOf(l)+","+String.valueOf(t)+","+String.valueOf(r)+","+String.valueOf(b));
    	    	
    	    	current_imageView.setX(l);
    	    	current_imageView.setY(t);
    	    	current_imageView.setLocation(l, t, r, b); 	
    		}
    	}
    }
    
	/**
	 * Distance between the first two pointers. Callers reach it only after a second pointer has
	 * gone down or when getPointerCount() is 2, because pointer index 1 must exist.
	 */
	private float spacing(MotionEvent event) {
	      float x = event.getX(0) - event.getX(1);
	      float y = event.getY(0) - event.getY(1);
	      return (float) Math.sqrt(x * x + y * y);
    }
	
	/**
	 * Midpoint of the first two pointers in the flipper's coordinates, since the listener sits on
	 * the flipper.
	 */
	private float[] centerPoint(MotionEvent event) {
	       float[] center = new float[2];
	       float x0 = event.getX(0);
	       float y0 = event.getY(0);
	       float x1 = event.getX(1);
	       float y1 = event.getY(1);
	       center[0] = (x0+x1) / 2f;
	       center[1] = (y0+y1) / 2f;
	       return center;
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Masking with ACTION_MASK drops the pointer index, so the POINTER cases below match any
		// extra finger.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		    case MotionEvent.ACTION_DOWN:
		    	// While paging, only the down x is recorded for swipe detection.
		    	if( Gmode == NONE )
		    	{
		    		touchDownX = event.getX();
		    		// NewsDMActivity's own fling turns the flipper too, so a gesture starts from the
		    		// page shown.
		    		current_image = image_flip.getDisplayedChild()+1;
		    		current_imageView = image_DM1.get(current_image-1);
		    		current_bitmap = bitmap_DM.get(current_image-1);
		    		bmWidth = current_bitmap.getWidth();
		    		bmHeight = current_bitmap.getHeight();
		    	}
			    else if( Gmode == ZOOM )
		    	{
		    		// In zoom state, every first-finger down starts a drag and resets both drag
		    		// anchors to the touch point.
		    		mode = DRAG;
		    		stop_x = (int) event.getX();
		    		stop_y = (int) event.getY();
		             
		    		start_x = (int) event.getX();
		    		start_y = (int) event.getY();
	
		    		float x = event.getX();
		    		float y = event.getY();
		    		dx = x - current_imageView.getX();
		    		dy = y - current_imageView.getY();	 
		    		Log.d("image","stop_x:"+String.valueOf(stop_x)+"stop_y:"+String.valueOf(stop_y)+"start_x:"+String.valueOf(start_x)+"start_y:"+String.valueOf(start_y));
		    		if(event.getPointerCount()==2)	            
		    			beforeLength = spacing(event);
		    	}
		    	break;
		    	
		    case MotionEvent.ACTION_UP:
		    	
		    	if( Gmode == NONE )
		    	{
		    		
		        	// Double tap while paging: the frame becomes twice the start size over the
		        	// original area. With 600x800 it runs from (-300,-400) to (900,1200), that is
		        	// 1200x1600. lastClickTime is left unchanged, so a third quick tap is not
		        	// counted as a double tap.
		        	long now = System.currentTimeMillis();
		    		if(now-lastClickTime < 300 )
		    		{
		    			int l = -startWidth/2;
		    			int t = -startHeight/2;
		    			int r = (int)(startWidth*1.5);
		    			int b = (int)(startHeight*1.5);
		    			
		        		current_imageView.setLocation(l, t, r, b);
		        		
		        		Gmode = ZOOM;
		        		
		        		break;
		    		}
		    		else
		    		{
		    			float touchUpX = event.getX();
		    			
		    			// A move of more than 100 px to the right shows the previous page, and
		    			// more than 100 px to the left shows the next one. The slide animations
		    			// are set before the flip, and the change…Image call keeps the counter in
		    			// step with the flipper.
		    			if(touchUpX - touchDownX > 100)
		    			{
			    			image_flip.setInAnimation(AnimationUtils.loadAnimation(mcontext, R.anim.push_right_in));
		    				image_flip.setOutAnimation(AnimationUtils.loadAnimation(mcontext, R.anim.push_right_out));
		    				image_flip.showPrevious();
		    				changePrevImage();
		    			}
		    			else if(touchDownX - touchUpX > 100)
		    			{
			    			image_flip.setInAnimation(AnimationUtils.loadAnimation(mcontext, R.anim.push_left_in));
		    				image_flip.setOutAnimation(AnimationUtils.loadAnimation(mcontext, R.anim.push_left_out));
		    				image_flip.showNext();
		    				changeNextImage();
		    			}
		    			lastClickTime = now;
		    			
		    			break;
		    			
		    		}
		    	}
		    	else if( Gmode == ZOOM )
		    	{

		        	long now = System.currentTimeMillis();

		    		// Double tap while zoomed restores the start frame and position and returns to
		    		// paging.
		    		if(now-lastClickTime < 300 )
		    		{
		    			current_imageView.setLocation(0, 0, startWidth, startHeight);
		    			current_imageView.setX(imageStartX);
		    			current_imageView.setY(imageStartY);
		        		
		        		Gmode = NONE;
		        		
		        		break;
		    		}
		    		if( mode == DRAG )
		    			Movemode = NONE; //如果此次操作是移動的話，則把移動關閉
		    		
		    		// After a pinch (not a drag), the view is fitted to its bitmap and clamped;
		    		// when no clamp was needed, it is only pushed back to the edges.
		    		if(mode != DRAG)
		    		{
		    			setRect();
		    			if(!onReScale())
		    			{
		    				Log.d("image","onReScale return true");
		    				onRebound();
		    			}
		    			else
		    			{
		    				Log.d("image","onReScale return false");
		    			}
		    		}
		    		
		    		lastClickTime = now;
		    		
		    		mode = NONE;
		    	}
		    	 
		    	break;
		    case MotionEvent.ACTION_MOVE:
		    	
		    	if( Gmode == ZOOM )
		    	{
		    		
			    	if( mode == DRAG )
			    	{
			    		Movemode = DRAG;

			    		int shift_x = 0;
			    		int shift_y = 0;
			    		
			    		// The direction is taken relative to the down point, and the stored offset
			    		// is dropped when it would carry an edge past the border limits.
			    		if( (int) event.getX() - start_x > 0 )
			    		{
			    			shift_x = stop_x - start_x; 
			    			if (current_imageView.getLeft() + shift_x >  border_right )
			    				shift_x = 0;
			    		}
			    		else if( (int) event.getX() - start_x < 0 ) 
			    		{
			    			shift_x = stop_x - start_x; 
			    			if (current_imageView.getLeft() + shift_x + current_imageView.getWidth() < border_left )
								shift_x = 0;
			    		}
		             
			    		if( (int) event.getY() - start_y > 0 ) 
			    		{
			    			shift_y = stop_y - start_y;
			    			if( current_imageView.getTop()+shift_y >  border_top )
								shift_y = 0;
			    		}
			    		else if( (int) event.getY() - start_y < 0 ) 
			    		{
			    			shift_y = stop_y - start_y;
			    			if( current_imageView.getTop()+shift_y+current_imageView.getHeight() < border_bottom )
								shift_y = 0;
			    		}
			  
			    		int l = current_imageView.getLeft()+shift_x;
			    		int t = current_imageView.getTop()+shift_y;
			    		int r = l+current_imageView.getWidth();
			    		int b = t+current_imageView.getHeight();
			    		
			    		float ddy1,ddy2,ddy3;
			    		
			    		// These are the would-be top and bottom (and left and right) after the
			    		// drag, compared against the original frame. The view moves only while it
			    		// still covers that frame within a 10 px margin. With flipper Y 0,
			    		// startHeight 800 and height 1600, the new top must lie between -810 and
			    		// 10.
			    		ddy1 = event.getY()-dy;
			    		ddy3 = event.getY()-dy+ current_imageView.getHeight();
			    		ddy2 = imageStartY+startHeight;
			    		
			    		float ddx1,ddx2,ddx3;
			    		
			    		ddx1 = event.getX()-dx;
			    		ddx3 = event.getX()-dx+ current_imageView.getWidth();
			    		ddx2 = imageStartX+startWidth;
			    		
			    		if( (ddy1 < image_flip.getY()+10f)&&(ddy3 > ddy2-10)&&(ddx1 < image_flip.getX()+10f)&&(ddx3 > ddx2-10))
			    		{		    		
				    		current_imageView.setX(event.getX()-dx);
				    		current_imageView.setY(event.getY()-dy);	
				    		
				    		Log.d("image","ddy1:"+String.valueOf(ddy1)+"ddy2:"+String.valueOf(ddy2)+"ddy3:"+String.valueOf(ddy3)+"image_flip.getY():"+String.valueOf(image_flip.getY()));
			    		}
			    		// Updated after every drag move so the next step's offset is measured from
			    		// here.
			    		stop_x = (int) event.getX();
			    		stop_y = (int) event.getY();
			    		
			    	}
			    	else if( mode == ZOOM )
			    	{
			    		Log.d("image","mode:"+String.valueOf(mode));
			    		// A pinch counts only when the fingers are more than 10 px apart and their
			    		// distance has changed by more than 5 px since the last step. Each step
			    		// applies one fixed size step however far the fingers moved, and
			    		// beforeLength advances only after a step, so small movements add up.
			    		if(spacing(event) > 10f)
			    		{	
			    			float gapLength;
				    		
			    			afterLength = spacing(event);
			    			gapLength = afterLength - beforeLength;
			    			Log.d("image","afterLength:"+String.valueOf(afterLength)+"beforeLength:"+String.valueOf(beforeLength));
							if( gapLength == 0 )
				    			break;
							else if( Math.abs(gapLength) > 5f ) {
			    				if(gapLength>0)
			    				{
			    					setScale(scale,BIGGER);
			    					Log.d("image","BIGGER:");
			    				}
			    				else
			    				{
			    					setScale(scale,SMALLER);
			    					Log.d("image","SMALLER:");
			    				}
			    				
			    				beforeLength = afterLength;	    				
			    			}
			    		}
				    		
			    	}
		    	}
		    	 
		    	break;
		    	
		    // The second finger turns the gesture into a pinch, provided the fingers are more than
		    // 10 px apart; otherwise mode stays DRAG.
		    case MotionEvent.ACTION_POINTER_1_DOWN:
		    	if( Gmode==ZOOM )
		    	{
		    		center = centerPoint(event);
		    		// Pivot fractions are taken before center is converted below, so they use the
		    		// raw midpoint.
		    		pivotX = center[0]/ current_imageView.getWidth();
		    		pivotY = center[1]/ current_imageView.getHeight();
		    		// Pinch centre is stored as a fraction of the view size times scale, so
		    		// setScale moves left by center[0]*W and right by (scale-center[0])*W, which
		    		// sums to scale*W. Pinching at x=300 on a 600-wide view gives pivotX 0.5 and
		    		// center[0] 0.025, so each side moves 15 px.
		    		center[0] = (center[0]/current_imageView.getWidth())*scale;
		    		center[1] = (center[1]/current_imageView.getHeight())*scale;
		      	
			    	if(spacing(event) > 10f) 
			    	{
			            mode = ZOOM;
			            beforeLength = spacing(event);
				    }
		    	}
		        break;
		    // Lifting an extra finger ends the pinch, and the remaining finger does not drag until
		    // a new first-finger down.
		    case MotionEvent.ACTION_POINTER_1_UP:
		    	if( Gmode == ZOOM )
		    	{
		            mode = NONE;
		    	}
		        break; 
		}
		
		// Every event is consumed, so the flipper keeps receiving the whole gesture sequence.
		return true;
	}

}
