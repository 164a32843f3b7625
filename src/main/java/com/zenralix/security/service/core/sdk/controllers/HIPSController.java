/*
 * Handles callbacks that each name a package and an action it is about to take, and answers each
 * with a boolean decision. Most On... methods build a PermissionRequest carrying a permission bit
 * value plus a title and content string. They pass it to handlePermissionRequest or
 * handleCriticalPermissionRequest, then return whether the resolved action equals 3. Both helpers
 * first call processRequest, which takes the action from the package's stored AppPermission config
 * or, when that config holds 2, hands the request to the SDKEventListener and waits up to 30
 * seconds. The request code and call arguments are then flattened into a Parcel and stored as an
 * EventLog through the EventControllerService before the listener is told. The remaining methods
 * pass config bytes, notifications and reports between the AppControllerService and the listener.
 */
package com.zenralix.security.service.core.sdk.controllers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import com.zenralix.security.service.core.EventLog;
import com.zenralix.security.service.core.R;
import com.zenralix.security.service.core.controller.IHIPSController;
import com.zenralix.security.service.core.sdk.PermissionRequest;
import com.zenralix.security.service.core.sdk.SDKEventListener;
import com.zenralix.security.service.core.sdk.SDKHelper;
import com.zenralix.security.service.core.sdk.dao.AppNotification;
import com.zenralix.security.service.core.sdk.dao.AppPermission;
import com.zenralix.security.service.core.services.NotificationRecord;
import com.zenralix.security.service.core.services.NotificationRule;

import java.net.Inet6Address;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.welrenix.pduUtils.gsm3040.Pdu;
import org.welrenix.pduUtils.gsm3040.PduParser;
import org.welrenix.pduUtils.gsm3040.PduUtils;

/**
 * Server side of the IHIPSController binder interface; every decision method returns true to let
 * the action proceed, including the early returns for cases it does not guard.
 */
public class HIPSController extends IHIPSController.Stub
{
	private Context mContext;
	private SDKEventListener mListener;
	private AppControllerService mConfigService;
	private EventControllerService mEventService;
	/**
	 * Replaced wholesale by updateGlobalConfig and handed out by getGlobalConfig as the same array
	 * reference, with no copy either way.
	 */
	private byte[] mGlobalConfig;
	/**
	 * Bound to the main looper so notification rendering callbacks are posted to the main thread
	 * rather than the binder thread that called in.
	 */
	private Handler mHandler;

	public HIPSController(Context context, SDKEventListener listener, AppControllerService configService, EventControllerService eventService, byte[] globalConfig)
	{
		this.mContext = context;
		this.mListener = listener;
		this.mConfigService = configService;
		this.mEventService = eventService;
		this.mGlobalConfig = globalConfig;
		this.mHandler = new Handler(Looper.getMainLooper());
	}

	public void updateGlobalConfig(byte[] globalConfig)
	{
		this.mGlobalConfig = globalConfig;
	}

	@Override
	public byte[] getGlobalConfig()
	{
		return mGlobalConfig;
	}

	@Override
	public ArrayList<byte[]> getPackageConfig(String packageName)
	{
		// Entries sit at fixed positions: index 0 is the permission config, 1 the notification
		// config, 2 the adware config, each exactly as the config service returns it.
		ArrayList<byte[]> configList = new ArrayList<byte[]>();

		configList.add(mConfigService.getPermission(packageName));
		configList.add(mConfigService.getNotification(packageName));
		configList.add(mConfigService.getAdware(packageName));

		return configList;
	}

	@Override
	public boolean OnCall(String packageName, String phoneNumber, int action)
	{
		// The title shows the number, while the raw number string is recorded as the log parameter
		// after request code 14.
		PermissionRequest request = buildRequest(packageName, 2);
		request.setTitle(mContext.getString(R.string.HIPS_Perm_Call_Number, phoneNumber)).setContent("");
		handleCriticalPermissionRequest(packageName, request, 14, phoneNumber);
		return request.getAction() == 3;
	}

