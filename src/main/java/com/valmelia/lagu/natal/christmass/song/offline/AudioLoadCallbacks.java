/*
 * Base that turns the status-page and tag-lookup listener callbacks into one stored outcome for
 * run() to read. Every callback sets mStatus and sometimes mResult before calling run(), so the
 * two fields always describe the latest callback.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

import android.content.Context;

/**
 * Audio448692's callback design over the shared lookups: its member classes
 * AudioLoadCallbackSecondary and TrackInfoCallbackSecondary extend this class and hand it to
 * MetadataTask, AssetLoaderTask or RemoteLoaderTask as their listener. Each result is kept in
 * mStatus and mResult, then run() is called, which posts a UiRunner that reads them.
 */
abstract class AudioLoadCallbacks implements Runnable, MetadataTask.LoadListener, TrackInfoListener {

	// Canceled never comes: a cancelled task calls nothing back.
	enum Status { Success, ErrorNotFound, Error, Failed, Canceled }

	static class Result {
		// The raw status page (StationInfo.html); null when there is no status.
		String statusHtml;
		// A stream URL that the tag reader found (TrackInfo.streamUrl).
		String streamUrl;
	}

	Status mStatus;
	Result mResult;

	// The screen passes itself; the results need no context.
	AudioLoadCallbacks(Context context) {
	}

	@Override
	public void onLoad(StationInfo info) {
		// A new Result replaces any earlier one, so only statusHtml is set and streamUrl stays
		// null.
		mResult = new Result();
		mResult.statusHtml = info.html;
		mStatus = Status.Success;
		run();
	}

	// Codes -1 and -3: the server has no status page. MetadataTask then calls onLoad with
	// StationInfo.empty(), so the other codes need nothing here.
	@Override
	public void onError(String html, int code) {
		// mResult is not replaced here, so run() sees the previous lookup's result, if any,
		// together with ErrorNotFound.
		if (code == -3 || code == -1) {
			mStatus = Status.ErrorNotFound;
			run();
		}
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
		mResult = new Result();
		mResult.streamUrl = info != null ? info.streamUrl : null;
		// A null TrackInfo, such as AssetLoaderTask delivers when the tags cannot be read, becomes
		// Failed with a Result whose streamUrl is null.
		mStatus = info != null ? Status.Success : Status.Failed;
		run();
	}

	/**
	 * The work run() posts to the UI thread for the item the lookup was for; it reads mStatus and
	 * mResult of the callbacks.
	 */
	abstract class UiRunner implements Runnable {
		final AudioItem item;

		// fromTagReader: true when the result comes from a tag task; both are read alike.
		UiRunner(AudioItem item, boolean fromTagReader) {
			this.item = item;
		}
	}
}
