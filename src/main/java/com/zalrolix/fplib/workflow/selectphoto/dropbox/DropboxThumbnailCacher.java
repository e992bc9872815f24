/*
 * Prefetches image thumbnails into the Universal Image Loader memory and disk caches from a shared
 * stack of URI strings. Callers push URIs with AddTask or drop them with RemoveTask, then
 * StartCache submits CORE_POOL_SIZE workers to a thread pool. Each worker pops the most recently
 * pushed URI, skips URIs already held in the memory cache, starts loadImage, and blocks on the
 * signal monitor until that load's listener reports an outcome. ShutDown raises the stop flag,
 * empties the stack, wakes every waiter and shuts the pool; a later StartCache builds a fresh
 * pool.
 */
package com.zalrolix.fplib.workflow.selectphoto.dropbox;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.LibManager;

import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DropboxThumbnailCacher {
	private static String TAG = com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxThumbnailCacher.class.getSimpleName();
	/**
	 * Single instance created at class load; sharedController returns it.
	 */
	private static final com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxThumbnailCacher singleController = new com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxThumbnailCacher();

	/**
	 * Only logs, so a rejected worker is dropped and its share of the stack is left to the other
	 * workers.
	 */
	public class RejectedExecutionHandlerImplementation implements
	RejectedExecutionHandler {
		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
		{
			Logger.d(TAG, r.toString() + "is rejected.");
		}
	}
	static int CORE_POOL_SIZE = 2;
	/**
	 * Used as a stack: AddTask pushes at the tail and popupTask takes from the tail, so the newest
	 * request is loaded first.
	 */
	ArrayDeque<String> stack;

	/**
	 * Two core threads, at most four threads, idle threads beyond the core end after 10 seconds,
	 * and the queue holds two waiting tasks.
	 */
	ThreadPoolExecutor executorPool; 

	/**
	 * Monitor shared by the load callbacks, the waiting workers and ShutDown.
	 */
	public final Object signal = new Object();

	private DisplayImageOptions display_options = new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
			.showImageForEmptyUri(null)
			.showImageOnFail(null)
			.cacheInMemory(true)
			.cacheOnDisk(true).postProcessor(null)
			.considerExifParams(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
	private boolean bForceStop;

	/**
	 * Drains the stack once and then ends, so URIs added after every worker has finished need
	 * another StartCache.
	 */
	public class DropboxThumbnailWorker implements Runnable {
		@Override
		public void run() {
			download_thumbnail();
			Logger.d(TAG, " finish!");
		}
	}

	private DropboxThumbnailCacher() {
		this.bForceStop = false;
		this.stack = new ArrayDeque<String>();
		RejectedExecutionHandlerImplementation rejectionHandler = new RejectedExecutionHandlerImplementation();
		ThreadFactory threadFactory = Executors.defaultThreadFactory();
		executorPool = new ThreadPoolExecutor(CORE_POOL_SIZE, 4, 10,
				TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(2), threadFactory,
				rejectionHandler);
	}

	/**
	 * Returns at once when the stack is empty, a stop was requested or memory is low, and checks
	 * all three again before each pop; any exception is logged and ends only this worker.
	 */
	private void download_thumbnail() {
		try{
			if(this.stack.size() <= 0 || this.bForceStop || CommonUtils.isLowMemory(LibManager.getInstance().getContext().getApplicationContext()))
				return;
			while(this.stack.size() > 0 && !this.bForceStop && !CommonUtils.isLowMemory(LibManager.getInstance().getContext().getApplicationContext())){
				String uri = this.popupTask();
				// Held in a one-element array so the anonymous listener can set it while the
				// variable itself stays final.
				final boolean[] loaded = new boolean[]{false};

				if(!TextUtils.isEmpty(uri)){
					MemoryCache mCache = ImageLoader.getInstance().getMemoryCache();
					// skip tasks whose thumbnails are already in the memory cache
					List<Bitmap> result = MemoryCacheUtils.findCachedBitmapsForImageUri(uri, mCache);
					// When every remaining uri is cached, popupTask returns "" and the skip loop
					// stops there; the worker then leaves its loop without loading.
					while(result.size() > 0 && !TextUtils.isEmpty(uri)){
						uri = this.popupTask();
						result = MemoryCacheUtils.findCachedBitmapsForImageUri(uri, mCache);
					}
					if(TextUtils.isEmpty(uri))
						break;
					// Options use RGB_565 and EXACTLY scaling with memory and disk caching; each
					// listener callback below marks this load done and wakes the waiting workers.
					ImageLoader.getInstance().loadImage(uri, this.display_options, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							Logger.d(TAG, imageUri + " failed:" + failReason.toString());
							// Drops the URI's memory-cache entries so the cached-bitmap check does
							// not skip it on a later pass.
							MemoryCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getMemoryCache());
							synchronized (signal) 
							{ 
								loaded[0] = true;
								signal.notifyAll(); 
							} 
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							Logger.d(TAG, imageUri + " complete.");
							synchronized (signal) 
							{ 
								loaded[0] = true;
								signal.notifyAll(); 
							} 
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							Logger.d(TAG, imageUri + " calcelled.");
							MemoryCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getMemoryCache());
							synchronized (signal) 
							{ 
								loaded[0] = true;
								signal.notifyAll(); 
							} 
						}
					});

				}

				// wait until a load callback or ShutDown wakes this worker
				synchronized (signal) 
				{ 
					// wait repeats until this worker's own load is done or a stop is requested.
					while(!loaded[0] && !this.bForceStop && !TextUtils.isEmpty(uri))
						signal.wait();
				}


			}
		}catch(Exception ex){
			// This includes an interrupted wait, which ends the worker after logging.
			Logger.d(TAG, ex.toString());
		}

	}

	public static com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxThumbnailCacher sharedController() {
		return singleController;
	}

	public boolean StartCache() {
		boolean bret = false;
		try{
			if(executorPool.isShutdown()){
				RejectedExecutionHandlerImplementation rejectionHandler = new RejectedExecutionHandlerImplementation();
				ThreadFactory threadFactory = Executors.defaultThreadFactory();
				executorPool = new ThreadPoolExecutor(CORE_POOL_SIZE, 4, 10,
						TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(2), threadFactory,
						rejectionHandler);
			}
			// One worker per core thread; extra submissions beyond threads plus queue only reach
			// the logging rejection handler.
			// The flag is cleared before submission, so a worker that starts at once sees it cleared.
			this.bForceStop = false;
			// A fresh pool starts one core thread per submission; if earlier workers are still
			// running, new ones queue first and then take extra threads.
			for(int i=0;i<CORE_POOL_SIZE;i++)
				executorPool.execute(new DropboxThumbnailWorker());
			bret = true;
		}catch(Exception ex){
			Logger.d(TAG, ex.toString());
		}
		return bret ;
	}

	public void ShutDown() {
		try{
			Logger.d(TAG, "ShutDown");
			this.bForceStop = true;
			// Clearing under the stack lock makes the workers' size checks fail, so no further
			// URIs are popped.
			synchronized (this.stack) {
				this.stack.clear();
			}
			synchronized (signal) 
			{ 
				signal.notifyAll();
			}
			// Lets running workers finish their current wait; no new worker is accepted
			// afterwards.
			executorPool.shutdown();
		}catch(Exception ex){
			Logger.d(TAG, ex.toString());
		}
	}

	/**
	 * Returns false for a null or empty path. A path already present moves to the tail: with [a,
	 * b, c], AddTask("a") gives [b, c, a] and "a" is popped next.
	 */
	public boolean AddTask(String strPath) {
		synchronized (this.stack) {
			if(TextUtils.isEmpty(strPath))
				return false;
			if(this.stack.contains(strPath)){
				this.stack.remove(strPath);
				this.stack.addLast(strPath);
			}else{
				this.stack.addLast(strPath);
			}
			return true;
		}
	}

	/**
	 * Does nothing when the path is absent; AddTask keeps no duplicates, so one removal clears the
	 * path.
	 */
	public void RemoveTask(String strPath){
		synchronized (this.stack) {
			if(this.stack.contains(strPath)){
				this.stack.remove(strPath);
			}
		}
	}

	/**
	 * Returns "" when the stack is empty, which the worker treats as the end of its work.
	 */
	public  String popupTask(){
		synchronized (this.stack) {
			String strTask = "";
			if(this.stack.size() > 0){
				strTask = this.stack.getLast();
				// Removes the first equal element; it is the tail itself because the stack holds
				// no duplicates.
				this.stack.remove(strTask);
			}
			return strTask;
		}
	}
}