	@Override
	public boolean OnCall2(String packageName, String phoneNumber, int action)
	{
		// The argument is treated as a URI, so only "tel" schemes are guarded; any other scheme,
		// or none, returns true without a prompt or a log.
		Uri uri = Uri.parse(phoneNumber);
		if("tel".equals(uri.getScheme()))
		{
			PermissionRequest request = buildRequest(packageName, 2);
			// The title shows only the scheme-specific part, e.g. "tel:12345" displays "12345",
			// but the full original string is what goes into the log.
			request.setTitle(mContext.getString(R.string.HIPS_Perm_Call_Number, uri.getSchemeSpecificPart())).setContent("");
			handleCriticalPermissionRequest(packageName, request, 27, phoneNumber);
			return request.getAction() == 3;
		}
		
		return true;
	}

	@Override
	public boolean OnAccessContentProvider(String packageName, int permission, boolean isQuery)
	{
		PermissionRequest request = buildRequest(packageName, permission);
		// The switch reads the permission back from the request, which is the value passed in;
		// only the five listed values get a title, a decision and a log.
		switch(request.getPermission())
		{
		case 8:
			request.setTitle(mContext.getString(R.string.HIPS_Perm_Contact_Access));
			break;
		case 16:
			request.setTitle(mContext.getString(R.string.HIPS_Perm_CallLog_Access));
			break;
		case 8192:
			request.setTitle(mContext.getString(R.string.HIPS_Perm_Settings_Modify));
			break;
		case 4:
			request.setTitle(mContext.getString(R.string.HIPS_Perm_SMS_Access));
			break;
		case 262144:
			request.setTitle(mContext.getString(R.string.HIPS_Perm_MMS_Access));
			break;
		default: 
			return true; // Unknown permission request from SDK
		}
		request.setContent("");
		handlePermissionRequest(packageName, request, 1, permission);
		return request.getAction() == 3;
	}

	@Override
	public boolean OnAnswerRingingCall(String packageName)
	{
		PermissionRequest request = buildRequest(packageName, 2);
		request.setTitle(mContext.getString(R.string.HIPS_Perm_AnswerCall)).setContent("");
		handlePermissionRequest(packageName, request, 20);
		return request.getAction() == 3;
	}

	@Override
	public boolean OnCancelMissedCallsNotification(String packageName)
	{
		PermissionRequest request = buildRequest(packageName, 2);
		request.setTitle(mContext.getString(R.string.HIPS_Perm_CancelMissedCalls)).setContent("");
		handlePermissionRequest(packageName, request, 22);
		return request.getAction() == 3;
	}

	@Override
	public boolean OnEndCall(String packageName)
	{
		PermissionRequest request = buildRequest(packageName, 2);
		request.setTitle(mContext.getString(R.string.HIPS_Perm_EndCall)).setContent("");
		handlePermissionRequest(packageName, request, 19);
		return request.getAction() == 3;
	}

	@Override
	public boolean OnSilenceRingerMode(String packageName)
	{
		PermissionRequest request = buildRequest(packageName, 2);
		request.setTitle(mContext.getString(R.string.HIPS_Perm_SilenceRinger)).setContent("");
		handlePermissionRequest(packageName, request, 21);
		return request.getAction() == 3;
	}

	@Override
	public boolean OnSetAudioMode(String packageName, int audioMode)
	{
		// The audioMode argument does not affect the request; every call is checked under
		// permission 2048 with request code 25.
		PermissionRequest request = buildRequest(packageName, 2048);
		request.setTitle(mContext.getString(R.string.HIPS_Perm_AdjustVolumeInCall)).setContent("");
		handlePermissionRequest(packageName, request, 25);
		return request.getAction() == 3;
	}

