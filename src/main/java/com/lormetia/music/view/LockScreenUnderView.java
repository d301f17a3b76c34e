package com.lormetia.music.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Slide to unlock. This view lies under the lock screen's content row (moveView) and gets the
 * touches that the row leaves. A horizontal drag to the right moves the row with the finger.
 * Let go past a third of the screen width, the row leaves the screen and the handler gets
 * message 1; let go before it, the row springs back and the slide hint is asked for again.
 */
public class LockScreenUnderView extends View {

    private int mScreenWidth;
    private Handler mMainHandler;
    private LinearLayout mMoveView;
    private UpdateSlideLockHintInterface mUpdateSlideLockHintInterface;
    private float mDownX;
    private ObjectAnimator mBackAnimator;

    public interface UpdateSlideLockHintInterface {
        void updateSlideLockHint();
    }

    public LockScreenUnderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setmScreenWidth(int screenWidth) {
        mScreenWidth = screenWidth;
    }

    public void setmMainHandler(Handler handler) {
        mMainHandler = handler;
    }

    public void setmMoveView(LinearLayout moveView) {
        mMoveView = moveView;
    }

    public void setmUpdateSlideLockHintInterface(UpdateSlideLockHintInterface hintInterface) {
        mUpdateSlideLockHintInterface = hintInterface;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mMoveView == null) {
            return super.onTouchEvent(event);
        }
        float dx = Math.max(0, event.getRawX() - mDownX);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getRawX();
                if (mBackAnimator != null) {
                    mBackAnimator.cancel();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                mMoveView.setTranslationX(dx);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (event.getActionMasked() == MotionEvent.ACTION_UP && dx > mScreenWidth / 3f) {
                    mMoveView.setTranslationX(mScreenWidth);
                    if (mMainHandler != null) {
                        mMainHandler.sendEmptyMessage(1);
                    }
                } else {
                    springBack();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void springBack() {
        mBackAnimator = ObjectAnimator.ofFloat(mMoveView, "translationX", mMoveView.getTranslationX(), 0);
        mBackAnimator.setDuration(200);
        mBackAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled && mUpdateSlideLockHintInterface != null) {
                    mUpdateSlideLockHintInterface.updateSlideLockHint();
                }
            }
        });
        mBackAnimator.start();
    }
}
