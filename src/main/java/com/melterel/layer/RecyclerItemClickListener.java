package com.melterel.layer;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns taps and long presses on a RecyclerView's rows into item callbacks with the row's adapter
 * position.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    /**
     * Override only the callbacks you need; the others ignore the gesture.
     */
    public static class SimpleOnItemClickListener {
        public void onItemClick(View view, int position) {
        }

        public void onItemLongPress(View view, int position) {
        }
    }

    private final SimpleOnItemClickListener mListener;
    private final GestureDetector mGestureDetector;
    /**
     * The list the current gesture runs on; the long press fires later, from the detector.
     */
    private RecyclerView mRecyclerView;

    public RecyclerItemClickListener(Context context, SimpleOnItemClickListener listener) {
        mListener = listener;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View child = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    mListener.onItemClick(child, mRecyclerView.getChildAdapterPosition(child));
                }
                return child != null;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    mListener.onItemLongPress(child, mRecyclerView.getChildAdapterPosition(child));
                }
            }
        });
        // Quick taps on rows are separate taps, never a double tap.
        mGestureDetector.setOnDoubleTapListener(null);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        mRecyclerView = view;
        mGestureDetector.onTouchEvent(e);
        // Never claim the gesture, so the list still scrolls.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