	@Override
	public boolean OnGenericAudioAPICall(String packageName)
	{
		PermissionRequest request = buildRequest(packageName, 2048);
		request.setTitle(mContext.getString(R.string.HIPS_Perm_AdjustVolumeInCall)).setContent("");
		handlePermissionRequest(packageName, request, 23);
		return request.getAction() == 3;
	}

	@Override
	public boolean OnGenericAudioStreamAPICall(String packageName, int streamType)
	{
		// Only voice call (0) and ring (2) streams are guarded
		if(!(0 == streamType || 2 == streamType))
			return true;
		PermissionRequest request = buildRequest(packageName, 2048);
		request.setTitle(mContext.getString(R.string.HIPS_Perm_AdjustRingerVolume)).setContent("");
		handlePermissionRequest(packageName, request, 24, streamType);
		return request.getAction() == 3;
	}

	@Override
	public boolean OnGetCallState(String packageName)
	{
		PermissionRequest request = buildRequest(packageName, 1024);
		request.setTitle(mContext.getString(R.string.HIPS_Perm_GetCallState)).setContent("");
		handlePermissionRequest(packageName, request, 18);
		return request.getAction() == 3;
	}

	@Override
	public boolean OnGetCellLocation(String packageName)
	{
		PermissionRequest request = buildRequest(packageName, 32);
		request.setTitle(mContext.getString(R.string.HIPS_Perm_Location_Monitor)).setContent(mContext.getString(R.string.HIPS_Perm_Location_Source_Cellular));
		handlePermissionRequest(packageName, request, 16);
		return request.getAction() == 3;
	}

	@Override
	public boolean OnGetDeviceSvn(String packageName)
	{
		PermissionRequest request = buildRequest(packageName, 64);
		request.setTitle(mContext.getString(R.string.HIPS_Perm_PhoneID_IMEISN)).setContent("");
		handlePermissionRequest(packageName, request, 5);
		return request.getAction() == 3;
	}

	@Override
	public boolean OnGetIccSerialNumber(String packageName)
	{
		PermissionRequest request = buildRequest(packageName, 64);
		request.setTitle(mContext.getString(R.string.HIPS_Perm_PhoneID_ICCID)).setContent("");
		handlePermissionRequest(packageName, request, 7);
		return request.getAction() == 3;
	}

	@Override
	public boolean OnGetSubscriberId(String packageName)
	{
		PermissionRequest request = buildRequest(packageName, 64);
		request.setTitle(mContext.getString(R.string.HIPS_Perm_PhoneID_IMSI)).setContent("");
		handlePermissionRequest(packageName, request, 6);
		return request.getAction() == 3;
	}

	@Override
	public boolean OnGetLine1Number(String packageName)
	{
		PermissionRequest request = buildRequest(packageName, 64);
		request.setTitle(mContext.getString(R.string.HIPS_Perm_PhoneID_Number)).setContent("");
		handlePermissionRequest(packageName, request, 8);
		return request.getAction() == 3;
	}

	@Override
	public boolean OnGetDeviceId(String packageName)
	{
		PermissionRequest request = buildRequest(packageName, 64);
		request.setTitle(mContext.getString(R.string.HIPS_Perm_PhoneID_IMEI)).setContent("");
		handlePermissionRequest(packageName, request, 4);
		return request.getAction() == 3;
	}

	@Override
	public boolean OnGenericLocationAPICall(String packageName, String provider)
	{
		PermissionRequest request = buildRequest(packageName, 32);
		request.setTitle(mContext.getString(R.string.HIPS_Perm_Location_Access));
		// Any provider other than exactly "gps", including null, is described with the
		// network-source text, while the provider string itself is kept in the log.
		if("gps".equals(provider))
			request.setContent(mContext.getString(R.string.HIPS_Perm_Location_Source_GPS));
		else
			request.setContent(mContext.getString(R.string.HIPS_Perm_Location_Source_Network));
		handlePermissionRequest(packageName, request, 2, provider);
		
		return request.getAction() == 3;
	}

