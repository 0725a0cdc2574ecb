/*
 * Binds to a remote payment service in another package, waits on a background thread for the
 * connection, then registers a callback, sends the order through the service's IPay call and posts
 * the result to the caller's Handler. The lock and mService are shared between that worker and the
 * ServiceConnection, whose onServiceConnected sets mService and notifies the waiting worker. bind
 * runs before the worker starts, and unbind runs after each payment, on failure and from
 * onDestroy.
 */
package com.brinofen.b2c.api.core;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.brinofen.b2c.api.IRemoteService;
import com.brinofen.b2c.api.IRemoteServiceCallback;

public class IPOSBinder extends IPOSBase{

	private final Object lock = new Object();
	/**
	 * Set by bind even when bindService fails, and cleared only after unbindService returns, so
	 * unbind calls unbindService only after a bind.
	 */
	private boolean mIsBound;

	public IPOSBinder(Context context) {
		super(context);
		tagName = IPOSBinder.class.getName();
	}
	private IRemoteService mService = null;

	/**
	 * 绑定远程服务并发起支付
	 * @param order
	 * @param myWhat
	 * @param callback
     */
	public void bindAndPay(String order, int myWhat, Handler callback ){
		sendMessage(401,
				new String[]{"提示", "正在发送支付请求,请稍侯..." });
		final boolean bound = bind();
		new Thread(new Runnable(){
			@Override
			public void run() {
				String result = null;
				try {
					synchronized(lock){
						// When bindService returned false the wait is skipped and mService stays
						// null, so the next call throws and the catch block reports a null result.
						while(bound && mService==null){
							lock.wait();
						}
					}
					try {
						mService.registerCallback(mCallback);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					result = mService.IPay(order);
					unbind();
					sendMessage(myWhat, result , callback);

				} catch (Exception e) {
					e.printStackTrace(System.out);
					unbind();
					if (callback != null) {
						sendMessage(myWhat, null, callback);
					}
				}finally{
					// Clearing the proxy after every attempt makes the next bindAndPay wait for a
					// fresh connection.
					mService = null;
					closeProgress();
				}
			}
		}).start();
	}

	public boolean bind() {
		String serviceName = IRemoteService.class.getName();
		// Targets the payment component's package explicitly, using the interface's class name as
		// the action; BIND_AUTO_CREATE starts the service if it is not running.
		boolean bound = getContext().bindService(new Intent(serviceName).setPackage("com.brinofen.ipos2"), mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
		return bound;
	}

	public void unbind() {
		if(mIsBound) {
			try{
				if (mService != null) {
					try {
						mService.unregisterCallback(mCallback);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				getContext().unbindService(mConnection);
				mIsBound = false;
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	public void onDestroy(){
		unbind();
	}



	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			synchronized (lock){
				mService = IRemoteService.Stub.asInterface(service);
				lock.notify();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};

	private IRemoteServiceCallback mCallback = new IRemoteServiceCallback.Stub() {

		public void valueChanged(int value)  {
		}


		// Adds the caller's process id under "CallingPid" to the extras, or to a new Bundle when
		// null, then launches the named activity; the context is cast to Activity, so this needs
		// an Activity context.
		public void startActivity(
				String packageName,
				String mainActivityName,
				int callingPid,
				Bundle extras
		)  throws RemoteException {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			if(extras == null){
				extras = new Bundle();
			}
			try{
				extras.putInt("CallingPid", callingPid);
				intent.putExtras(extras);
			}catch (Exception e){
				e.printStackTrace();
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					closeProgress();
				}
			}).start();
			intent.setClassName(packageName, mainActivityName);
			Activity activity =  (Activity) getContext();
			activity.startActivityForResult( intent,619067);
		}
	};

	@Override
	protected String getTag() {
		return tagName;
	}
}
