/*
 * Starts an ImageLoadTask thread for each queued view, with at most four running at once, and each
 * task reports its bitmap through the callback. Views should be enqueued before run starts, since
 * run ends once the queue is empty. Tasks read the package-visible fields and remove themselves
 * from activeTasks when done.
 */
package com.hk.quaralia.android.games.ludo.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import java.util.Vector;

/**
 * This class manages the loading of token images.
 *
 */
public final class ImageLoaderThread extends Thread {
	Vector activeTasks = new Vector();
	private Vector pendingViews = new Vector();
	BitmapCallback callback;
	Context context;
	Dialog dialog;
	int pid;
	/**
	 * Volatile, so a stopLoading call from another thread is seen by the loop and by running
	 * tasks.
	 */
	volatile boolean cancelled = false;
	
	public ImageLoaderThread(Context ctx, int pid, BitmapCallback callback, Dialog dialog) {
		this.context = ctx;
		this.pid = pid;
		this.callback = callback;
		this.dialog = dialog;
	}
	
	public final void enqueue(View defaultView) {
		pendingViews.add(defaultView);
	}
	
	public final void stopLoading() {
		cancelled = true;
	}
	
	public final void run() {
		while(pendingViews.size() > 0) {
			// at most 4 load tasks run at once
			while(activeTasks.size() >= 4) {
				try { Thread.sleep(100); } catch(InterruptedException ie) {}
			}
			// Once the dialog is closed or stopLoading is called, the remaining views are dropped
			// unloaded.
			if(dialog.isShowing() == false || cancelled) {
				pendingViews.clear();
				break;
			}
			ImageLoadTask task = new ImageLoadTask(this, 
					(View)pendingViews.remove(0));
			activeTasks.add(task);
			task.start();
		}
	}
}