	@Override
	public boolean OnListen(String packageName, int significantEvent)
	{
		PermissionRequest request = null;
		// Exact equality is used, so a value combining both flags such as 48 matches neither
		// branch and falls through to return true unguarded.
		if(16 == significantEvent)
		{
			request = buildRequest(packageName, 32);
			request.setTitle(mContext.getString(R.string.HIPS_Perm_Location_Access));
			request.setContent(mContext.getString(R.string.HIPS_Perm_Location_Source_Cellular));
		}
		else if(32 == significantEvent)
		{
			request = buildRequest(packageName, 1024);
			request.setTitle(mContext.getString(R.string.HIPS_Perm_ListenCallState));
			request.setContent("");
		}	
		
		if(request != null)
		{
			handlePermissionRequest(packageName, request, 13, significantEvent);
			return request.getAction() == 3;
		}

		// Reached only when significantEvent is neither 16 nor 32, so no request was built and
		// nothing is logged.
		return true;
	}

	@Override
	public boolean OnNetworkEvent(String packageName, int netType, int eventType, int role, int protocol, byte[] srcAddr, int srcPort, byte[] dstAddr, int dstPort,
			byte[] dummy)
	{
		// Starts as the unknown-address text; it is kept if the address bytes cannot be converted.
		String dstAddrString = mContext.getString(R.string.HIPS_Perm_Network_UnknownAddr);
		try
		{
			dstAddrString = Inet6Address.getByAddress(dstAddr).getHostAddress() + ":" + dstPort;
		}
		catch(Exception e)
		{
		}

		// A netType of 2 selects permission 256 and the Wi-Fi title; every other netType selects
		// 128 and the mobile title.
		PermissionRequest request = buildRequest(packageName, 2 == netType ? 256 : 128);
		request.setTitle(mContext.getString(2 == netType ? R.string.HIPS_Perm_Network_WIFIEvent : R.string.HIPS_Perm_Network_MobileEvent));
		// Event type 3 shows the source port since it describes a local listener, while 4 and 1
		// show the remote address string; other event types leave the content unset.
		switch(eventType)
		{
		case 4:
			request.setContent(mContext.getString(R.string.HIPS_Perm_Network_Accept, dstAddrString));
			break;
		case 1:
			request.setContent(mContext.getString(R.string.HIPS_Perm_Network_Connect, dstAddrString));
			break;
		case 3:
			request.setContent(mContext.getString(R.string.HIPS_Perm_Network_Listen, srcPort));
			break;
		case 6:
			request.setContent(mContext.getString(R.string.HIPS_Perm_Network_Recv));
			break;
		case 5:
			request.setContent(mContext.getString(R.string.HIPS_Perm_Network_Send));
			break;
		}
		// All raw socket arguments, including both address byte arrays, are written into the log
		// parcel after request code 32.
		handleCriticalPermissionRequest(packageName, request, 32, netType, eventType, role, protocol, srcAddr, srcPort, dstAddr, dstPort, dummy);

		return request.getAction() == 3;
	}

	@Override
	public boolean OnGenericMultimediaAPICall(String packageName, int mediaType, int audioSource, int videoSource)
	{
		PermissionRequest request = null;
		// Bits are tested in priority order: bit 4 wins outright, so mediaType 6 is labelled
		// camera, not audio.
		if((4 & mediaType) != 0)
		{
			request = buildRequest(packageName, 4096);
			request.setTitle(mContext.getString(R.string.HIPS_Perm_Recorder_Camera));
		}
		else if((mediaType & 2) != 0)
		{
			// With bit 2 set, bit 1 decides: mediaType 3 is audio plus video under 4096, while
			// mediaType 2 alone is audio under the separate 131072 permission.
			if((mediaType & 1) != 0)
			{
				request = buildRequest(packageName, 4096);
				request.setTitle(mContext.getString(R.string.HIPS_Perm_Recorder_AudioVideo));
			}
			else
			{
				request = buildRequest(packageName, 131072);
				request.setTitle(mContext.getString(R.string.HIPS_Perm_Recorder_Audio));
			}
		}
		else
		{
			// Any value with neither bit 4 nor bit 2 set, including 0, falls here and is treated
			// as video.
			request = buildRequest(packageName, 4096);
			request.setTitle(mContext.getString(R.string.HIPS_Perm_Recorder_Video));
		}
		request.setContent("");
		
		handlePermissionRequest(packageName, request, 31, mediaType, audioSource, videoSource);
		
		return request.getAction() == 3;
	}

