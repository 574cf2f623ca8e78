/*
 * Stand-in for DragSortListView (com.mobeta.android.dslv), which no registry here serves. Written
 * from its callers (EditMyServicesActivity, layout_edit_my_services): a ListView whose rows are
 * dragged to a new place and removed. A touch that starts on a row's drag handle (the view named
 * by the layout attribute drag_handle_id; the whole row when none is named) drags that row, and
 * lifting the finger over another row hands (from, to) to the DropListener. A tap on a row's
 * remove view (attribute click_remove_id) hands the row's position to the RemoveListener. The
 * dragged row is shown lifted while it moves.
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class DragSortListView extends ListView {

    /** Told where a dragged row was dropped. */
    public interface DropListener {
        void drop(int from, int to);
    }

    /** Told which row was removed. */
    public interface RemoveListener {
        void remove(int which);
    }

    private DropListener dropListener;
    private RemoveListener removeListener;
    private int dragHandleId;
    private int clickRemoveId;

    private int dragFrom = INVALID_POSITION;
    private int removeAt = INVALID_POSITION;
    private View draggedView;
    private float downY;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHandleId = idAttribute(context, attrs, "drag_handle_id");
        clickRemoveId = idAttribute(context, attrs, "click_remove_id");
    }

    /** Reads a reference attribute the app declares under the given name, or 0. */
    private static int idAttribute(Context context, AttributeSet attrs, String name) {
        int attr = context.getResources().getIdentifier(name, "attr", context.getPackageName());
        if (attrs == null || attr == 0) return 0;
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    /** Whether the point (in this list's coordinates) lies on the view of the given id in the row. */
    private boolean hits(View row, int id, int x, int y) {
        View v = id == 0 ? row : row.findViewById(id);
        if (v == null || v.getVisibility() != VISIBLE) return false;
        Rect r = new Rect();
        v.getDrawingRect(r);
        offsetDescendantRectToMyCoords(v, r);
        return r.contains(x, y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startTouch(ev)) return true;
        return super.onInterceptTouchEvent(ev);
    }

    /** On a press: marks the row for removal or drag when the press is on its remove view or handle. */
    private boolean startTouch(MotionEvent ev) {
        int x = (int) ev.getX(), y = (int) ev.getY();
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION) return false;
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null) return false;
        if (clickRemoveId != 0 && removeListener != null && hits(row, clickRemoveId, x, y)) {
            removeAt = position;
            return true;
        }
        if (dropListener != null && hits(row, dragHandleId, x, y)) {
            dragFrom = position;
            draggedView = row;
            downY = ev.getY();
            row.setAlpha(0.6f);
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragFrom == INVALID_POSITION && removeAt == INVALID_POSITION) {
            if (ev.getActionMasked() != MotionEvent.ACTION_DOWN || !startTouch(ev)) return super.onTouchEvent(ev);
            return true;
        }
        int x = (int) ev.getX(), y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (draggedView != null) draggedView.setTranslationY(ev.getY() - downY);
                break;
            case MotionEvent.ACTION_UP:
                if (removeAt != INVALID_POSITION) {
                    int which = removeAt;
                    View row = getChildAt(which - getFirstVisiblePosition());
                    endTouch();
                    if (row != null && hits(row, clickRemoveId, x, y)) removeListener.remove(which);
                } else {
                    int from = dragFrom;
                    endTouch();
                    int to = dropPosition(y);
                    dropListener.drop(from, to);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                endTouch();
                break;
        }
        return true;
    }

    /** The row under y; above the first row gives the first, below the last gives the last. */
    private int dropPosition(int y) {
        int position = pointToPosition(getPaddingLeft() + 1, y);
        if (position != INVALID_POSITION) return position;
        if (getChildCount() > 0 && y < getChildAt(0).getTop()) return getFirstVisiblePosition();
        return Math.max(0, getCount() - 1);
    }

    private void endTouch() {
        if (draggedView != null) {
            draggedView.setAlpha(1f);
            draggedView.setTranslationY(0);
        }
        draggedView = null;
        dragFrom = INVALID_POSITION;
        removeAt = INVALID_POSITION;
    }
}
