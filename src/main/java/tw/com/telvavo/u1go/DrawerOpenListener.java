package tw.com.telvavo.u1go;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;

/**
 * When the drawer opens, this sets the layout's height to one fifth of the screen height.
 */
public class DrawerOpenListener implements SlidingDrawer.OnDrawerOpenListener {
	RelativeLayout layout;
	Activity mactivity;
	
	public DrawerOpenListener(RelativeLayout layout,Activity activity){
		this.layout=layout;
		mactivity=activity;
	}

	@Override
	public void onDrawerOpened() {
		ViewGroup.LayoutParams params=layout.getLayoutParams();
		/*
		 * use the WindowManager class to retrieve display or screen
		 * properties such as height and width
		 */
		WindowManager windowManager=mactivity.getWindowManager();
		/* getDefaultDisplay()
		 * returns an instance of Display class
		 */
		Display display=windowManager.getDefaultDisplay();
		
		Point size=new Point();
		/*
		 * getSize() returns the current size of this screen
		 * and sets x and y values in size Point obj
		 */
		display.getSize(size);
		
		// Example: a screen 1920 px tall gives 1920 * 0.2 = 384 px. The cast drops any fraction.
		params.height=(int) (size.y * Config.Drawer_heightScale);
		layout.setLayoutParams(params);

	}

}