	@Override
	public boolean OnSendData(String packageName, String destinationAddress, String scAddress, int destinationPort, byte[] data, int requestCode)
	{
		PermissionRequest request = buildRequest(packageName, 1);
		request.setTitle(mContext.getString(R.string.HIPS_Perm_SendSMS_Text, destinationAddress));
		StringBuffer sb = new StringBuffer();
		sb.append(String.format("%1$s:%2$s\n", mContext.getString(R.string.HIPS_Perm_SendSMS_Recipient), destinationAddress));
		// A null service-center address is shown with the default-center text instead of the word
		// null.
		sb.append(String.format("%1$s:%2$s\n", mContext.getString(R.string.HIPS_Perm_SendSMS_SMSC), scAddress == null ? mContext.getString(R.string.HIPS_Perm_SendSMS_SMSC_Default) : scAddress));
		sb.append(String.format("%1$s:%2$d\n", mContext.getString(R.string.HIPS_Perm_SendSMS_Port), destinationPort));
		// The payload is shown as Arrays.toString output, so bytes {1, 2} appear as "[1, 2]" and a
		// null array as "null".
		sb.append(String.format("%1$s:%2$s", mContext.getString(R.string.HIPS_Perm_SendSMS_Content), Arrays.toString(data)));
		request.setContent(sb.toString());
		
		handleCriticalPermissionRequest(packageName, request, 10, destinationAddress, scAddress, destinationPort, data);
		return request.getAction() == 3;
	}

	@Override
	public boolean OnSendMultipartText(String packageName, String destinationAddress, String scAddress, String text, int reqCode)
	{
		PermissionRequest request = buildRequest(packageName, 1);
		request.setTitle(mContext.getString(R.string.HIPS_Perm_SendSMS_Text, destinationAddress));
		StringBuffer sb = new StringBuffer();
		sb.append(String.format("%1$s:%2$s\n", mContext.getString(R.string.HIPS_Perm_SendSMS_Recipient), destinationAddress));
		sb.append(String.format("%1$s:%2$s\n", mContext.getString(R.string.HIPS_Perm_SendSMS_SMSC), scAddress == null ? mContext.getString(R.string.HIPS_Perm_SendSMS_SMSC_Default) : scAddress));
		sb.append(String.format("%1$s:%2$s", mContext.getString(R.string.HIPS_Perm_SendSMS_Content), text));
		request.setContent(sb.toString());
		
		handleCriticalPermissionRequest(packageName, request, 11, destinationAddress, scAddress, text);
		return request.getAction() == 3;
	}

	@Override
	public boolean OnSendRawPdu(String packageName, byte[] pdu, byte[] raw, int requestCode)
	{
		// A null raw part yields null from getRawPdu, and the send passes with true without
		// parsing, prompting or logging.
		byte[] rawPdu = getRawPdu(pdu, raw);
		if(rawPdu == null)
			return true;

		PduParser parser = new PduParser();
		// The parsed PDU supplies the recipient, service center and decoded text that the other
		// send methods receive directly as arguments.
		Pdu smsPdu = parser.parsePdu(PduUtils.bytesToPdu(rawPdu));

		String destinationAddress = smsPdu.getAddress();
		String scAddress = smsPdu.getSmscAddress();
		String text = smsPdu.getDecodedText();

		PermissionRequest request = buildRequest(packageName, 1);
		request.setTitle(mContext.getString(R.string.HIPS_Perm_SendSMS_Text, destinationAddress));
		StringBuffer sb = new StringBuffer();
		sb.append(String.format("%1$s:%2$s\n", mContext.getString(R.string.HIPS_Perm_SendSMS_Recipient), destinationAddress));
		sb.append(String.format("%1$s:%2$s\n", mContext.getString(R.string.HIPS_Perm_SendSMS_SMSC), scAddress == null ? mContext.getString(R.string.HIPS_Perm_SendSMS_SMSC_Default) : scAddress));
		sb.append(String.format("%1$s:%2$s", mContext.getString(R.string.HIPS_Perm_SendSMS_Content), text));
		request.setContent(sb.toString());

		// The log keeps the two original byte arrays separately, not the combined buffer that was
		// parsed.
		handleCriticalPermissionRequest(packageName, request, 12, pdu, raw);
		return request.getAction() == 3;
	}

