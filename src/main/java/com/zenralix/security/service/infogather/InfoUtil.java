/*
 * Builds a serialized request header that identifies the device, app package, version, channel,
 * language, request mode and SDK level, with an anti-virus sub-request attached.
 */
package com.zenralix.security.service.infogather;

import android.content.Context;
import android.os.Build;

import com.zenralix.security.LBEApplication;
import com.zenralix.security.utility.SystemInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

public class InfoUtil {
    public static byte[] createInfoHeader(Context context, int requestmode) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            InfoStructure.InfoHeader.Builder builder = InfoStructure.InfoHeader.newBuilder();
            builder.setImei(SystemInfo.getGlobalDeviceId(context));
            builder.setSelfName(context.getPackageName());
            builder.setSelfVersion(SystemInfo.convertVersion(LBEApplication.VERSION_NAME));
            builder.setChannel(LBEApplication.CHANNEL);
            builder.setLocalLanguage(Locale.getDefault().getLanguage());
            builder.setRequestModel(requestmode);
            InfoStructure.InfoHeader.AntiVirusRequest.Builder avb = InfoStructure.InfoHeader.AntiVirusRequest.newBuilder();
            avb.setLocalVirusDbVersion("");
            builder.setAvRequest(avb.buildPartial());
            builder.setSdkInt(Build.VERSION.SDK_INT);
            InfoStructure.InfoHeader infoHeader = builder.build();
            infoHeader.writeTo(os);
        } catch (IOException e) {
        }
        return os.toByteArray();
    }
}
