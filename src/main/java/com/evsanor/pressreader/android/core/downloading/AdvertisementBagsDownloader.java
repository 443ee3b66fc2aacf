/*
 * Downloads the custom advertisement bag images for a library item into the files that item names.
 * Only one download runs per issue id at a time. downloadAdvertisementBag claims the issue id in a
 * shared synchronized set, then fetches each bag variant that the item's AdvertisementPlasticBag
 * flags as custom through downloadIcon, and then releases the claim. downloadBagsAsync runs that
 * same path on the app thread pool and calls the listener when it finishes. The single shared
 * instance owns the set, so callers on different threads see each other's claims.
 */
package com.evsanor.pressreader.android.core.downloading;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.advertisement.AdvertisementPlasticBag;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.utils.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AdvertisementBagsDownloader {
	
	/**
	 * Created eagerly, and the constructor is private, so every caller shares one in-flight set.
	 */
	private static AdvertisementBagsDownloader sInstance = new AdvertisementBagsDownloader();
	
	/**
	 * Holds the issue ids whose download is running; the wrapper makes add, remove and contains
	 * safe to call from pool threads.
	 */
	private Set<String> mCurrentlyDownloadingAdvertisement;
	
	public static AdvertisementBagsDownloader getInstance(){
		return sInstance;
	}
	
	private AdvertisementBagsDownloader(){
		mCurrentlyDownloadingAdvertisement = Collections.synchronizedSet(new HashSet<String>());
	}

	public interface AdvertisementLoadedListener{
		void advertisementLoaded();
	}
	
	public boolean downloadAdvertisementBag(final MyLibraryItem item) {
   
		// add returns false when the id is already present, so a second concurrent call for the
		// same issue returns false at once and downloads nothing.
		if(!mCurrentlyDownloadingAdvertisement.add(item.getIssueId())){
			return false;
		}
		AdvertisementPlasticBag advertisementPlasticBag = item.getAdvertisementPlasticBag();
		// The claim has to be released on this early exit, or the issue would stay blocked for
		// every later call.
		if(advertisementPlasticBag == null){
			mCurrentlyDownloadingAdvertisement.remove(item.getIssueId());
			return false;
		}
		// The result of each variant is ignored, so this method reports true even if some images
		// failed to download.
		downloadPlasticBags(item, advertisementPlasticBag);
		mCurrentlyDownloadingAdvertisement.remove(item.getIssueId());
		System.out.println(":::::::::: advertisement display is downloaded for "+item.getTitle());
		return true;
	}
	
	/**
	 * Each variant is fetched only when it is flagged custom. overwrite is false, so a file
	 * already on disk is kept and not fetched again.
	 */
	private void downloadPlasticBags(MyLibraryItem item, AdvertisementPlasticBag advertisementPlasticBag) {
		if(advertisementPlasticBag.isCustomBag()){
			final File by = item.getAdvertisementBag();
			downloadIcon(by, advertisementPlasticBag.getUrl(), false);
		}

		if(advertisementPlasticBag.isCustomAdviceBag()){
			final File by = item.getAdvertisementAdviceBag();
			downloadIcon(by, advertisementPlasticBag.getAdviceUrl(), false);
		}

		if(advertisementPlasticBag.isCustomUnreadBag()){
			final File bu = item.getAdvertisementUnreadBag();
			downloadIcon(bu, advertisementPlasticBag.getUnreadUrl(), false);
		}

		if(advertisementPlasticBag.isCustomNewstandBag()){
			final File bns = item.getAdvertisementNewstandBag();
			downloadIcon(bns, advertisementPlasticBag.getNewstandUrl(), false);
		}

		if(advertisementPlasticBag.isCustomNewstandAdviceBag()){
			final File ba = item.getAdvertisementNewstandAdviceBag();
			downloadIcon(ba, advertisementPlasticBag.getNewstandAdviceUrl(), false);
		}

		if(advertisementPlasticBag.isCustomNewstandUnreadBag()){
			final File ba = item.getAdvertisementNewstandUnreadBag();
			downloadIcon(ba, advertisementPlasticBag.getNewstandUnreadUrl(), false);
		}
	}
	
	/**
	 * Returns false when the file exists and overwrite is false, when the URL is malformed, or
	 * when an I/O failure occurs. An I/O failure is printed and any partial file is removed.
	 */
	public boolean downloadIcon(File outputFile, String urlStr, boolean overwrite) {
		if(outputFile.exists() && !overwrite)
			return false;
		URL url;
		try {
			url = new URL(urlStr);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		}
		ReadableByteChannel rbc = null;
		FileOutputStream fos = null;
		try {
			rbc = Channels.newChannel(url.openStream());
			fos = new FileOutputStream(outputFile);
			FileChannel fileChannel = fos.getChannel();
			// Copies the data in 16 KiB chunks. flip exposes the bytes just read to the write, and
			// clear resets the buffer for the next read.
			ByteBuffer buffer = ByteBuffer.allocate(16 * 1024);
			while (true) {
				int n = rbc.read(buffer);
				if (n == -1) {
					break;
				}
				((Buffer) buffer).flip();
				fileChannel.write(buffer);
				((Buffer) buffer).clear();
			}
			((Buffer) buffer).flip();
		} catch (IOException e) {
			e.printStackTrace();
			// fos is still null when opening the URL stream fails, so no output file was created
			// and there is nothing to delete. Otherwise the stream is closed first, then the
			// partial file is removed.
			if (fos != null) {
				FileUtil.closeStream(fos);
				outputFile.delete();
			}
			return false;
		} finally {
			FileUtil.closeStream(rbc);
			FileUtil.closeStream(fos);
		}
		return true;
	}
	
	public void downloadBagsAsync(final MyLibraryItem item, final AdvertisementLoadedListener listener) {
		// This is only an early skip. The check and the add in downloadAdvertisementBag are
		// separate steps, and that add is what actually blocks duplicates.
		if(mCurrentlyDownloadingAdvertisement.contains(item.getIssueId())){
			return;
		}
		
		GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("Download advertisement for : "+item.getCid()) {
			@Override
			public void run() {
				// The listener is called whether or not anything was downloaded, even when the
				// claim was refused.
				AdvertisementBagsDownloader.getInstance().downloadAdvertisementBag(item);
				if(listener!=null){
					listener.advertisementLoaded();
				}
			}
		});
		
	}

}