	@Override
	public boolean OnSendText(String packageName, String destinationAddress, String scAddress, String text, int reqCode)
	{
		PermissionRequest request = buildRequest(packageName, 1);
		request.setTitle(mContext.getString(R.string.HIPS_Perm_SendSMS_Text, destinationAddress));
		StringBuffer sb = new StringBuffer();
		sb.append(String.format("%1$s:%2$s\n", mContext.getString(R.string.HIPS_Perm_SendSMS_Recipient), destinationAddress));
		sb.append(String.format("%1$s:%2$s\n", mContext.getString(R.string.HIPS_Perm_SendSMS_SMSC), scAddress == null ? mContext.getString(R.string.HIPS_Perm_SendSMS_SMSC_Default) : scAddress));
		sb.append(String.format("%1$s:%2$s", mContext.getString(R.string.HIPS_Perm_SendSMS_Content), text));
		request.setContent(sb.toString());
		
		handleCriticalPermissionRequest(packageName, request, 9, destinationAddress, scAddress, text);
		return request.getAction() == 3;
	}

	@Override
	public boolean OnSendMMS(String packageName, Intent intent)
	{
		// Prompts under the same permission 524288 and request code 33 as OnDPI_SendMMS, but also
		// records the intent in the log.
		PermissionRequest request = buildRequest(packageName, 524288);
		request.setTitle(mContext.getString(R.string.HIPS_Perm_SendMMS));
		request.setContent("");
		
		handleCriticalPermissionRequest(packageName, request, 33, intent);
		return request.getAction() == 3;
	}

	@Override
	public boolean OnSetBluetoothEnabled(String packageName)
	{
		PermissionRequest request = buildRequest(packageName, 4194304);
		request.setTitle(mContext.getString(R.string.HIPS_Perm_Bluetooth_Connectivity));
		request.setContent("");
		handlePermissionRequest(packageName, request, 34);
		return request.getAction() == 3;
	}

	@Override
	public boolean OnSetMobileDataEnabled(String packageName)
	{
		PermissionRequest request = buildRequest(packageName, 1048576);
		request.setTitle(mContext.getString(R.string.HIPS_Perm_Mobile_Connectivity));
		request.setContent("");
		handlePermissionRequest(packageName, request, 35);
		return request.getAction() == 3;
	}

	@Override
	public boolean OnSetWifiEnabled(String packageName)
	{
		PermissionRequest request = buildRequest(packageName, 2097152);
		request.setTitle(mContext.getString(R.string.HIPS_Perm_WIFI_Connectivity));
		request.setContent("");
		handlePermissionRequest(packageName, request, 36);
		return request.getAction() == 3;
	}

	@Override
    public boolean onDisableKeyguard(String packageName)
    {
		PermissionRequest request = buildRequest(packageName, 8388608);
		request.setTitle(mContext.getString(R.string.HIPS_Perm_DisableKeyguard));
		request.setContent("");
		handlePermissionRequest(packageName, request, 41);
		return request.getAction() == 3;
    }
	
