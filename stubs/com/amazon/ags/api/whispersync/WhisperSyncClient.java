package com.amazon.ags.api.whispersync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.constants.whispersync.ConflictStrategy;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * Stand-in for Whispersync: the cloud is the app's own folder "app_whispersync", which keeps the
 * uploaded copy of the game's files ("current") and the copy it replaced ("previous"). The game's
 * files are those under the app's files folder. Answers come on the main looper.
 */
public class WhisperSyncClient {
	private final File mLocal;
	private final File mCurrent;
	private final File mPrevious;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public WhisperSyncClient(Context context) {
		mLocal = context.getFilesDir();
		File cloud = context.getDir("whispersync", Context.MODE_PRIVATE);
		mCurrent = new File(cloud, "current");
		mPrevious = new File(cloud, "previous");
	}

	/** Uploads the files, and the folders, that the request's filter accepts. */
	public void synchronizeProgress(final SynchronizeMultiFileProgressRequest request) {
		File upload = new File(mCurrent.getParentFile(), "upload");
		try {
			delete(upload);
			upload.mkdirs();
			copy(mLocal, upload, request.mFilter);
			if (mCurrent.exists()) {
				delete(mPrevious);
				rename(mCurrent, mPrevious);
			}
			rename(upload, mCurrent);
		} catch (final IOException e) {
			mHandler.post(new Runnable() {
				public void run() {
					request.mCallback.onSynchronizeFailure(ErrorCode.IO_ERROR);
				}
			});
			return;
		}
		mHandler.post(new Runnable() {
			public void run() {
				request.mCallback.onGameUploadSuccess();
			}
		});
	}

	/** Cloud data that differs from the game's files is new data, or a conflict left to the game. */
	public void synchronize(final SynchronizeMultiFileProgressRequest request) {
		final boolean differs = differs(mCurrent, mLocal);
		mHandler.post(new Runnable() {
			public void run() {
				if (!differs) {
					request.mCallback.onAlreadySynchronized();
				} else if (request.mConflictStrategy == ConflictStrategy.AUTO_RESOLVE_TO_CLOUD) {
					request.mCallback.onNewGameData();
				} else {
					request.mCallback.onConflictDeferral();
				}
			}
		});
	}

	/** The kept earlier copy becomes the cloud copy. */
	public void requestRevert(final RevertMultiFileCallback callback) {
		ErrorCode error = mPrevious.exists() ? null : ErrorCode.NO_DATA;
		if (error == null) {
			try {
				delete(mCurrent);
				rename(mPrevious, mCurrent);
			} catch (IOException e) {
				error = ErrorCode.IO_ERROR;
			}
		}
		final ErrorCode result = error;
		mHandler.post(new Runnable() {
			public void run() {
				if (result == null) {
					callback.onRevertedGameData();
				} else {
					callback.onRevertFailure(result);
				}
			}
		});
	}

	/** Writes the cloud copy's files into the game's files folder. */
	public void unpackNewMultiFileGameData() throws IOException {
		copy(mCurrent, mLocal, null);
	}

	private static void copy(File from, File to, FilenameFilter filter) throws IOException {
		String[] names = from.list();
		if (names == null) {
			return;
		}
		for (String name : names) {
			if (filter != null && !filter.accept(from, name)) {
				continue;
			}
			File source = new File(from, name);
			File target = new File(to, name);
			if (source.isDirectory()) {
				copy(source, target, filter);
			} else {
				to.mkdirs();
				Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** Whether a file under cloud is missing from local or holds other bytes there. */
	private static boolean differs(File cloud, File local) {
		String[] names = cloud.list();
		if (names == null) {
			return false;
		}
		for (String name : names) {
			File source = new File(cloud, name);
			File target = new File(local, name);
			try {
				if (source.isDirectory() ? differs(source, target) : !target.isFile()
						|| !Arrays.equals(Files.readAllBytes(source.toPath()), Files.readAllBytes(target.toPath()))) {
					return true;
				}
			} catch (IOException e) {
				return true;
			}
		}
		return false;
	}

	private static void delete(File file) throws IOException {
		String[] names = file.list();
		if (names != null) {
			for (String name : names) {
				delete(new File(file, name));
			}
		}
		Files.deleteIfExists(file.toPath());
	}

	private static void rename(File from, File to) throws IOException {
		Files.move(from.toPath(), to.toPath());
	}
}
