package tw.com.telvavo.u1go;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * The card list. While dragging is enabled (edit mode) a row pressed and let go over another row
 * moves there: the drop calls MobileCardActivity.MyCardAdapter.update(from, to). Row 0, the demo
 * card, neither moves nor lets a card go above it.
 */
public class DragListView extends ListView {

	private boolean dragEnabled = false;
	private int dragPosition = INVALID_POSITION;
	private View dragView;

	public DragListView(Context context) {
		super(context);
	}

	public DragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DragListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setDragEnabled(boolean flag) {
		dragEnabled = flag;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!dragEnabled && dragPosition == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}

		int position = pointToPosition((int)ev.getX(), (int)ev.getY());
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (position == INVALID_POSITION || position == 0) {
					return super.onTouchEvent(ev);
				}
				// The pressed row turns see-through until it is dropped.
				dragPosition = position;
				dragView = getChildAt(position - getFirstVisiblePosition());
				dragView.setAlpha(0.5f);
				return true;
			case MotionEvent.ACTION_MOVE:
				return dragPosition != INVALID_POSITION || super.onTouchEvent(ev);
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragPosition == INVALID_POSITION) {
					return super.onTouchEvent(ev);
				}
				int from = dragPosition;
				dragPosition = INVALID_POSITION;
				dragView.setAlpha(1f);
				dragView = null;
				if (ev.getAction() == MotionEvent.ACTION_UP && position != INVALID_POSITION) {
					onDrop(from, Math.max(position, 1));
				}
				return true;
		}
		return super.onTouchEvent(ev);
	}

	private void onDrop(int from, int to) {
		if (from != to) {
			((MobileCardActivity.MyCardAdapter)getAdapter()).update(from, to);
		}
	}
}