	@Override
	public boolean OnDPI_SendMMS(String packageName)
	{
		PermissionRequest request = buildRequest(packageName, 524288);
		request.setTitle(mContext.getString(R.string.HIPS_Perm_SendMMS));
		request.setContent("");

		// Same request as OnSendMMS but with no arguments after the request code, so the log holds
		// only 33.
		handleCriticalPermissionRequest(packageName, request, 33);
		
		return request.getAction() == 3;
	}
	
	@Override
    public void OnNewNotification(final String packageName, final NotificationRecord nr)
    {
		try
        {
	        // Loads the package's notification config, records the category with a flag that is
	        // true only for ACTION_REJECT, and writes it back.
	        AppNotification nf = new AppNotification(mConfigService.getNotification(packageName));
	        nf.addCategory(nr.category, nr.action == NotificationRule.ACTION_REJECT);

	        // The added and changed arrays hold just this record's category, and only when the
	        // AppNotification reports that category as added or changed; otherwise they are empty.
	        mConfigService.setNotification(packageName, nf.toByteArray(), false, nf._getAddedCategories().size() > 0 ? new long[] {
	            nr.category
	        } : new long[0], new long[0], nf._getChangedCategories().size() > 0 ? new long[] {
	            nr.category
	        } : new long[0]);
	        
	        // Rendering completes through the callback on mHandler, and only then does the
	        // listener receive the rendered icon. Any exception before this point skips both the
	        // save and the listener call.
	        NotificationRecorder.renderNotification(mContext, mHandler, nr, new NotificationRecorder.NotificationRenderCallback() {
				@Override
                public void OnNotificationRendered(NotificationRecord nr, byte[] renderedIcon)
				{
		            mListener.OnNewNotification(packageName, nr.category, nr.action, renderedIcon);
                }
			});
        }
		catch(Exception e)
        {
        }
    }
	
	@Override
	public void requestAdBlockConfigChange(String packageName, int saId)
	{
		mListener.OnAdBlockConfigChange(packageName, saId);
	}
	
	@Override
	public void requestCancelNotification(String packageName, int id, String tag)
	{
		mListener.OnCancelNotification(packageName, id, tag);
	}
	
	@Override
    public void OnReportFunctionCall(int uid, int pid, int tid, String processName, String threadName,
            String packageName, String trace, int event, String[] eventData)
    {
        mListener.OnReportFunctionCall(uid, pid, tid, processName, threadName, packageName, trace, event, eventData);
    }

	/**
	 * Returns the package's AppPermission, or null if reading it or resolving the action threw. In
	 * every path that does not throw, the request's action has been settled by the listener or by
	 * notifyResult before returning.
	 */
	private AppPermission processRequest(PermissionRequest request, long timeOut)
	{
		AppPermission perm = null;
		try
		{
			// get AppPermission information
			perm = new AppPermission(mConfigService.getPermission(request.getPackage()));
			
			// Append permission if not exists
			if(!perm.hasPermission(request.getPermission()))
			{
				// Registers a permission the package has not used before, so getAction below finds
				// an entry for it.
				SDKHelper helper = new SDKHelper(mConfigService, mEventService);
				helper.addPermission(request.getPackage(), perm, request.getPermission(), true);
			}
			
			// Look up the configured action for this permission; 2 means ask the user
			int action = perm.getAction(request.getPermission());
			if(2 == action)
			{
				// Dispatch permission request
				mListener.OnProcessRequest(request);
				// Wait for the request processed
				request.waitForResult(30 * 1000);
			}
			else
				request.notifyResult(action);
		}
		catch(Exception e)
		{
			// A null return tells the callers the package state is unknown;
			// handlePermissionRequest then skips logging.
			perm = null;
		}

		return perm;
	}
	
