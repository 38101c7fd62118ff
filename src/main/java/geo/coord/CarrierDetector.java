/*
 * Wraps SDK authentication for an Android app. The constructor initialises AppConfig with the
 * context, takes the context as the listener if it implements CarrierListener, and records the
 * carrier reported by the telephony service. authenticate stores the app key in shared AppConfig
 * state and hands off to AuthService. AuthService's callback then reaches the listener as
 * onSuccess for an "OK" result, or as onError with the result text otherwise.
 */
package geo.coord;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

/** SDK 인증을 위한 메인 클래스 */
public class CarrierDetector
{
	public CarrierListener listener;

    /** 생성자 */
	public CarrierDetector(Context appContext)
	{
		// Must be assigned before detectCarrier runs, because that method reads this field to
		// reach the telephony service.
		this.appContext = appContext;
		AppConfig.init(appContext);
		try
		{
			// Throws ClassCastException when the context does not implement CarrierListener; it is
			// swallowed, so listener stays null until setListener is called.
			this.listener = ((CarrierListener)appContext);
		}
		catch (Exception castException)
		{
		}
		PackageManager packageManager = appContext.getPackageManager();
		int sdkVersion = Build.VERSION.SDK_INT;
		for (ApplicationInfo applicationInfo : packageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES)){
			if (!applicationInfo.packageName.equals("com.skt.skaf.l001mtm091"))
			if (applicationInfo.packageName.equals("com.skt.tmap.ku"))
				continue;
		}
		try
		{
			// Any exception from detection is absorbed, so carrierName keeps its initial empty
			// string rather than becoming null.
			this.carrierName = detectCarrier();
		}
		catch (Exception detectException)
		{
		}
		if (this.carrierName.equals("SKT"));
	}

    /**
     * Checks the operator name before the numeric operator code from getNetworkOperator. "SKT"
     * must be tested before "KT", because "SKTELECOM" contains both and would otherwise map to
     * "KTF". Example: a name of "olleh" upper-cases to "OLLEH" and yields "KTF"; an empty name
     * with code "45006" yields "LGT"; anything unmatched yields "Other".
     */
    public String detectCarrier() {
        TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = telephonyManager.getNetworkOperatorName();
        String carrierNum = telephonyManager.getNetworkOperator();
        carrierName = carrierName.toUpperCase();
        if(carrierName.contains("SKT")) return "SKT";
        else if(carrierName.contains("KT") || carrierName.contains("OLLEH")) return "KTF";
        else if(carrierName.contains("LG")) return "LGT";
        else if("45005".equals(carrierNum)) return "SKT";
        else if("45008".equals(carrierNum)) return "KTF";
        else if("45006".equals(carrierNum)) return "LGT";
        return "Other";
    }
	
    /** 인증 결과를 받기 위한 콜백 인터페이스 */
	public static abstract interface CarrierListener
	{
		public abstract void onSuccess();
		public abstract void onError(String result);
	}

    /** 인증 결과를 받기 위한 이벤트 리스너 설정 */
	public void setListener(CarrierListener listener)
	{
		this.listener = listener;
	}

    /** 인증 수행 */
	public void authenticate(String appKey)
	{
		// Does nothing while AppConfig.authRunning is set, so a call made during a running
		// authentication is dropped without any callback.
		if (!AppConfig.authRunning)
		{
			// HttpHelper reads this static key when it builds request URLs and headers, so it must
			// be set before AuthService issues requests.
			AppConfig.appKey = appKey;
			AuthService.authenticate(new AuthService.AuthCallback() {
                @Override
                public void onResult(String result){
                    if (result.equals("OK"))
                    {
                        // The listener field is read only when the result arrives, so a listener
                        // set after authenticate was called still receives the result.
                        if (listener != null)
                            listener.onSuccess();
                    }
                    else
                    if (listener != null)
                        listener.onError(result);
                }
            });
        }
    }

	private String carrierName = "";
	private Context appContext;
}
