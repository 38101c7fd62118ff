package geo.coord;

/**
 * Stand-in for the SDK's licence server, which cannot be reached here: it refuses every key, so
 * AppConfig.useAppKey stays off.
 */
public class AuthService
{
	/** 인증 결과 콜백; "OK" only when the key is accepted */
	public interface AuthCallback
	{
		void onResult(String result);
	}

	public static void authenticate(AuthCallback callback)
	{
		callback.onResult("REFUSED");
	}
}
