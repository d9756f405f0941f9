/*
 * Shows a non-cancelable square hint with the given text and closes it by itself about two seconds
 * later. The constructor starts a private HandlerThread. onCreate posts a task to that thread
 * which sleeps 2000 ms and then messages a DismissHandler. The DismissHandler is created on the
 * thread running onCreate, so closeHint and its dismiss run there rather than on the worker.
 * closeHint then removes the task, clears its reference and quits the worker thread.
 */
package com.galnelia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.galnelia.gamesapp.R;

public class MessageHintDialog extends Dialog {

	// 提示信息
	private String hintText;
	
	// 用于延迟消失的任务
	private Runnable hideTask;

	// 线程处理器
	private Handler handler;

	// 线程
	private HandlerThread handlerThread;

	public MessageHintDialog(Context ctx, String hintText) {
		super(ctx, R.style.MessageHintDialog);
		this.hintText = hintText;
		// The worker thread must be started before getLooper is called, so the Handler below has a
		// live looper to post to.
		handlerThread = new HandlerThread("MessageHintDialogHandlerThread");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
	}

	// 关闭提示框
	private void closeHint() {
		dismiss();
		handler.removeCallbacks(hideTask);
		hideTask = null;
		handlerThread.quit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_hint);
		TextView messageHintView = (TextView) findViewById(R.id.message_hint_text);
		messageHintView.setText(hintText);
		
		// 设置窗口大小
		DisplayMetrics dm = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
		android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
		// The side is 60% of the shorter screen dimension: 1920x1080 in landscape gives 1080*0.6 =
		// 648, a 648x648 window, and portrait 1080x1920 gives the same.
		if (dm.widthPixels > dm.heightPixels){
			lp.width = (int) (dm.heightPixels*0.6f);
			lp.height = (int) (dm.heightPixels*0.6f);
		} else {
			lp.width = (int) (dm.widthPixels*0.6f);
			lp.height = (int) (dm.widthPixels*0.6f);
		}
		getWindow().setAttributes(lp);
		// 设置windows背景的暗度
		getWindow().getAttributes().dimAmount = 0.0f;
		
		// The back key cannot close the hint, so the timed task is the only shown path to
		// closeHint.
		setCancelable(false);

		// 两秒后在主线程关闭提示框
		final DismissHandler dismissHandler = new DismissHandler(this);
		hideTask = new Runnable(){
			@Override
			public void run() {
				
				try {
					// Sleeping here blocks only the worker thread, not the thread that draws the
					// dialog.
					Thread.sleep(2000);
					dismissHandler.sendEmptyMessage(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		handler.post(hideTask);
	}

	private static class DismissHandler extends Handler {

		private MessageHintDialog hintDialog;
		
		private DismissHandler(MessageHintDialog hintDialog) {
			this.hintDialog = hintDialog;
		}

		@Override
		public void handleMessage(Message msg) {
			// Runs on the looper of the thread that created this handler in onCreate.
			hintDialog.closeHint();
		}
	}
}