	private void handlePermissionRequest(String packageName, PermissionRequest request, int reqCode, Object... param)
	{
		// Must run before the log is built, since the EventLog records the action that
		// processRequest settled.
		AppPermission perm = processRequest(request, 30 * 1000);
		// Parcels come from a shared pool, so the recycle in finally is what returns this one even
		// if writing or logging throws.
		Parcel p = Parcel.obtain();
		try
		{
			ArrayList<Object> toParcel = new ArrayList<Object>();
			// The request code goes first in the list so a stored log can be matched to the method
			// that produced it, with that method's arguments in order after it.
			toParcel.add(reqCode);

			if(param != null)
				for(Object o : param)
					toParcel.add(o);
			// Each parameter must be a type Parcel.writeValue accepts, such as Integer, String,
			// byte[] or a Parcelable like Intent, or writeList throws.
			p.writeList(toParcel);

			// Packages marked trusted are decided without leaving a log entry here.
			if(perm != null && !perm.isTrust())
			{
				// marshall copies the parcel bytes into the log before the finally block recycles
				// the parcel.
				EventLog log = new EventLog(packageName, request.getPermission(), System.currentTimeMillis(), request.getTitle(), request.getContent(), request.getAction(), p
						.marshall());
				// The listener hears about the event only when the store returns a non-negative
				// result.
				if(mEventService.addEventLog(log) >= 0)
					mListener.OnEventOccured(log);
			}
		}
		finally
		{
			p.recycle();
		}
	}
	
	private void handleCriticalPermissionRequest(String packageName, PermissionRequest request, int reqCode, Object... param)
	{
		// Same resolve, flatten and log sequence as handlePermissionRequest; only the condition
		// for writing the log differs.
		AppPermission perm = processRequest(request, 30 * 1000);
		Parcel p = Parcel.obtain();
		try
		{
			ArrayList<Object> toParcel = new ArrayList<Object>();
			toParcel.add(reqCode);

			if(param != null)
				for(Object o : param)
					toParcel.add(o);
			p.writeList(toParcel);

			try
			{
				// When the listener asks to record all critical events, trusted packages are
				// logged too, and because of the short-circuit this holds even when perm is null.
				// If perm is null and that flag is false, the exception is swallowed and nothing
				// is logged.
				if(mListener.recordAllCriticalEvents() || !perm.isTrust())
				{
					EventLog log = new EventLog(packageName, request.getPermission(), System.currentTimeMillis(), request.getTitle(), request.getContent(), request.getAction(), p
							.marshall());
					if(mEventService.addEventLog(log) >= 0)
						mListener.OnEventOccured(log);
				}
			}
			catch(Exception e)
			{
			}
		}
		finally
		{
			p.recycle();
		}
	}

	private PermissionRequest buildRequest(String packageName, int permission)
	{
		return new PermissionRequest().setPackage(packageName).setPermission(permission);
	}

	/**
	 * Builds the byte buffer that is parsed as a full SMS PDU: the service-center part first, then
	 * the message part. Returns null only when raw is null.
	 */
	private byte[] getRawPdu(byte[] pdu, byte[] raw)
	{
		if(raw == null)
			return null;
		int i = 0, j = 0;
		// Size example: with pdu null and 20 raw bytes the buffer is 21 bytes; with an 8-byte pdu
		// it is 28.
		byte sourcePdu[] = new byte[pdu == null ? raw.length + 1 : pdu.length + raw.length];

		// Short Message Center
		if(pdu == null)
		{
			// A single zero byte fills the service-center position when none is given; in the GSM
			// 03.40 PDU layout that octet is the length of the service-center field, so zero means
			// the field is empty.
			sourcePdu[j] = 0;
			j++;
		}
		else
		{
			for(i = 0; i < pdu.length; i++)
			{
				sourcePdu[j] = pdu[i];
				j++;
			}
		}

		// Short Message PDU
		for(i = 0; i < raw.length; i++)
		{
			sourcePdu[j] = raw[i];
			j++;
		}

		return sourcePdu;
	}

	@Override
	public void reportOpenFileDirs(String packageName, List<String> paths) {
		mListener.reportOpenFileDirs(packageName, paths);
	}

}
