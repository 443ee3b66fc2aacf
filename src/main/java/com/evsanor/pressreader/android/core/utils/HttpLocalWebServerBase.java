/*
 * Minimal loopback HTTP server: start binds the first free port from 10000 upward and runs one
 * background thread that accepts connections one at a time, passes each to the subclass's
 * handleRequest and then closes it. close ends that loop; start can then bind again. mPort holds
 * the bound port for subclasses.
 */
package com.evsanor.pressreader.android.core.utils;

import android.text.TextUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

public abstract class HttpLocalWebServerBase {
	protected int mPort;
	private ServerSocket mServerSocket = null;

	public void start() {

		if (mServerSocket == null) {
			// If no port binds, mServerSocket stays null and the thread below exits immediately.
			for (int i = 10000; i < 65535; i++) {
				try {
					mServerSocket = new ServerSocket(i, 0, InetAddress.getLoopbackAddress());
					mPort = i;
					break;
				} catch (IOException e) {
				}
			}

			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// After close, accept throws, which ends the loop through the outer catch.
						while (mServerSocket != null && !mServerSocket.isClosed()) {
							Socket s = mServerSocket.accept();

							try {
								handleRequest(s);
							} catch (Throwable e) {
							} finally {
								try {
									s.close();
								} catch (Throwable e) {								
								}
						}
					}
					} catch (Throwable e) {						
					}
				}
			}).start();
		}
	}

	public void close() {
		if (mServerSocket != null) {
			try {
				mServerSocket.close();
			} catch (IOException e) {
			}

			mServerSocket = null;
		}
	}

	protected abstract void handleRequest(Socket s);

	/**
	 * Takes text after the first '?' (the whole string if none), without decoding; e.g.
	 * "x?a=1&b=&c" gives a=1 and b="", and c is dropped. A repeated key keeps its last value.
	 */
	public static Hashtable<String, String> getUrlParams(String url) {
	      Hashtable<String, String> ht = new Hashtable<String, String>();
	  
	      if (!TextUtils.isEmpty(url)) {
	         String[] params = url.substring(url.indexOf("?")+1).split("&");
	         int i;
	         for (String param : params) {
	            if ((i = param.indexOf("=")) != -1) {
	            	if (i == param.length()-1)
	            		ht.put(param.substring(0, i), "");
	            	else	            	
	            		ht.put(param.substring(0, i), param.substring(i+1, param.length()));
	            }
	         }
	     }
	     return ht;
	}

}
