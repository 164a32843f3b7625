/*
 * Sends the gatherers' finished day records to the upload server: each request carries the
 * InfoUtil header and the record, as two parts of one multipart POST through UploadWorker. The
 * call waits for the server's answer on the caller's thread and throws when there is none, so the
 * gatherer deletes a day file only once it was delivered.
 */
package com.zenralix.security.service.upgrade;

import android.content.Context;

import com.zenralix.security.Configuration;
import com.zenralix.security.LBEApplication;
import com.zenralix.security.service.infogather.InfoStructure.UserDataInfo;
import com.zenralix.security.service.infogather.InfoStructure.UserHabitInfo;
import com.zenralix.security.service.infogather.InfoUtil;
import com.zenralix.security.utility.UploadWorker;

import java.io.IOException;
import java.net.URL;

public class UploadManager {
	/** Request modes of the header, telling the server which record follows it. */
	public static final int REQUEST_USER_INFO = 1;
	public static final int REQUEST_USER_HABIT = 2;

	private static UploadManager _instance = null;

	public static synchronized UploadManager getInstance() {
		if (_instance == null)
			_instance = new UploadManager();
		return _instance;
	}

	public void uploadDailyUserInfo(UserDataInfo info) throws IOException {
		upload(REQUEST_USER_INFO, "userinfo", info.toByteArray());
	}

	public void uploadDailyUserHabit(UserHabitInfo info) throws IOException {
		upload(REQUEST_USER_HABIT, "userhabit", info.toByteArray());
	}

	private void upload(int requestmode, String name, byte[] content) throws IOException {
		if (!LBEApplication.isAllowConnectNetwork())
			throw new IOException("network use is turned off");
		Context context = LBEApplication.getApplication();
		UploadWorker worker = new UploadWorker(context, new URL(Configuration.getInstance().getUploadUrl()), null);
		worker.addUploadPart("header", "header", InfoUtil.createInfoHeader(context, requestmode))
				.addUploadPart(name, name, content);
		if (worker.doUpload() == null)
			throw new IOException("the upload server did not take the record");
	}
}
