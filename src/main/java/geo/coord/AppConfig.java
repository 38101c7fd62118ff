package geo.coord;

import android.content.Context;

import java.io.Closeable;

/** SDK 설정: 인증 키와 요청에 키를 붙이는 방식 */
public class AppConfig
{
	/** Map-data server; the same "banban.server" setting as the app, on this machine by default. */
	public static final String SERVER = System.getProperty("banban.server", "http://127.0.0.1:18080");

	public static String appKey = "";
	public static boolean authRunning = false;
	/** Off: the map-data server takes requests without a key. */
	public static boolean useAppKey = false;
	public static boolean useBizAppId = false;

	/** Nothing is read from the context: the server address comes from the setting above. */
	public static void init(Context context)
	{
	}

	public static void closeQuietly(Closeable closeable)
	{
		try
		{
			closeable.close();
		}
		catch (Exception exception)
		{
		}
	}
}
